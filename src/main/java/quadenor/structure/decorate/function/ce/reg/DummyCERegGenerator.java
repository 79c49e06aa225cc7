/*
 * Linear cluster-expansion regularizer generator with no parameters that always yields an all-zero
 * regularizer. Its length is the number of variables, which is the total number of function groups
 * over the non-null active cluster groups. It is recomputed each time the groups are set.
 */
package quadenor.structure.decorate.function.ce.reg;

import java.util.Arrays;

import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.util.arrays.ArrayUtils;

public class DummyCERegGenerator implements ILinearCERegGenerator {
	private ClusterGroup[] m_ActiveGroups;
	private int m_NumVariables;
	/**
	 * Only stored and returned here; no calculation in this class reads it.
	 */
	private double m_MultiplicityExponent = 0.0;
	
	public DummyCERegGenerator(ClusterGroup[] activeGroups) {
		setActiveGroups(activeGroups);
	}
	
	@Override
	public double[] getRegularizer(double[] parameters, double[] template) {
		int numVariables = numVariables();
		
		if (template == null || template.length != numVariables) {
			return new double[numVariables()];
		}
		
		else {
			Arrays.fill(template, 0);
			return template;
		}
	}

	@Override
	public int numVariables() {
		return m_NumVariables;
	}

	@Override
	public double[] changeParametersRandomly(double[] oldParameters) {
		return oldParameters;
	}

	@Override
	public int numParameters() {
		return 0;
	}

	@Override
	public double getMultiplicityExponent() {
		return m_MultiplicityExponent;
	}

	@Override
	public void setMultiplicityExponent(double value) {
		m_MultiplicityExponent = value;
	}

	@Override
	public ClusterGroup[] getActiveGroups() {
		return (ClusterGroup[])ArrayUtils.copyArray(m_ActiveGroups);
	}

	@Override
	public void setActiveGroups(ClusterGroup[] activeGroups) {
		// The stored groups are a copy, but the variable count below is taken from the argument
		// itself, so both come from the same input. The loop dereferences the array, so a null
		// array is not accepted.
		m_ActiveGroups = (ClusterGroup[])ArrayUtils.copyArray(activeGroups);
		int numVariables = 0;
		
		for (int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
			ClusterGroup group = activeGroups[groupIndex];
			// Null slots count as zero, e.g. groups with 3 and 2 function groups plus one null
			// slot give 5 variables.
			if (group != null) {numVariables += group.numFunctionGroups();}
		}
		
		m_NumVariables = numVariables;
	}

}
