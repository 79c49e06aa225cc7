package quadenor.io.clusterexpansion;

/**
 * The cluster specification: entries of a number of sites per cluster and a cluster radius.
 */
public class CSPECS {

  private int[] m_SitesPerCluster = new int[0];
  private double[] m_ClusterRadii = new double[0];

  /**
   * An empty specification.
   */
  public CSPECS() {
  }

  /**
   * @param fileName the file to read
   */
  public CSPECS(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * Replaces the entries.
   *
   * @param sitesPerCluster the number of sites per cluster of each entry
   * @param radii the cluster radius of each entry, parallel to sitesPerCluster
   */
  public void setEntries(int[] sitesPerCluster, double[] radii) {
    m_SitesPerCluster = sitesPerCluster.clone();
    m_ClusterRadii = radii.clone();
  }

  /**
   * @return the number of entries
   */
  public int numEntries() {
    return m_SitesPerCluster.length;
  }

  /**
   * @param entryNum the entry
   * @return the number of sites per cluster of the entry
   */
  public int getSitesPerCluster(int entryNum) {
    return m_SitesPerCluster[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the cluster radius of the entry
   */
  public double getClusterRadius(int entryNum) {
    return m_ClusterRadii[entryNum];
  }
}
