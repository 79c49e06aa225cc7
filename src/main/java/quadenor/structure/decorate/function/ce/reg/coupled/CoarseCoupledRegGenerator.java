/*
 * Coupled regularizer that works only from congruence between variables. It maps each variable to
 * its cluster group and function group through inherited lookups. Pairs that are not congruent get
 * infinite coupled variance; congruent pairs get a tiny fixed one. The parameter count is that of
 * the wrapped linear generator.
 */
package quadenor.structure.decorate.function.ce.reg.coupled;

import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.reg.ILinearCERegGenerator;

public class CoarseCoupledRegGenerator extends CongruenceCoupledRegGenerator {

	public CoarseCoupledRegGenerator(ILinearCERegGenerator regGenerator, ClusterGroup[] activeGroupsInOrder) {
		super(regGenerator, activeGroupsInOrder);
	}

	@Override
	public double getCoupledSigmaSq(int variable1, int variable2,
			double[] parameters, double[] selfSigmaSq) {
		int group1index = getGroupForVar(variable1);
		int group2index = getGroupForVar(variable2);
		int functGroupIndex1 = getFunctGroupForVar(variable1);
		int functGroupIndex2 = getFunctGroupForVar(variable2);
		if (!areGroupsCongruent(group1index, group2index, functGroupIndex1, functGroupIndex2)) {
			return Double.POSITIVE_INFINITY;
		}
		else {
			// Fixed near-zero variance (1e-7) for every congruent pair, whatever the parameters
			// are.
			return 0.0000001;
		}
	}

	@Override
	public int numParameters() {
		return getLinearRegGenerator().numParameters();
	}

}
