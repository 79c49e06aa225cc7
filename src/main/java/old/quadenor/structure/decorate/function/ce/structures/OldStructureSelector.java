/*
 * Scores the current decoration of a superstructure by how much adding its correlation row to the
 * known structures' correlation matrix X would shrink the multiplicity-weighted trace of the
 * inverse of X^T X. refreshKnownCorrelations inverts X^T X once, and refreshStructureCorrelations
 * builds the current row. calculateValue combines the two with a rank-one update, or falls back to
 * a full inversion when the stored inverse was discarded. Site changes go through the wrapped
 * FastAppliedCE, and the correlation changes it returns shift the current row so the row stays in
 * step with the sites.
 */
package old.quadenor.structure.decorate.function.ce.structures;

import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.arrays.ArrayUtils;
import quadenor.util.arrays.MatrixInverter;

public class OldStructureSelector extends AppliedDecorationFunction {
	private FastAppliedCE m_AppliedCE;
	
	/**
	 * One weight per correlation column, in active-group then function-group order; each diagonal
	 * entry of an inverse is divided by it before summing.
	 */
	private int[] m_Multiplicities = new int[]{};
	
	private DoubleMatrix2D m_KnownCorrelations = DoubleFactory2D.dense.make(new double[][]{});
	private MatrixInverter m_AInverse = new MatrixInverter(new double[][]{});
	/**
	 * Holds the current structure's correlation row, which incrementCorrelations and
	 * decrementCorrelations shift in place.
	 */
	private DoubleMatrix1D m_Delta = DoubleFactory1D.dense.make(new double[]{});
	
	/**
	 * Weighted diagonal sum of the inverse for the known structures alone; it is recomputed only
	 * when the inverse is not singular.
	 */
	private double m_AInverseCorrectedTrace = 0;
	private double m_MaxAllowedValue = 1E6;
	
	public OldStructureSelector(ClusterExpansion ce, SuperStructure structure) {
		super(ce,structure);
		m_AppliedCE = new FastAppliedCE(ce,structure);
	}
	
	public OldStructureSelector(ClusterExpansion ce, int[][] superToDirect) {
		super(ce,superToDirect);
		m_AppliedCE = new FastAppliedCE(ce,getSuperStructure());
	}
	
	/**
	 * Rebuilds X for the active groups, forms X^T X and inverts it. The inverse is set to null
	 * when it is singular or when its corrected trace is negative or above m_MaxAllowedValue.
	 */
	private void refreshKnownCorrelations() {
		ClusterGroup[] activeGroups = getActiveGroups();
		double[][] knownCorrelations = m_AppliedCE.getClusterExpansion().getStructureList().getCorrelations(activeGroups,false);
		m_Multiplicities = new int[]{};
		for(int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			ClusterGroup group = activeGroups[groupIndex];
			for(int functGroup = 0; functGroup < group.numFunctionGroups(); functGroup++) {
				int multiplicity = group.getMultiplicity();
				// Integer division spreads the group multiplicity over this function group's
				// functions: multiplicity 12 with 3 functions gives 4, and any remainder is
				// dropped.
				multiplicity /= group.getFunctionsForFunctionGroup(functGroup).length;
				m_Multiplicities = ArrayUtils.appendElement(m_Multiplicities,multiplicity);
			}
		}
		m_KnownCorrelations = DoubleFactory2D.dense.make(knownCorrelations);
		DoubleMatrix2D XX = m_KnownCorrelations.zMult(m_KnownCorrelations,null,1,0,true,false);
		m_AInverse = new MatrixInverter(XX);
		if(!m_AInverse.isSingular()) {
			m_AInverseCorrectedTrace = 0;
			for(int functNum = 0; functNum < m_Multiplicities.length; functNum++)
				m_AInverseCorrectedTrace += m_AInverse.getInverseElement(functNum,functNum) / m_Multiplicities[functNum];
		}
		// A null inverse sends calculateValue to slowCalculateValue and makes
		// getValueForKnownStructures return positive infinity.
		if(m_AInverse.isSingular() || m_AInverseCorrectedTrace < 0 || m_AInverseCorrectedTrace > m_MaxAllowedValue)
			m_AInverse = null;
	}
	
	private void refreshStructureCorrelations() {
		double[][] currentCorrelations = m_AppliedCE.getCorrelations();
		ClusterGroup[] activeGroups = getActiveGroups();
		int numTotalFunctions = 0;
		for(int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			numTotalFunctions += activeGroups[groupIndex].numFunctionGroups();
		}
		double[] newRow = new double[numTotalFunctions];
		int deltaIndex = 0;
		for(int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			ClusterGroup group = activeGroups[groupIndex];
			for(int functNum = 0; functNum < group.numFunctionGroups(); functNum++) {
				newRow[deltaIndex++] = currentCorrelations[group.getGroupNumber()][functNum];
			}
		}
		m_Delta = DoubleFactory1D.dense.make(newRow);
	}
	
	// Rank-one update of the corrected trace of the inverse when the current structure is added
	private double calculateValue() {
		if(m_AInverse == null)
			return slowCalculateValue();
		// For p = A^-1 d, the Sherman-Morrison identity lowers each diagonal entry by p_i^2 / (1 +
		// d·p). For example, with one column, A^-1 = 0.5, d = 1 and multiplicity 1, p is 0.5 and
		// the denominator is 1.5. The result is 0.5 - 0.25/1.5 = 0.3333, which is 1/(2+1).
		DoubleMatrix1D product = m_AInverse.getQuickInverse().zMult(m_Delta,null);
		double denominator = 1 + product.zDotProduct(m_Delta);
		double numerator = 0;
		for(int functNum = 0; functNum < m_Multiplicities.length; functNum++) {
			double numeratorTerm = product.getQuick(functNum);
			numerator += numeratorTerm * numeratorTerm / m_Multiplicities[functNum];
		}
		return m_AInverseCorrectedTrace - numerator/denominator;
	}

	/**
	 * Appends the current row to X, inverts the enlarged X^T X with a 1E-6 tolerance and sums its
	 * weighted diagonal; a null inverse scores positive infinity.
	 */
	private double slowCalculateValue() {
		DoubleMatrix2D delta2D = DoubleFactory2D.dense.make(new double[][]{m_Delta.toArray()});
		DoubleMatrix2D allCorrelations = DoubleFactory2D.dense.appendRows(m_KnownCorrelations,delta2D);
		DoubleMatrix2D XX = allCorrelations.zMult(allCorrelations,null,1,0,true,false);
		DoubleMatrix2D XX_Inverse = new MatrixInverter(XX,1E-6).getQuickInverse();
		if(XX_Inverse == null)
			return Double.POSITIVE_INFINITY;
		double returnValue = 0;
		for(int functNum = 0; functNum < m_Multiplicities.length; functNum++) {
			returnValue += XX_Inverse.getQuick(functNum,functNum) / m_Multiplicities[functNum];
		}
		return returnValue;
	}
	
	public void refreshFromStructure() {m_AppliedCE.refreshFromStructure(); refreshStructureCorrelations();}
	/**
	 * Activation changes which columns exist, so the multiplicities, the inverse and the current
	 * row are all rebuilt.
	 */
	public void activateAllGroups() {m_AppliedCE.activateAllGroups(); refreshKnownCorrelations(); refreshStructureCorrelations();}
	public boolean activateGroup(ClusterGroup group) {boolean returnValue = m_AppliedCE.activateGroup(group); refreshKnownCorrelations(); refreshStructureCorrelations(); return returnValue;}
	public void activateGroups(ClusterGroup[] groups) {m_AppliedCE.activateGroups(groups); refreshKnownCorrelations(); refreshStructureCorrelations();}
	public boolean deactivateGroup(ClusterGroup group) {boolean returnValue = m_AppliedCE.deactivateGroup(group); refreshKnownCorrelations(); refreshStructureCorrelations(); return returnValue;}
	public void deactivateAllGroups() {m_AppliedCE.deactivateAllGroups(); refreshKnownCorrelations(); refreshStructureCorrelations();}
	public boolean isGroupActive(ClusterGroup group) {return m_AppliedCE.isGroupActive(group);}
	public ClusterGroup[] getActiveGroups() {return m_AppliedCE.getActiveGroups();}
	
	public double getValueForKnownStructures() {
		if(m_AInverse == null)
			return Double.POSITIVE_INFINITY;
		return m_AInverseCorrectedTrace;
	}
	
	/**
	 * Walks groups in the same active order as refreshStructureCorrelations. The running index
	 * requires each group's change array to hold as many entries as that group has columns in the
	 * row.
	 */
	private void incrementCorrelations(double[][] correlationDelta) {
		ClusterGroup[] activeGroups = getActiveGroups();
		int correlationNum = 0;
		for(int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			ClusterGroup group = activeGroups[groupIndex];
			double[] groupCorrelationDeltas = correlationDelta[group.getGroupNumber()];
			for(int functNum = 0; functNum < groupCorrelationDeltas.length; functNum++) {
				double oldValue = m_Delta.getQuick(correlationNum);
				double newValue = oldValue + groupCorrelationDeltas[functNum];
				m_Delta.setQuick(correlationNum,newValue);
				correlationNum++;
			}
		}
	}
	
	private void decrementCorrelations(double[][] correlationDelta) {
		ClusterGroup[] activeGroups = getActiveGroups();
		int correlationNum = 0;
		for(int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			ClusterGroup group = activeGroups[groupIndex];
			double[] groupCorrelationDeltas = correlationDelta[group.getGroupNumber()];
			for(int functNum = 0; functNum < groupCorrelationDeltas.length; functNum++) {
				double oldValue = m_Delta.getQuick(correlationNum);
				double newValue = oldValue - groupCorrelationDeltas[functNum];
				m_Delta.setQuick(correlationNum,newValue);
				correlationNum++;
			}
		}
	}
	
	/**
	 * The correlation change is added to m_Delta, scored and subtracted again, and the site state
	 * is not set here; a null change scores 0.
	 */
	public double getDelta(int sigmaIndex, int newState) {
		double oldValue = getValue();
		double[][] correlationDelta = m_AppliedCE.getCorrelationDelta(sigmaIndex,newState);
		if(correlationDelta == null) return 0;
		incrementCorrelations(correlationDelta);
		double delta = getValue() - oldValue;
		decrementCorrelations(correlationDelta);
		return delta;
	}
	
	public double setSigmaStateGetDelta(int sigmaIndex, int newState) {
		double oldValue = getValue();
		double[][] correlationDelta = m_AppliedCE.setSigmaStateGetCorrelationDelta(sigmaIndex,newState);
		if(correlationDelta == null) return 0;
		incrementCorrelations(correlationDelta);
		return getValue() - oldValue;
	}
	
	public void setSigmaState(int sigmaIndex, int newState) {
		double[][] correlationDeltas = m_AppliedCE.setSigmaStateGetCorrelationDelta(sigmaIndex,newState);
		if(correlationDeltas == null) return;
		incrementCorrelations(correlationDeltas);
		m_AppliedCE.getCorrelations();
	}

	/**
	 * Each site goes through setSigmaState, so the changes build on one another and the result
	 * spans the whole batch.
	 */
	public double setSigmaStatesGetDelta(int[] sigmaIndices, int[] newStates) {
		double oldValue = getValue();
		for(int siteNum = 0; siteNum < sigmaIndices.length; siteNum++)
			setSigmaState(sigmaIndices[siteNum],newStates[siteNum]);
		return getValue() - oldValue;
	}
	
	public double getDelta(int[] sigmaIndices, int[] newStates) {
		double oldValue = getValue();
		// Each old state is recorded before its site changes, and the sites are reverted in
		// reverse order after scoring.
		int[] oldStates = new int[newStates.length];
		for(int siteNum = 0; siteNum < sigmaIndices.length; siteNum++) {
			oldStates[siteNum] = m_AppliedCE.getQuickSigmaState(sigmaIndices[siteNum]);
			setSigmaState(sigmaIndices[siteNum],newStates[siteNum]);
		}
		double returnValue = getValue() - oldValue;
		// Reverting last to first means that when a site index repeats, the state recorded before
		// its first change is restored last.
		for(int siteNum = sigmaIndices.length - 1; siteNum >= 0; siteNum--)
			setSigmaState(sigmaIndices[siteNum],oldStates[siteNum]);
		return returnValue;
	}
	
	public void refreshFromHamiltonian() {refreshKnownCorrelations();}

	/**
	 * Scores that are negative, above m_MaxAllowedValue or infinite are reported as positive
	 * infinity, so they rank after every finite score.
	 */
	public double getValue() {
		double value = calculateValue();
		if(value < 0 || value > m_MaxAllowedValue || Double.isInfinite(value)) value = Double.POSITIVE_INFINITY;
		return value;
	}
	
	public double[][] getCorrelations() {
		return m_AppliedCE.getCorrelations();
	}

	public int getQuickSigmaState(int sigmaIndex) {return m_AppliedCE.getQuickSigmaState(sigmaIndex);}
	public int[] getQuickSigmaStates(int[] template) {return m_AppliedCE.getQuickSigmaStates(template);}
}
