package quadenor.structure.decorate.function.ce.clusters;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.structure.decorate.function.ce.basis.CEBasis;
import quadenor.structure.function.ce.clusters.IClusterGroup;

/**
 * One orbit of symmetry-equivalent clusters of a cluster expansion, numbered within the
 * expansion, with one effective cluster interaction (ECI) per function group.
 * <p>
 * <b>Clusters.</b> The orbit is held per primitive cell: {@link #numPrimClusters()} clusters, no two
 * of them lattice translates of each other, so that the clusters of a supercell of N primitive
 * cells are the N lattice translates of each. Cluster 0 is the sample. Every cluster is the image
 * of the sample under a symmetry operation, <b>site by site</b>: site j of any cluster is the image
 * of site j of the sample, so it allows the same species, in the same order, as site j of the
 * sample. The first site of every cluster lies exactly on a defining site of the parent structure.
 * <p>
 * <b>Functions.</b> Site j of a cluster carries the site functions 0 .. n_j-2 (n_j = the number of
 * species allowed on it), evaluated by {@link #getSiteFunctionValue(int, int, int)}. A cluster
 * function gives one site function to each site; they are numbered 0 .. numClusterFunctions()-1
 * in mixed radix with site 0 varying fastest, and {@link #getSiteFunctions(int)} decodes one. The
 * cluster functions fall into function groups: the orbits of cluster functions under the
 * operations that map the sample onto itself (permuting its sites). The correlation of function
 * group fg in a decorated supercell is the average, over every cluster of the orbit in the
 * supercell and every cluster function f in {@link #getFunctionsForFunctionGroup(int)}, of
 * prod_j getSiteFunctionValue(j, state of site j, getSiteFunctions(f)[j]). The empty cluster has
 * one function group whose correlation is 1.
 */
public class ClusterGroup implements IClusterGroup {

  private final int m_GroupNumber;
  private final Coordinates[][] m_PrimClusterCoords;
  private final Species[][] m_AllowedSpecies;
  private final int[][] m_FunctionGroups;
  private final CEBasis m_Basis;
  private final double m_MaxDistance;
  private final double[] m_ECI;

  /**
   * @param groupNumber the number of the group in its cluster expansion
   * @param primClusterCoords the site coordinates of each cluster of the orbit in one primitive
   *     cell, [cluster][site], with the site order described above; the first cluster is the
   *     sample
   * @param allowedSpecies for each site of the sample, the species allowed on it
   * @param functionGroups for each function group, the cluster functions in it
   * @param basis the site basis
   */
  public ClusterGroup(int groupNumber, Coordinates[][] primClusterCoords, Species[][] allowedSpecies,
      int[][] functionGroups, CEBasis basis) {
    m_GroupNumber = groupNumber;
    m_PrimClusterCoords = new Coordinates[primClusterCoords.length][];
    for (int clusterNum = 0; clusterNum < primClusterCoords.length; clusterNum++) {
      m_PrimClusterCoords[clusterNum] = primClusterCoords[clusterNum].clone();
    }
    m_AllowedSpecies = new Species[allowedSpecies.length][];
    for (int siteNum = 0; siteNum < allowedSpecies.length; siteNum++) {
      m_AllowedSpecies[siteNum] = allowedSpecies[siteNum].clone();
    }
    m_FunctionGroups = new int[functionGroups.length][];
    for (int fgNum = 0; fgNum < functionGroups.length; fgNum++) {
      m_FunctionGroups[fgNum] = functionGroups[fgNum].clone();
    }
    m_Basis = basis;
    double maxDistance = 0;
    Coordinates[] sample = m_PrimClusterCoords[0];
    for (int siteNum = 0; siteNum < sample.length; siteNum++) {
      for (int otherNum = siteNum + 1; otherNum < sample.length; otherNum++) {
        maxDistance = Math.max(maxDistance, sample[siteNum].distanceFrom(sample[otherNum]));
      }
    }
    m_MaxDistance = maxDistance;
    m_ECI = new double[functionGroups.length];
  }

  /**
   * @return the number of this group in its cluster expansion
   */
  public int getGroupNumber() {
    return m_GroupNumber;
  }

  /**
   * @return the number of sites of each cluster (0 for the empty cluster)
   */
  public int numSitesPerCluster() {
    return m_PrimClusterCoords[0].length;
  }

  /**
   * @return the number of clusters of the orbit per primitive cell
   */
  public int numPrimClusters() {
    return m_PrimClusterCoords.length;
  }

  /**
   * @return the number of clusters of the orbit per primitive cell, the same as numPrimClusters()
   */
  public int getMultiplicity() {
    return m_PrimClusterCoords.length;
  }

  /**
   * @return the site coordinates of the sample cluster (cluster 0)
   */
  public Coordinates[] getSampleCoords() {
    return m_PrimClusterCoords[0].clone();
  }

  /**
   * @param clusterNum a cluster of the orbit, 0 .. numPrimClusters()-1
   * @return its site coordinates, site j being the image of site j of the sample
   */
  public Coordinates[] getPrimClusterCoords(int clusterNum) {
    return m_PrimClusterCoords[clusterNum].clone();
  }

  /**
   * @return the largest distance between two sites of a cluster (0 for fewer than two sites)
   */
  public double getMaxDistance() {
    return m_MaxDistance;
  }

  /**
   * @param siteNum a site of the cluster
   * @return the species allowed on that site of every cluster of the orbit; a state is an index
   *     into this array
   */
  public Species[] getAllowedSpecies(int siteNum) {
    return m_AllowedSpecies[siteNum].clone();
  }

  /**
   * @param siteNum a site of the cluster
   * @param state the index of the species on that site among its allowed species
   * @param siteFunction the site function, 0 .. getAllowedSpecies(siteNum).length-2
   * @return the value of the site function
   */
  public double getSiteFunctionValue(int siteNum, int state, int siteFunction) {
    return m_Basis.getFunctionValue(state, siteFunction, m_AllowedSpecies[siteNum].length);
  }

  /**
   * @param siteNum a site of the cluster
   * @param species a species allowed on that site
   * @param siteFunction the site function
   * @return the value of the site function
   */
  public double getSiteFunctionValue(int siteNum, Species species, int siteFunction) {
    for (int state = 0; state < m_AllowedSpecies[siteNum].length; state++) {
      if (m_AllowedSpecies[siteNum][state].equals(species)) {
        return getSiteFunctionValue(siteNum, state, siteFunction);
      }
    }
    throw new IllegalArgumentException(species + " is not allowed on site " + siteNum + " of cluster group " + m_GroupNumber);
  }

  /**
   * @return the number of cluster functions: the product over the sites of (allowed species - 1)
   */
  public int numClusterFunctions() {
    int result = 1;
    for (Species[] siteSpecies : m_AllowedSpecies) {
      result *= siteSpecies.length - 1;
    }
    return result;
  }

  /**
   * @param clusterFunction a cluster function, 0 .. numClusterFunctions()-1
   * @return the site function of each site of the cluster
   */
  public int[] getSiteFunctions(int clusterFunction) {
    int[] result = new int[m_AllowedSpecies.length];
    for (int siteNum = 0; siteNum < result.length; siteNum++) {
      int numSiteFunctions = m_AllowedSpecies[siteNum].length - 1;
      result[siteNum] = clusterFunction % numSiteFunctions;
      clusterFunction /= numSiteFunctions;
    }
    return result;
  }

  /**
   * @return the number of function groups
   */
  public int numFunctionGroups() {
    return m_FunctionGroups.length;
  }

  /**
   * @param functionGroup a function group
   * @return the cluster functions in it, equivalent under the symmetry of the sample cluster
   */
  public int[] getFunctionsForFunctionGroup(int functionGroup) {
    return m_FunctionGroups[functionGroup].clone();
  }

  /**
   * @param functionGroup the function group
   * @return its effective cluster interaction
   */
  public double getECI(int functionGroup) {
    return m_ECI[functionGroup];
  }

  /**
   * @param functionGroup the function group
   * @param eci its effective cluster interaction
   */
  public void setECI(int functionGroup, double eci) {
    m_ECI[functionGroup] = eci;
  }
}
