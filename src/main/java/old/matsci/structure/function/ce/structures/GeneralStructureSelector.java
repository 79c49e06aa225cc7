/*
 * Wraps an applied cluster expansion as a sample selector in which each sample is the correlation
 * vector of the current structure and each move changes the values of one active domain. The
 * convenience constructors build the known correlations and an overlap matrix from the active
 * function groups. After construction, m_CurrentCorrelations caches the correlations of the
 * committed state. getRandomStateDelta proposes a move, getSampleForDelta scores it on a scratch
 * array, and applyDelta commits it. getSnapshot and setState save and restore input values, and
 * setState re-reads the cache.
 */
package old.matsci.structure.function.ce.structures;

import java.util.Random;

import quadenor.model.linear.SampleSelector;
import quadenor.util.arrays.ArrayUtils;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.AppliedFullCE;
import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;

public class GeneralStructureSelector
        extends SampleSelector {
    protected AppliedFullCE m_AppliedCE;
    protected double[] m_CurrentCorrelations;
    protected Random m_Generator;

    public GeneralStructureSelector(AppliedFullCE appliedCE) {
        this(appliedCE, appliedCE.getClusterExpansion().getCorrelations(appliedCE.getActiveFunctionGroups(), false), getOverlapMatrix(appliedCE.getActiveFunctionGroups()));
    }

    public GeneralStructureSelector(AppliedFullCE appliedCE, boolean orthogonalBases) {
        // Both convenience constructors pass a double[][] overlap, so they reach the
        // overlap-matrix constructor even when the bases are orthogonal.
        this(appliedCE, appliedCE.getClusterExpansion().getCorrelations(appliedCE.getActiveFunctionGroups(), false), getOverlap(appliedCE.getActiveFunctionGroups(), orthogonalBases));
    }

    /**
     * With orthogonal bases, only the self inner products are computed and every off-diagonal
     * entry is left at zero; three groups give a 3x3 matrix with three nonzero diagonal entries.
     */
    private static double[][] getOverlap(FunctionGroup[] allowedFunctions, boolean orthogonalBases) {
        if (!orthogonalBases) {
            return getOverlapMatrix(allowedFunctions);
        }
        double[] diagonal = getOverlapDiagonal(allowedFunctions);
        double[][] returnArray = new double[diagonal.length][diagonal.length];
        for (int groupNum = 0; groupNum < diagonal.length; groupNum++) {
            returnArray[groupNum][groupNum] = diagonal[groupNum];
        }
        return returnArray;
    }

    protected static double[] getOverlapDiagonal(FunctionGroup[] allowedFunctions) {
        double returnArray[] = new double[allowedFunctions.length];
        for (int groupNum = 0; groupNum < allowedFunctions.length; groupNum++) {
            returnArray[groupNum] = allowedFunctions[groupNum].getCorrelationInnerProduct(allowedFunctions[groupNum]);
        }
        return returnArray;
    }

    /**
     * Computes all n*n inner products, with entry [i][j] pairing group i against group j; no
     * symmetry is used to skip half of them.
     */
    protected static double[][] getOverlapMatrix(FunctionGroup[] allowedFunctions) {
        double returnArray[][] = new double[allowedFunctions.length][allowedFunctions.length];
        for (int groupNum = 0; groupNum < allowedFunctions.length; groupNum++) {
            for (int groupNum2 = 0; groupNum2 < allowedFunctions.length; groupNum2++) {
                returnArray[groupNum][groupNum2] = allowedFunctions[groupNum].getCorrelationInnerProduct(allowedFunctions[groupNum2]);
            }
        }
        return returnArray;
    }


    public GeneralStructureSelector(AppliedFullCE appliedCE,
                                    double[][] knownValues,
                                    double[] overlapDiagonal) {

        super(knownValues, overlapDiagonal);
        m_AppliedCE = appliedCE;
        m_Generator = new Random();
        m_CurrentCorrelations = appliedCE.getCorrelations();
        refresh();
    }

    public GeneralStructureSelector(AppliedFullCE appliedCE,
                                    double[][] knownValues,
                                    double[][] overlapMatrix) {
        super(knownValues, overlapMatrix);
        m_AppliedCE = appliedCE;
        m_Generator = new Random();
        refresh();
    }

    @Override
    public double[] getCurrentSample() {
        return ArrayUtils.copyArray(m_CurrentCorrelations);
    }

    @Override
    public double[] getSampleForDelta(Object delta) {
        Delta deltaObject = (Delta) delta;
        // The scratch array starts from the committed correlations and is filled through the
        // getCorrelations overload rather than setInputGetCorrelations, so the cached vector is
        // left as it was.
        double[] returnArray = ArrayUtils.copyArray(m_CurrentCorrelations);
        m_AppliedCE.getCorrelations(deltaObject.m_DomainIndex,
                deltaObject.m_NewValues,
                returnArray);
        return returnArray;

    }

    public AppliedFullCE getAppliedCE() {
        return m_AppliedCE;
    }

    @Override
    public Object getRandomStateDelta(Object oldDelta) {
        // A passed-in Delta is reused and returned, and its old m_NewValues goes to
        // getRandomValues as the prior array; a fresh Delta starts with a null array.
        Delta returnDelta = (Delta) oldDelta;
        if (oldDelta == null) {
            returnDelta = new Delta();
        }
        // Pick a random domain
        int numDomains = m_AppliedCE.numActiveDomains();
        // Each active domain is equally likely. Random.nextInt throws IllegalArgumentException
        // when there are no active domains.
        returnDelta.m_DomainIndex = m_Generator.nextInt(numDomains);
        IFunctionDomain domainToChange = m_AppliedCE.getDomain(returnDelta.m_DomainIndex);

        // Pick some random values for that domain
        returnDelta.m_NewValues = domainToChange.getRandomValues(returnDelta.m_NewValues);
        return returnDelta;
    }

    @Override
    public void setState(Object snapshot) {
        // The snapshot must be the double[][] form that getSnapshot returns; refresh follows so
        // the cached correlations match the restored inputs.
        m_AppliedCE.setInputValues((double[][]) snapshot);
        refresh();
    }

    public void refresh() {
        m_CurrentCorrelations = m_AppliedCE.getCorrelations();
    }

    @Override
    public Object getSnapshot(Object template) {
        return m_AppliedCE.getInputValues((double[][]) template);
    }

    @Override
    public void applyDelta(Object delta) {
        Delta deltaObject = (Delta) delta;

        // The cached correlation array is passed in and updated in place alongside the new inputs,
        // which is why no refresh is needed after a commit.
        m_AppliedCE.setInputGetCorrelations(deltaObject.m_DomainIndex,
                deltaObject.m_NewValues,
                m_CurrentCorrelations);
    }


    /**
     * Describes a proposed move: the index of one active domain and the new values for it.
     */
    protected static class Delta {
        public int m_DomainIndex;
        public double[] m_NewValues;

        public Delta() {

        }
    }


}
