package quadenor.io.clusterexpansion;

import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;

/**
 * The fitted effective cluster interactions of the active groups.
 */
public class ECIOut {

  /**
   * @param activeGroups the groups whose current ECI are kept
   */
  public ECIOut(ClusterGroup[] activeGroups) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param fileName the file to read
   */
  public ECIOut(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  /**
   * @param fileName the file to write
   */
  public void writeFile(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
