package quadenor.io.clusterexpansion;

import java.io.IOException;

import quadenor.structure.decorate.function.ce.ClusterExpansion;

/**
 * The fitting state of each cluster group: ignored, candidate, included or forced. Each state
 * implies the ones before it: an included group is also a candidate.
 */
public class ECIIn {

  /**
   * @return the state of a group left out of the fit
   */
  public static int IGNORE_ECI() {
    return 0;
  }

  /**
   * @return the state of a group the cluster selection may use
   */
  public static int CANDIDATE_ECI() {
    return 1;
  }

  /**
   * @return the state of a group in the initial fit
   */
  public static int INCLUDE_ECI() {
    return 2;
  }

  /**
   * @return the state of a group always in the fit
   */
  public static int FORCE_ECI() {
    return 3;
  }

  /**
   * @param ce the cluster expansion whose groups are listed
   * @param defaultState the state of every group
   */
  public ECIIn(ClusterExpansion ce, int defaultState) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param fileName the file to read
   */
  public ECIIn(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param groupNum the group to mark as a candidate
   */
  public void setCandidateGroup(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groupNum the group to mark as included
   */
  public void setIncludeGroup(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the number of forced groups
   */
  public int numForcedGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the number of candidate groups, included and forced ones among them
   */
  public int numCandidateGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the number of included groups, forced ones among them
   */
  public int numIncludedGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groupNum the group number
   * @return true if the group is forced
   */
  public boolean isGroupForced(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groupNum the group number
   * @return true if the group is at least a candidate
   */
  public boolean isGroupCandidate(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param groupNum the group number
   * @return true if the group is at least included
   */
  public boolean isGroupIncluded(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
