package quadenor.structure.decorate.function.ce;

import java.util.ArrayList;
import java.util.HashSet;

import quadenor.Species;
import quadenor.io.clusterexpansion.CLUST;
import quadenor.io.clusterexpansion.ECIOut;
import quadenor.io.clusterexpansion.FCLUST;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;
import quadenor.structure.decorate.DecorationTemplate;
import quadenor.structure.decorate.function.ce.basis.CEBasis;
import quadenor.structure.decorate.function.ce.basis.TrigonometricBasis;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.clusters.ClusterOrbitFinder;
import quadenor.structure.decorate.function.ce.structures.StructureList;

/**
 * A cluster expansion on a parent lattice: the allowed species of each site, the cluster groups
 * (numbered; group 0 is the empty cluster) with their effective cluster interactions, and the
 * structures known to it. A sigma site is a site with more than one allowed species. Clusters are
 * made of sigma sites; their orbits are taken under the space group of the parent lattice with
 * its allowed species, and their site functions are those of {@link TrigonometricBasis}.
 */
public class ClusterExpansion extends DecorationTemplate {

  private ClusterGroup[] m_Groups;
  private final Species[] m_SigmaSpecies;
  private final StructureList m_StructureList;
  private final CEBasis m_Basis = new TrigonometricBasis();
  private ClusterOrbitFinder m_OrbitFinder;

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
    m_Groups = new ClusterGroup[] {new ClusterGroup(0, new Coordinates[][] {new Coordinates[0]}, new Species[0][],
        new int[][] {{0}}, m_Basis)};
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
   * @param primSiteIndex a site of the parent lattice
   * @return the number of species allowed on it
   */
  public int numAllowedSpecies(int primSiteIndex) {
    return getAllowedSpecies()[primSiteIndex].length;
  }

  /**
   * @param primSiteIndex a site of the parent lattice
   * @param state the index of a species among those allowed on the site
   * @param function a site function
   * @return the value of the site function for that species
   */
  public double getFunctionValue(int primSiteIndex, int state, int function) {
    return m_Basis.getFunctionValue(state, function, numAllowedSpecies(primSiteIndex));
  }

  /**
   * Adds a group for each orbit of clusters of sigma sites with the given number of sites and
   * every site distance below the radius, numbered after the existing groups in order of their
   * largest site distance. Orbits that already have a group are skipped.
   *
   * @param numSites the number of sites per cluster
   * @param maxRadius the bound on the distances between the sites of a cluster
   */
  public void appendClusters(int numSites, double maxRadius) {
    HashSet<String> knownKeys = new HashSet<String>();
    for (ClusterGroup group : m_Groups) {
      if (group == null || group.numSitesPerCluster() != numSites) {
        continue;
      }
      for (int clusterNum = 0; clusterNum < group.numPrimClusters(); clusterNum++) {
        knownKeys.add(getOrbitFinder().getKey(group.getPrimClusterCoords(clusterNum)));
      }
    }
    for (Coordinates[] sample : getOrbitFinder().findNewOrbits(numSites, maxRadius, knownKeys)) {
      int groupNum = m_Groups.length;
      setGroup(getOrbitFinder().makeGroup(groupNum, sample));
    }
  }

  /**
   * Adds the groups of a CLUST file, keeping their numbers; each orbit is built from the sample
   * cluster with the space group. An empty group 0 is the existing empty cluster.
   *
   * @param clust the file
   */
  public void mergeClusterGroups(CLUST clust) {
    for (int groupNum = 0; groupNum <= clust.getMaxGroupNumber(); groupNum++) {
      if (!clust.containsGroup(groupNum)) {
        continue;
      }
      Coordinates[] sample = clust.getClusterCoords(groupNum);
      if (groupNum == 0 && sample.length == 0) {
        continue;
      }
      setGroup(getOrbitFinder().makeGroup(groupNum, sample));
    }
  }

  /**
   * Adds the groups of an FCLUST file, keeping their numbers and the orbits listed in the file.
   * An empty group 0 is the existing empty cluster.
   *
   * @param fclust the file
   */
  public void mergeClusterGroups(FCLUST fclust) {
    for (int groupNum = 0; groupNum <= fclust.getMaxGroupNumber(); groupNum++) {
      if (!fclust.containsGroup(groupNum)) {
        continue;
      }
      Coordinates[][] orbit = fclust.getClusterCoordsForGroup(groupNum);
      if (groupNum == 0 && orbit[0].length == 0) {
        continue;
      }
      setGroup(getOrbitFinder().makeGroup(groupNum, orbit));
    }
  }

  private void setGroup(ClusterGroup group) {
    int groupNum = group.getGroupNumber();
    if (groupNum >= m_Groups.length) {
      ClusterGroup[] groups = new ClusterGroup[groupNum + 1];
      System.arraycopy(m_Groups, 0, groups, 0, m_Groups.length);
      m_Groups = groups;
    }
    m_Groups[groupNum] = group;
  }

  private ClusterOrbitFinder getOrbitFinder() {
    if (m_OrbitFinder == null) {
      m_OrbitFinder = new ClusterOrbitFinder(getBaseStructure(), getAllowedSpecies(), getSpaceGroup(), m_Basis);
    }
    return m_OrbitFinder;
  }

  /**
   * @param coefficients the ECI of the groups' function groups, in order
   * @param groups the groups
   * @param resetOthers true to set the ECI of every other group to zero
   */
  public void setECI(double[] coefficients, ClusterGroup[] groups, boolean resetOthers) {
    if (resetOthers) {
      for (ClusterGroup group : m_Groups) {
        for (int fgNum = 0; group != null && fgNum < group.numFunctionGroups(); fgNum++) {
          group.setECI(fgNum, 0);
        }
      }
    }
    int coefNum = 0;
    for (ClusterGroup group : groups) {
      for (int fgNum = 0; fgNum < group.numFunctionGroups(); fgNum++) {
        group.setECI(fgNum, coefficients[coefNum++]);
      }
    }
  }

  /**
   * Sets the ECI listed in the file and zero for every other group.
   *
   * @param eciOut the file
   */
  public void setECI(ECIOut eciOut) {
    setECI(new double[0], new ClusterGroup[0], true);
    for (int entryNum = 0; entryNum < eciOut.numEntries(); entryNum++) {
      ClusterGroup group = getClusterGroup(eciOut.getClusterOrbit(entryNum));
      if (group == null) {
        throw new IllegalArgumentException("The ECI file names cluster group " + eciOut.getClusterOrbit(entryNum)
          + ", which the cluster expansion does not have.");
      }
      group.setECI(eciOut.getFunctionOrbit(entryNum), eciOut.getECI(entryNum));
    }
  }
}
