package quadenor.structure.decorate.function.ce.clusters;

import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.model.linear.LeastSquaresFitter;
import quadenor.structure.decorate.function.ce.structures.StructureList;

/**
 * Searches for the set of active cluster groups with the best fit score; its value is the score.
 */
public class ClusterSelector implements IAllowsMetropolis {

  /**
   * @param structures the structures fitted
   * @param candidateGroups the groups the selection may use
   * @param fitter the fitter of the allowed structures, with no variables
   * @param allowedStructures the structures in the fit
   */
  public ClusterSelector(StructureList structures, ClusterGroup[] candidateGroups,
      LeastSquaresFitter fitter, boolean[] allowedStructures) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groups groups that are active and never removed
   */
  public void forceGroups(ClusterGroup[] groups) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groups groups to activate
   */
  public void activateGroups(ClusterGroup[] groups) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param constrain true to add a group only with all its subclusters, and remove it only
   *     without its superclusters
   */
  public void setSubGroupConstraint(boolean constrain) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the number of candidate groups that are not forced
   */
  public int numAllowedGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the active groups
   */
  public ClusterGroup[] getActiveGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the activation that lowers the score most, or null if none lowers it
   */
  public IMetropolisEvent getGreedyActivationEvent() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the deactivation that lowers the score most, or null if none lowers it
   */
  public IMetropolisEvent getGreedyDeactivationEvent() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public double getValue() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IMetropolisEvent getRandomEvent() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public Object getSnapshot(Object template) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public void setState(Object snapshot) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
