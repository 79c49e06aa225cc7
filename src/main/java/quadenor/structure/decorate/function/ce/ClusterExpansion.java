package quadenor.structure.decorate.function.ce;

import java.util.ArrayList;

import quadenor.Species;
import quadenor.io.clusterexpansion.CLUST;
import quadenor.io.clusterexpansion.ECIOut;
import quadenor.io.clusterexpansion.FCLUST;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;
import quadenor.structure.decorate.DecorationTemplate;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.structures.StructureList;

/**
 * A cluster expansion on a parent lattice: the allowed species of each site, the cluster groups
 * (numbered; group 0 is the empty cluster) with their effective cluster interactions, and the
 * structures known to it. A sigma site is a site with more than one allowed species.
 */
public class ClusterExpansion extends DecorationTemplate {

  private ClusterGroup[] m_Groups;
  private final Species[] m_SigmaSpecies;
  private final StructureList m_StructureList;

  /**
   * Builds the expansion with only the empty cluster group.
   *
   * @param prim the parent lattice and the allowed species of its sites
   */
  public ClusterExpansion(PRIM prim) {
    super(new Structure(prim), prim.getAllowedSpecies());
    ArrayList<Species> sigmaSpecies = new ArrayList<Species>();
    for (Species[] siteSpecies : getAllowedSpecies()) {
      if (siteSpecies.length < 2) {
        continue;
      }
      for (Species species : siteSpecies) {
        if (!sigmaSpecies.contains(species)) {
          sigmaSpecies.add(species);
        }
      }
    }
    m_SigmaSpecies = sigmaSpecies.toArray(new Species[0]);
    m_Groups = new ClusterGroup[] {new ClusterGroup(0, new Coordinates[][] {new Coordinates[0]}, 1)};
    m_StructureList = new StructureList(this);
  }

  /**
   * @return the space group of the parent lattice with its allowed species
   */
  public SpaceGroup getDefiningSpaceGroup() {
    return getSpaceGroup();
  }

  /**
   * @return the number of cluster groups, the empty one included
   */
  public int numGroups() {
    int count = 0;
    for (ClusterGroup group : m_Groups) {
      if (group != null) {
        count++;
      }
    }
    return count;
  }

  /**
   * @return the highest group number
   */
  public int getMaxGroupNumber() {
    return m_Groups.length - 1;
  }

  /**
   * @param groupNum a group number
   * @return the group with that number, or null if there is none
   */
  public ClusterGroup getClusterGroup(int groupNum) {
    if (groupNum < 0 || groupNum >= m_Groups.length) {
      return null;
    }
    return m_Groups[groupNum];
  }

  /**
   * @param includeEmpty true to include the empty cluster group
   * @return the groups in order of group number
   */
  public ClusterGroup[] getAllGroups(boolean includeEmpty) {
    ArrayList<ClusterGroup> groups = new ArrayList<ClusterGroup>();
    for (int groupNum = includeEmpty ? 0 : 1; groupNum < m_Groups.length; groupNum++) {
      if (m_Groups[groupNum] != null) {
        groups.add(m_Groups[groupNum]);
      }
    }
    return groups.toArray(new ClusterGroup[0]);
  }

  /**
   * @return the structures known to this expansion
   */
  public StructureList getStructureList() {
    return m_StructureList;
  }

  /**
   * @return the species allowed on sigma sites, in order of first appearance
   */
  public Species[] getAllSigmaSpecies() {
    return m_SigmaSpecies.clone();
  }

  /**
   * @return the number of species allowed on sigma sites
   */
  public int numSigmaSpecies() {
    return m_SigmaSpecies.length;
  }

  /**
   * Adds a group for each orbit of clusters of sigma sites with the given number of sites and
   * every site distance below the radius.
   *
   * @param numSites the number of sites per cluster
   * @param maxRadius the bound on the distances between the sites of a cluster
   */
  public void appendClusters(int numSites, double maxRadius) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * Adds the groups of a CLUST file, keeping their numbers.
   *
   * @param clust the file
   */
  public void mergeClusterGroups(CLUST clust) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * Adds the groups of an FCLUST file, keeping their numbers.
   *
   * @param fclust the file
   */
  public void mergeClusterGroups(FCLUST fclust) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param coefficients the ECI of the groups' function groups, in order
   * @param groups the groups
   * @param resetOthers true to set the ECI of every other group to zero
   */
  public void setECI(double[] coefficients, ClusterGroup[] groups, boolean resetOthers) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * Sets the ECI listed in the file and zero for every other group.
   *
   * @param eciOut the file
   */
  public void setECI(ECIOut eciOut) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }
}
