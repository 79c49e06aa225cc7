package old.matsci.structure.function.ce.structures;

import quadenor.structure.Structure;
import quadenor.util.arrays.ArrayUtils;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.clusters.FullClusterGroup;

/**
 * One training structure of a full cluster expansion: its value, its correlations by function
 * group and, optionally, the gradient of its value with respect to the descriptor coordinate
 * variables together with the matching derivative correlations.
 */
public class ClustStructureData extends quadenor.structure.function.ce.structures.ClustStructureData {

    private double m_Value = Double.NaN;
    private FunctionGroup[] m_FunctionGroups = new FunctionGroup[0];
    private double[] m_Correlations = new double[0];
    /** [base site][coordinate variable][function group], or null */
    private double[][][] m_DerivativeCorrelations;
    /** [base site][coordinate variable], or null */
    private double[][] m_Derivatives;

    /**
     * @param primStructure the primitive structure of the expansion (not kept)
     * @param numPrimCells the supercell size, in primitive cells
     * @param latticeNumber the index of the supercell among those of its size, or -1 if unknown
     */
    public ClustStructureData(Structure primStructure, int numPrimCells, int latticeNumber) {
        super(numPrimCells, latticeNumber, null, Double.NaN);
    }

    /**
     * @param value the structure's value, or NaN if unknown
     */
    public void setValue(double value) {
        m_Value = value;
    }

    @Override
    public double getValue() {
        return m_Value;
    }

    /**
     * @param correlations one correlation per function group
     * @param groups the function groups, parallel to correlations
     */
    public void setCorrelations(double[] correlations, FunctionGroup[] groups) {
        m_Correlations = correlations.clone();
        m_FunctionGroups = groups.clone();
    }

    /**
     * @param correlations one correlation per function group
     * @param derivativeCorrelations [base site][coordinate variable][function group]: the
     *        derivatives of the correlations with respect to the coordinate variables
     * @param groups the function groups, parallel to correlations
     */
    public void setCorrelations(double[] correlations, double[][][] derivativeCorrelations, FunctionGroup[] groups) {
        setCorrelations(correlations, groups);
        m_DerivativeCorrelations = derivativeCorrelations;
    }

    /**
     * @param derivatives [base site][coordinate variable]: the gradient of the value (NaN where
     *        unknown)
     */
    public void setDerivatives(double[][] derivatives) {
        m_Derivatives = derivatives;
    }

    /**
     * @param groups function groups
     * @return the correlation of each, NaN for a group that was not stored
     */
    public double[] getCorrelations(FunctionGroup[] groups) {
        double[] returnArray = new double[groups.length];
        for (int groupNum = 0; groupNum < groups.length; groupNum++) {
            int index = indexOf(groups[groupNum]);
            returnArray[groupNum] = (index < 0) ? Double.NaN : m_Correlations[index];
        }
        return returnArray;
    }

    /**
     * @param groups cluster groups
     * @return the correlations of every function group of each cluster group, one cluster group
     *         after the other
     */
    public double[] getCorrelations(FullClusterGroup[] groups) {
        FunctionGroup[] functionGroups = new FunctionGroup[0];
        for (FullClusterGroup group : groups) {
            FunctionGroup[] groupFunctions = new FunctionGroup[group.numFunctionGroups()];
            for (int functGroupNum = 0; functGroupNum < groupFunctions.length; functGroupNum++) {
                groupFunctions[functGroupNum] = group.getFunctionGroup(functGroupNum);
            }
            functionGroups = ArrayUtils.appendArray(functionGroups, groupFunctions);
        }
        return getCorrelations(functionGroups);
    }

    /**
     * @param knownOnly whether to count only the variables whose derivative is known (not NaN)
     * @return the number of derivative rows: one per coordinate variable of every base site, 0 if
     *         no derivatives are stored
     */
    public int numDerivativeCorrelations(boolean knownOnly) {
        return getDerivatives(knownOnly).length;
    }

    /**
     * @param knownOnly whether to leave out the variables whose derivative is unknown
     * @param groups function groups
     * @return [row][group]: the derivative correlations, rows in the order of getDerivatives
     */
    public double[][] getDerivativeCorrelations(boolean knownOnly, FunctionGroup[] groups) {
        double[][] returnArray = new double[numDerivativeCorrelations(knownOnly)][];
        if (returnArray.length == 0) return returnArray;
        int[] indices = new int[groups.length];
        for (int groupNum = 0; groupNum < groups.length; groupNum++) {
            indices[groupNum] = indexOf(groups[groupNum]);
        }
        int rowNum = 0;
        for (int siteNum = 0; siteNum < m_Derivatives.length; siteNum++) {
            for (int varNum = 0; varNum < m_Derivatives[siteNum].length; varNum++) {
                if (knownOnly && Double.isNaN(m_Derivatives[siteNum][varNum])) continue;
                double[] row = new double[groups.length];
                for (int groupNum = 0; groupNum < groups.length; groupNum++) {
                    row[groupNum] = (indices[groupNum] < 0) ? Double.NaN
                            : m_DerivativeCorrelations[siteNum][varNum][indices[groupNum]];
                }
                returnArray[rowNum++] = row;
            }
        }
        return returnArray;
    }

    /**
     * @param knownOnly whether to leave out the unknown (NaN) derivatives
     * @return the derivatives, base site by base site
     */
    public double[] getDerivatives(boolean knownOnly) {
        double[] returnArray = new double[0];
        if (m_Derivatives == null) return returnArray;
        for (double[] siteDerivatives : m_Derivatives) {
            for (double derivative : siteDerivatives) {
                if (knownOnly && Double.isNaN(derivative)) continue;
                returnArray = ArrayUtils.appendElement(returnArray, derivative);
            }
        }
        return returnArray;
    }

    private int indexOf(FunctionGroup group) {
        for (int index = 0; index < m_FunctionGroups.length; index++) {
            if (m_FunctionGroups[index] == group) return index;
        }
        return -1;
    }
}
