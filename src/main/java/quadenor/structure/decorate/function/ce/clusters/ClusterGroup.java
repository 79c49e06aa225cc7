package quadenor.structure.decorate.function.ce.clusters;

import quadenor.location.Coordinates;
import quadenor.structure.function.ce.clusters.IClusterGroup;

/**
 * One orbit of symmetry-equivalent clusters of a cluster expansion, numbered within the
 * expansion, with one effective cluster interaction per function group.
 */
public class ClusterGroup implements IClusterGroup {

  private final int m_GroupNumber;
  private final Coordinates[][] m_PrimClusterCoords;
  private final double[] m_ECI;

  /**
   * @param groupNumber the number of the group in its cluster expansion
   * @param primClusterCoords the site coordinates of each cluster of the orbit in one primitive
   *     cell, [cluster][site]; the first cluster is the sample
   * @param numFunctionGroups the number of function groups
   */
  public ClusterGroup(int groupNumber, Coordinates[][] primClusterCoords, int numFunctionGroups) {
    m_GroupNumber = groupNumber;
    m_PrimClusterCoords = new Coordinates[primClusterCoords.length][];
    for (int clusterNum = 0; clusterNum < primClusterCoords.length; clusterNum++) {
      m_PrimClusterCoords[clusterNum] = primClusterCoords[clusterNum].clone();
    }
    m_ECI = new double[numFunctionGroups];
  }

  public int getGroupNumber() {
    return m_GroupNumber;
  }

  public int numSitesPerCluster() {
    return m_PrimClusterCoords[0].length;
  }

  public int numPrimClusters() {
    return m_PrimClusterCoords.length;
  }

  public Coordinates[] getSampleCoords() {
    return m_PrimClusterCoords[0].clone();
  }

  public Coordinates[] getPrimClusterCoords(int clusterNum) {
    return m_PrimClusterCoords[clusterNum].clone();
  }

  public int numFunctionGroups() {
    return m_ECI.length;
  }

  /**
   * @param functionGroup the function group
   * @return its effective cluster interaction
   */
  public double getECI(int functionGroup) {
    return m_ECI[functionGroup];
  }
}
