/*
 * Scores the current decoration of a superstructure by passing its per-group correlation table to
 * an ICorrelationEvaluator. The table is read from the wrapped FastAppliedCE by
 * refreshStructureCorrelations. Only refreshFromStructure and the group activation methods call
 * it, so one of them must run before any scoring or site change. Site changes return per-group
 * correlation changes that are added to the table in place, and trial changes subtract them again
 * after scoring.
 */
package old.quadenor.structure.decorate.function.ce.structures;

import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.structures.evaluators.ICorrelationEvaluator;
import quadenor.structure.superstructure.SuperStructure;

public class StructureSelector extends AppliedDecorationFunction {
	private FastAppliedCE m_AppliedCE;
	ICorrelationEvaluator m_Evaluator;
	private double[][] m_Correlations;
	
	public StructureSelector(ClusterExpansion ce, SuperStructure structure, ICorrelationEvaluator evaluator) {
		super(ce,structure);
		m_AppliedCE = new FastAppliedCE(ce,structure);
		m_Evaluator = evaluator;
	}
	
	public StructureSelector(ClusterExpansion ce, int[][] superToDirect, ICorrelationEvaluator evaluator) {
		super(ce,superToDirect);
		m_AppliedCE = new FastAppliedCE(ce,getSuperStructure());
		m_Evaluator = evaluator;
	}
	
	/**
	 * The table is whatever array FastAppliedCE returns, and increments and decrements write
	 * straight into it.
	 */
	private void refreshStructureCorrelations() {
		m_Correlations = m_AppliedCE.getCorrelations();
	}
	
	public void refreshFromStructure() {m_AppliedCE.refreshFromStructure(); refreshStructureCorrelations();}
	public void activateAllGroups() {m_AppliedCE.activateAllGroups(); refreshStructureCorrelations();}
	public boolean activateGroup(ClusterGroup group) {boolean returnValue = m_AppliedCE.activateGroup(group); refreshStructureCorrelations(); return returnValue;}
	public void activateGroups(ClusterGroup[] groups) {m_AppliedCE.activateGroups(groups); refreshStructureCorrelations();}
	public boolean deactivateGroup(ClusterGroup group) {boolean returnValue = m_AppliedCE.deactivateGroup(group); refreshStructureCorrelations(); return returnValue;}
	public void deactivateAllGroups() {m_AppliedCE.deactivateAllGroups(); refreshStructureCorrelations();}
	public boolean isGroupActive(ClusterGroup group) {return m_AppliedCE.isGroupActive(group);}
	public ClusterGroup[] getActiveGroups() {return m_AppliedCE.getActiveGroups();}
	
	public ICorrelationEvaluator getCorrelationEvaluator() {return m_Evaluator;}
	
	/**
	 * Null or empty rows of the table are skipped. Every other row needs a non-empty change row,
	 * or a RuntimeException is thrown after earlier rows were already updated. The loop length
	 * follows the table row, not the change row.
	 */
	private void incrementCorrelations(double[][] correlationDelta) {
		for(int groupNum = 0; groupNum < m_Correlations.length; groupNum++) {
			double[] groupCorrelations = m_Correlations[groupNum];
			if(groupCorrelations == null || groupCorrelations.length == 0) continue;
			double[] groupDelta = correlationDelta[groupNum];
			if(groupDelta == null || groupDelta.length == 0) throw new RuntimeException("Correlation delta does not update all known correlations");
			for(int functNum = 0; functNum < groupCorrelations.length; functNum++) {
				groupCorrelations[functNum] += groupDelta[functNum];
			}
		}
	}
	
	/**
	 * Mirrors incrementCorrelations with subtraction and makes the same row checks.
	 */
	private void decrementCorrelations(double[][] correlationDelta) {
		for(int groupNum = 0; groupNum < m_Correlations.length; groupNum++) {
			double[] groupCorrelations = m_Correlations[groupNum];
			if(groupCorrelations == null || groupCorrelations.length == 0) continue;
			double[] groupDelta = correlationDelta[groupNum];
			if(groupDelta == null || groupDelta.length == 0) throw new RuntimeException("Correlation delta does not update all known correlations");
			for(int functNum = 0; functNum < groupCorrelations.length; functNum++) {
				groupCorrelations[functNum] -= groupDelta[functNum];
			}
		}
	}
	
	/**
	 * The change is applied to the table, scored and subtracted again, leaving the table as it
	 * was; a null change scores 0.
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
	
	/**
	 * The state change and the table update happen together, so the table keeps matching the
	 * sites.
	 */
	public void setSigmaState(int sigmaIndex, int newState) {
		double[][] correlationDeltas = m_AppliedCE.setSigmaStateGetCorrelationDelta(sigmaIndex,newState);
		if(correlationDeltas == null) return;
		incrementCorrelations(correlationDeltas);
	}

	public double setSigmaStatesGetDelta(int[] sigmaIndices, int[] newStates) {
		double oldValue = getValue();
		for(int siteNum = 0; siteNum < sigmaIndices.length; siteNum++)
			setSigmaState(sigmaIndices[siteNum],newStates[siteNum]);
		return getValue() - oldValue;
	}
	
	/**
	 * Uses the same save, apply, score and restore steps; the reverse-order restore puts a
	 * repeated site back to its first recorded state.
	 */
	public double getDelta(int[] sigmaIndices, int[] newStates) {
		double oldValue = getValue();
		int[] oldStates = new int[newStates.length];
		for(int siteNum = 0; siteNum < sigmaIndices.length; siteNum++) {
			oldStates[siteNum] = m_AppliedCE.getQuickSigmaState(sigmaIndices[siteNum]);
			setSigmaState(sigmaIndices[siteNum],newStates[siteNum]);
		}
		double returnValue = getValue() - oldValue;
		for(int siteNum = sigmaIndices.length - 1; siteNum >= 0; siteNum--)
			setSigmaState(sigmaIndices[siteNum],oldStates[siteNum]);
		return returnValue;
	}
	
	/**
	 * Left empty because the only cached data is the correlation table, which does not depend on
	 * this refresh.
	 */
	public void refreshFromHamiltonian() {}

	/**
	 * The table and the constant 1 are passed straight to the evaluator, and how they are combined
	 * is up to its implementation.
	 */
	public double getValue() {
		return m_Evaluator.evaluateNewCorrelations(m_Correlations,1);
	}
	
	public double[][] getCorrelations() {
		return m_AppliedCE.getCorrelations();
	}

	public int getQuickSigmaState(int sigmaIndex) {return m_AppliedCE.getQuickSigmaState(sigmaIndex);}
	public int[] getQuickSigmaStates(int[] template) {return m_AppliedCE.getQuickSigmaStates(template);}
}
