package old.matsci.structure.decorate.function;

import old.matsci.structure.function.ce.clusters.FullClusterGroup;
import old.quadenor.structure.function.ce.functions.IFunction;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.IBasisFunction;
import old.quadenor.structure.function.ce.functions.basis.ISiteBasisFunction;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.util.arrays.ArrayUtils;

/**
 * One symmetrised correlation function of a cluster group, with its ECI. On the sample cluster
 * (prim cluster 0) it is the sum of the distinct images, each with its sign, of a product of site
 * basis functions under the operations that map that cluster onto itself; the images are its
 * cluster functions. Every cluster value is also multiplied by the group's global functions.
 */
public class FunctionGroup {

    private final FullClusterGroup m_ClusterGroup;
    private final IBasisFunction[] m_GlobalFunctions;
    /** [cluster function][site of the sample cluster][function] */
    private ISiteBasisFunction[][][] m_ClusterFunctions = new ISiteBasisFunction[0][][];
    /** The sign of each cluster function */
    private double[] m_Coefficients = new double[0];
    private boolean m_AntiSymmetric = false;
    private double m_ECI = 0;

    /**
     * @param group the cluster group
     * @param sampleSiteFunctions for each site of the sample cluster (in getSampleSites order), the
     *        site functions multiplied on it, at most one per basis
     * @param globalFunctions the global functions multiplied into every cluster value
     * @param groupNumber the index of this function group in the cluster group (not kept)
     */
    public FunctionGroup(FullClusterGroup group, ISiteBasisFunction[][] sampleSiteFunctions,
                         IBasisFunction[] globalFunctions, int groupNumber) {
        m_ClusterGroup = group;
        m_GlobalFunctions = (IBasisFunction[]) ArrayUtils.copyArray(globalFunctions);
        addClusterFunction((ISiteBasisFunction[][]) ArrayUtils.copyArray(sampleSiteFunctions), 1);
        for (int opNum = 0; opNum < group.numSymmetryOperations(0); opNum++) {
            SymmetryOperation op = group.getSymmetryOperation(0, opNum);
            int[] map = group.getSymmetryMap(0, opNum);
            double[] coefficient = new double[] {1};
            ISiteBasisFunction[][] image = new ISiteBasisFunction[sampleSiteFunctions.length][];
            for (int siteNum = 0; siteNum < image.length; siteNum++) {
                image[map[siteNum]] = transform(sampleSiteFunctions[siteNum], op, coefficient);
            }
            addClusterFunction(image, coefficient[0]);
        }
    }

    /**
     * Adds an image unless it is already known; an image known with the opposite sign makes the
     * group anti-symmetric.
     */
    private void addClusterFunction(ISiteBasisFunction[][] siteFunctions, double coefficient) {
        int index = findClusterFunction(siteFunctions);
        if (index >= 0) {
            if (m_Coefficients[index] != coefficient) m_AntiSymmetric = true;
            return;
        }
        m_ClusterFunctions = (ISiteBasisFunction[][][]) ArrayUtils.appendElement(m_ClusterFunctions, siteFunctions);
        m_Coefficients = ArrayUtils.appendElement(m_Coefficients, coefficient);
    }

    private int findClusterFunction(IBasisFunction[][] siteFunctions) {
        for (int functNum = 0; functNum < m_ClusterFunctions.length; functNum++) {
            boolean same = true;
            for (int siteNum = 0; siteNum < siteFunctions.length && same; siteNum++) {
                same = sameFunctions(m_ClusterFunctions[functNum][siteNum], siteFunctions[siteNum]);
            }
            if (same) return functNum;
        }
        return -1;
    }

    /**
     * @return whether both arrays hold the same function instances, in any order
     */
    private static boolean sameFunctions(IBasisFunction[] functions1, IBasisFunction[] functions2) {
        if (functions1.length != functions2.length) return false;
        for (IBasisFunction function : functions1) {
            if (ArrayUtils.findIndex(functions2, function) < 0) return false;
        }
        return true;
    }

    /**
     * Transforms each function by the operation, multiplying the coefficient by the sign changes.
     */
    private static ISiteBasisFunction[] transform(ISiteBasisFunction[] functions, SymmetryOperation op,
                                                  double[] coefficient) {
        ISiteBasisFunction[] returnArray = new ISiteBasisFunction[functions.length];
        for (int functNum = 0; functNum < functions.length; functNum++) {
            returnArray[functNum] = functions[functNum].transformFunction(op, coefficient);
            if (returnArray[functNum] == null) {
                throw new RuntimeException("A site basis function has no image under the operation:\n" + op);
            }
        }
        return returnArray;
    }

    /**
     * @return the cluster group this function group belongs to
     */
    public FullClusterGroup getClusterGroup() {
        return m_ClusterGroup;
    }

    /**
     * @return the number of cluster functions (distinct images of the sample function) summed on
     *         each cluster
     */
    public int numClustFunctionsPerCluster() {
        return m_ClusterFunctions.length;
    }

    /**
     * @return the number of site functions in one cluster function
     */
    public int numSiteFunctionsPerClustFunction() {
        int returnValue = 0;
        for (ISiteBasisFunction[] functions : m_ClusterFunctions[0]) {
            returnValue += functions.length;
        }
        return returnValue;
    }

    /**
     * Carries a cluster function from the sample cluster to a prim cluster of the group.
     *
     * @param clustNum the prim cluster
     * @param clustFunctNum the cluster function
     * @param coefficient a one-element array, set to the sign the product of the returned functions
     *        is multiplied by
     * @return [site of the prim cluster, in getPrimClusterCoords order][function]: the site functions,
     *         the instances held by the descriptors' bases
     */
    public IFunction[][] getFunction(int clustNum, int clustFunctNum, double[] coefficient) {
        SymmetryOperation op = m_ClusterGroup.getSymmetryOperation(clustNum, 0);
        int[] map = m_ClusterGroup.getSymmetryMap(clustNum, 0);
        ISiteBasisFunction[][] sampleFunctions = m_ClusterFunctions[clustFunctNum];
        coefficient[0] = 1;
        IFunction[][] returnArray = new IFunction[sampleFunctions.length][];
        for (int siteNum = 0; siteNum < sampleFunctions.length; siteNum++) {
            returnArray[map[siteNum]] = transform(sampleFunctions[siteNum], op, coefficient);
        }
        coefficient[0] *= m_Coefficients[clustFunctNum];
        return returnArray;
    }

    /**
     * @return the number of global functions
     */
    public int numGlobalFunctions() {
        return m_GlobalFunctions.length;
    }

    /**
     * @param functNum the index of a global function
     * @return the global function
     */
    public IFunction getGlobalFunction(int functNum) {
        return m_GlobalFunctions[functNum];
    }

    /**
     * @return the effective cluster interaction
     */
    public double getECI() {
        return m_ECI;
    }

    /**
     * @param eci the effective cluster interaction
     */
    public void setECI(double eci) {
        m_ECI = eci;
    }

    /**
     * @return true if an operation maps the sample function onto minus itself, so that the
     *         symmetrised function vanishes
     */
    public boolean isAntiSymmetric() {
        return m_AntiSymmetric;
    }

    /**
     * @param globalFunctions global functions
     * @param siteFunctions site functions on the sites of the sample cluster
     * @return true if the global functions are this group's and the site functions are one of its
     *         cluster functions
     */
    public boolean containsSampleFunction(IBasisFunction[] globalFunctions, ISiteBasisFunction[][] siteFunctions) {
        return sameFunctions(m_GlobalFunctions, globalFunctions) && findClusterFunction(siteFunctions) >= 0;
    }

    /**
     * The overlap of the two correlation functions on one cluster, in the product measure of the
     * bases' domains, normalised so that the constant function has norm 1. Groups of different
     * cluster groups give 0 (their overlap vanishes for orthogonal bases).
     *
     * @param other another function group
     * @return the overlap
     */
    public double getCorrelationInnerProduct(FunctionGroup other) {
        if (other.m_ClusterGroup != m_ClusterGroup) return 0;
        double returnValue = 0;
        for (int functNum = 0; functNum < m_ClusterFunctions.length; functNum++) {
            for (int otherNum = 0; otherNum < other.m_ClusterFunctions.length; otherNum++) {
                double product = m_Coefficients[functNum] * other.m_Coefficients[otherNum];
                for (int siteNum = 0; siteNum < m_ClusterFunctions[functNum].length; siteNum++) {
                    product *= getOverlap(m_ClusterFunctions[functNum][siteNum], other.m_ClusterFunctions[otherNum][siteNum]);
                }
                returnValue += product;
            }
        }
        return returnValue * getOverlap(m_GlobalFunctions, other.m_GlobalFunctions);
    }

    /**
     * @return the normalised overlap of two products of functions over distinct bases; a basis
     *         missing from a product stands for the constant function
     */
    private static double getOverlap(IBasisFunction[] functions1, IBasisFunction[] functions2) {
        double returnValue = 1;
        for (IBasisFunction function1 : functions1) {
            IBasis basis = function1.getBasis();
            IBasisFunction function2 = findFunction(functions2, basis);
            double overlap = (function2 == null) ? basis.getFunctionIntegral(function1.getFunctionNumber())
                    : basis.getFunctionOverlap(function1.getFunctionNumber(), function2.getFunctionNumber());
            returnValue *= overlap / basis.getConstantOverlap();
        }
        for (IBasisFunction function2 : functions2) {
            IBasis basis = function2.getBasis();
            if (findFunction(functions1, basis) != null) continue;
            returnValue *= basis.getFunctionIntegral(function2.getFunctionNumber()) / basis.getConstantOverlap();
        }
        return returnValue;
    }

    private static IBasisFunction findFunction(IBasisFunction[] functions, IBasis basis) {
        for (IBasisFunction function : functions) {
            if (function.getBasis() == basis) return function;
        }
        return null;
    }
}
