/*
 * Scores correlations, either from a weighted matrix of new correlation values or from a set of
 * active cluster groups.
 */
package quadenor.structure.decorate.function.ce.structures.evaluators;

import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;

public interface ICorrelationEvaluator {
	public double evaluateNewCorrelations(double[][] newCorrelations, double weight);
	public double evaluateKnownCorrelations(ClusterGroup[] activeGroups);
}
