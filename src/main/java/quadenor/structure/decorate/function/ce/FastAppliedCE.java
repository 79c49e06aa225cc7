package quadenor.structure.decorate.function.ce;

import java.util.ArrayList;
import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.superstructure.SuperLattice;
import quadenor.structure.superstructure.SuperStructure;

/**
 * A cluster expansion applied to one supercell: the correlations and value of its decoration,
 * over the active cluster groups, with chemical potentials. The clusters of each active group are
 * listed once, as sigma sites of the supercell (numPrimCells times the group's clusters per
 * primitive cell), with the clusters touching each sigma site, so that changing a site updates
 * the correlations from those clusters alone.
 */
public class FastAppliedCE extends AppliedDecorationFunction {

  /** The active groups by group number; null for an inactive group */
  private ActiveGroup[] m_ActiveGroups = new ActiveGroup[0];
  /** The sigma index of each supercell site, or -1 */
  private int[] m_SigmaIndices;
  /** The chemical potential of each sigma species, in the order of the expansion's sigma species */
  private double[] m_ChemPots;
  /** [sigma index][state]: the index of that state's species among the sigma species */
  private int[][] m_SpeciesIndices;

  /**
   * @param ce the cluster expansion
   * @param superToDirect the supercell vectors in terms of the parent cell vectors
   */
  public FastAppliedCE(ClusterExpansion ce, int[][] superToDirect) {
    super(ce, superToDirect);
    indexSigmaSites();
  }

  /**
   * @param ce the cluster expansion
   * @param superStructure the supercell
   */
  public FastAppliedCE(ClusterExpansion ce, SuperStructure superStructure) {
    super(ce, superStructure);
    indexSigmaSites();
  }

  private void indexSigmaSites() {
    m_SigmaIndices = new int[getSuperStructure().numDefiningSites()];
    Arrays.fill(m_SigmaIndices, -1);
    for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
      m_SigmaIndices[getSigmaSite(sigmaIndex).getIndex()] = sigmaIndex;
    }
    Species[] sigmaSpecies = getClusterExpansion().getAllSigmaSpecies();
    m_ChemPots = new double[sigmaSpecies.length];
    m_SpeciesIndices = new int[numSigmaSites()][];
    for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
      m_SpeciesIndices[sigmaIndex] = new int[numAllowedSpecies(sigmaIndex)];
      for (int state = 0; state < m_SpeciesIndices[sigmaIndex].length; state++) {
        m_SpeciesIndices[sigmaIndex][state] = Arrays.asList(sigmaSpecies).indexOf(getAllowedSpecies(sigmaIndex, state));
      }
    }
  }

  /**
   * The clusters of one active group in the supercell, with their running sums of cluster
   * function products.
   */
  private class ActiveGroup {

    private final ClusterGroup m_Group;
    /** [cluster][site]: the sigma index of each site of each cluster in the supercell */
    private final int[][] m_Clusters;
    /** [sigma index]: the clusters holding that site, each listed once */
    private final int[][] m_ClustersBySite;
    /** [function group][function][site][state]: the value of the site function of each site */
    private final double[][][][] m_FunctionValues;
    /** [function group]: the sum over the clusters and the group's functions */
    private final double[] m_Sums;

    private ActiveGroup(ClusterGroup group) {
      m_Group = group;
      m_Clusters = findClusters(group);
      ArrayList<ArrayList<Integer>> bySite = new ArrayList<ArrayList<Integer>>();
      for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
        bySite.add(new ArrayList<Integer>());
      }
      for (int clusterNum = 0; clusterNum < m_Clusters.length; clusterNum++) {
        for (int sigmaIndex : m_Clusters[clusterNum]) {
          ArrayList<Integer> list = bySite.get(sigmaIndex);
          if (list.isEmpty() || list.get(list.size() - 1) != clusterNum) {
            list.add(clusterNum);
          }
        }
      }
      m_ClustersBySite = new int[numSigmaSites()][];
      for (int sigmaIndex = 0; sigmaIndex < m_ClustersBySite.length; sigmaIndex++) {
        ArrayList<Integer> list = bySite.get(sigmaIndex);
        m_ClustersBySite[sigmaIndex] = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
          m_ClustersBySite[sigmaIndex][i] = list.get(i);
        }
      }
      // A state indexes the same allowed species on a sigma site as on the cluster site over it
      m_FunctionValues = new double[group.numFunctionGroups()][][][];
      for (int fgNum = 0; fgNum < m_FunctionValues.length; fgNum++) {
        int[] functions = group.getFunctionsForFunctionGroup(fgNum);
        m_FunctionValues[fgNum] = new double[functions.length][group.numSitesPerCluster()][];
        for (int functNum = 0; functNum < functions.length; functNum++) {
          int[] siteFunctions = group.getSiteFunctions(functions[functNum]);
          for (int siteNum = 0; siteNum < siteFunctions.length; siteNum++) {
            double[] values = new double[group.getAllowedSpecies(siteNum).length];
            for (int state = 0; state < values.length; state++) {
              values[state] = group.getSiteFunctionValue(siteNum, state, siteFunctions[siteNum]);
            }
            m_FunctionValues[fgNum][functNum][siteNum] = values;
          }
        }
      }
      m_Sums = new double[m_FunctionValues.length];
      for (int clusterNum = 0; clusterNum < m_Clusters.length; clusterNum++) {
        addCluster(clusterNum, 1);
      }
    }

    /** Adds (sign 1) or removes (sign -1) the products of one cluster from the sums. */
    private void addCluster(int clusterNum, double sign) {
      int[] cluster = m_Clusters[clusterNum];
      for (int fgNum = 0; fgNum < m_Sums.length; fgNum++) {
        for (double[][] functionValues : m_FunctionValues[fgNum]) {
          double product = sign;
          for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
            product *= functionValues[siteNum][getQuickSigmaState(cluster[siteNum])];
          }
          m_Sums[fgNum] += product;
        }
      }
    }

    /**
     * @return the part of the supercell's energy from this group's clusters that hold the sigma
     *     site
     */
    private double getSiteEnergy(int sigmaIndex) {
      double energy = 0;
      for (int fgNum = 0; fgNum < m_Sums.length; fgNum++) {
        double eci = m_Group.getECI(fgNum);
        if (eci == 0) {
          continue;
        }
        double sum = 0;
        for (int clusterNum : m_ClustersBySite[sigmaIndex]) {
          int[] cluster = m_Clusters[clusterNum];
          for (double[][] functionValues : m_FunctionValues[fgNum]) {
            double product = 1;
            for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
              product *= functionValues[siteNum][getQuickSigmaState(cluster[siteNum])];
            }
            sum += product;
          }
        }
        energy += eci * sum / (m_Clusters.length * m_FunctionValues[fgNum].length);
      }
      return energy * getSuperStructure().numPrimCells();
    }

    private double[] getCorrelations() {
      double[] correlations = new double[m_Sums.length];
      for (int fgNum = 0; fgNum < correlations.length; fgNum++) {
        correlations[fgNum] = m_Sums[fgNum] / (m_Clusters.length * m_FunctionValues[fgNum].length);
      }
      return correlations;
    }
  }

  /**
   * @return [cluster][site]: every cluster of the group in the supercell, as sigma indices
   */
  private int[][] findClusters(ClusterGroup group) {
    SuperStructure superStructure = getSuperStructure();
    Structure parent = superStructure.getParentStructure();
    SuperLattice superLattice = superStructure.getSuperSiteLattice();
    AbstractBasis directBasis = parent.getDirectBasis();
    int numParentSites = parent.numDefiningSites();
    int numPrimCells = superStructure.numPrimCells();
    int[][] clusters = new int[numPrimCells * group.numPrimClusters()][];
    for (int primClusterNum = 0; primClusterNum < group.numPrimClusters(); primClusterNum++) {
      Coordinates[] coords = group.getPrimClusterCoords(primClusterNum);
      int[] parentSites = new int[coords.length];
      int[][] translations = new int[coords.length][];
      for (int siteNum = 0; siteNum < coords.length; siteNum++) {
        locateInParent(parent, directBasis, coords[siteNum], parentSites, translations, siteNum);
      }
      for (int cellNum = 0; cellNum < numPrimCells; cellNum++) {
        int[] origin = superLattice.getPrimCellOrigin(cellNum);
        int[] cluster = new int[coords.length];
        for (int siteNum = 0; siteNum < coords.length; siteNum++) {
          int[] cellOrigin = origin.clone();
          for (int k = 0; k < cellOrigin.length; k++) {
            cellOrigin[k] += translations[siteNum][k];
          }
          int superSite = superLattice.getPrimCellNumber(cellOrigin) * numParentSites + parentSites[siteNum];
          cluster[siteNum] = m_SigmaIndices[superSite];
          if (cluster[siteNum] < 0) {
            throw new IllegalArgumentException("Cluster group " + group.getGroupNumber() + " has a site that is not a sigma site: " + coords[siteNum]);
          }
        }
        clusters[primClusterNum * numPrimCells + cellNum] = cluster;
      }
    }
    return clusters;
  }

  /**
   * Finds the parent site whose lattice image lies at the coordinates, and the integer
   * translation to that image.
   */
  private static void locateInParent(Structure parent, AbstractBasis directBasis, Coordinates coords, int[] parentSites,
      int[][] translations, int index) {
    double[] direct = coords.getCoordArray(directBasis);
    for (int siteNum = 0; siteNum < parent.numDefiningSites(); siteNum++) {
      double[] siteDirect = parent.getSiteCoords(siteNum).getCoordArray(directBasis);
      int[] translation = new int[direct.length];
      double[] image = new double[direct.length];
      for (int k = 0; k < direct.length; k++) {
        translation[k] = (int) Math.round(direct[k] - siteDirect[k]);
        image[k] = siteDirect[k] + translation[k];
      }
      if (new Coordinates(image, directBasis).distanceFrom(coords) < CartesianBasis.getPrecision()) {
        parentSites[index] = siteNum;
        translations[index] = translation;
        return;
      }
    }
    throw new IllegalArgumentException("No site of the parent lattice at " + coords);
  }

  /**
   * Changes one sigma site, updating the correlations from the clusters that hold it.
   */
  @Override
  public void setSigmaState(int sigmaIndex, int state) {
    if (state == getQuickSigmaState(sigmaIndex)) {
      return;
    }
    for (ActiveGroup activeGroup : m_ActiveGroups) {
      if (activeGroup == null) {
        continue;
      }
      for (int clusterNum : activeGroup.m_ClustersBySite[sigmaIndex]) {
        activeGroup.addCluster(clusterNum, -1);
      }
    }
    super.setSigmaState(sigmaIndex, state);
    for (ActiveGroup activeGroup : m_ActiveGroups) {
      if (activeGroup == null) {
        continue;
      }
      for (int clusterNum : activeGroup.m_ClustersBySite[sigmaIndex]) {
        activeGroup.addCluster(clusterNum, 1);
      }
    }
  }

  /**
   * Changes one sigma site and gives the change of {@link #getValue()}, worked out from the
   * clusters that hold the site and the chemical potentials of its old and new species.
   *
   * @param sigmaIndex a sigma site
   * @param state its new state
   * @return the change of the value
   */
  public double setSigmaStateGetDelta(int sigmaIndex, int state) {
    double before = getSiteValue(sigmaIndex);
    setSigmaState(sigmaIndex, state);
    return getSiteValue(sigmaIndex) - before;
  }

  /**
   * @return the part of the value that depends on the sigma site: the energy of the active
   *     groups' clusters holding it, less the chemical potential of its species
   */
  private double getSiteValue(int sigmaIndex) {
    double value = 0;
    for (ActiveGroup activeGroup : m_ActiveGroups) {
      if (activeGroup != null) {
        value += activeGroup.getSiteEnergy(sigmaIndex);
      }
    }
    return value - getSiteChemPot(sigmaIndex);
  }

  private double getSiteChemPot(int sigmaIndex) {
    return m_ChemPots[m_SpeciesIndices[sigmaIndex][getQuickSigmaState(sigmaIndex)]];
  }

  /**
   * @param group a group of the cluster expansion
   * @return true if it was not active before
   */
  public boolean activateGroup(ClusterGroup group) {
    int groupNum = group.getGroupNumber();
    if (groupNum >= m_ActiveGroups.length) {
      m_ActiveGroups = Arrays.copyOf(m_ActiveGroups, groupNum + 1);
    }
    if (m_ActiveGroups[groupNum] != null && m_ActiveGroups[groupNum].m_Group == group) {
      return false;
    }
    m_ActiveGroups[groupNum] = new ActiveGroup(group);
    return true;
  }

  /**
   * Activates every group of the cluster expansion, the empty one included.
   */
  public void activateAllGroups() {
    activateGroups(getClusterExpansion().getAllGroups(true));
  }

  /**
   * @param groups the groups to activate, in addition to those already active
   */
  public void activateGroups(ClusterGroup[] groups) {
    for (ClusterGroup group : groups) {
      activateGroup(group);
    }
  }

  /**
   * @param group a group of the cluster expansion
   * @return true if it was active before
   */
  public boolean deactivateGroup(ClusterGroup group) {
    if (!isGroupActive(group)) {
      return false;
    }
    m_ActiveGroups[group.getGroupNumber()] = null;
    return true;
  }

  /**
   * Deactivates every group.
   */
  public void deactivateAllGroups() {
    Arrays.fill(m_ActiveGroups, null);
  }

  /**
   * @param group a group of the cluster expansion
   * @return whether it is active
   */
  public boolean isGroupActive(ClusterGroup group) {
    int groupNum = group.getGroupNumber();
    return groupNum < m_ActiveGroups.length && m_ActiveGroups[groupNum] != null && m_ActiveGroups[groupNum].m_Group == group;
  }

  /**
   * @return the active groups, by increasing group number
   */
  public ClusterGroup[] getActiveGroups() {
    ArrayList<ClusterGroup> groups = new ArrayList<ClusterGroup>();
    for (ActiveGroup activeGroup : m_ActiveGroups) {
      if (activeGroup != null) {
        groups.add(activeGroup.m_Group);
      }
    }
    return groups.toArray(new ClusterGroup[0]);
  }

  /**
   * Changes one sigma site.
   *
   * @param sigmaIndex a sigma site
   * @param state its new state
   * @return the change of the correlations, laid out as {@link #getCorrelations()}, or null if the
   *     state does not change
   */
  public double[][] setSigmaStateGetCorrelationDelta(int sigmaIndex, int state) {
    if (state == getQuickSigmaState(sigmaIndex)) {
      return null;
    }
    double[][] before = getCorrelations();
    setSigmaState(sigmaIndex, state);
    double[][] delta = getCorrelations();
    for (int groupNum = 0; groupNum < delta.length; groupNum++) {
      for (int fgNum = 0; delta[groupNum] != null && fgNum < delta[groupNum].length; fgNum++) {
        delta[groupNum][fgNum] -= before[groupNum][fgNum];
      }
    }
    return delta;
  }

  /**
   * @param sigmaIndex a sigma site
   * @param state a state of the site
   * @return the change of the correlations if the site were in that state (it keeps its state),
   *     laid out as {@link #getCorrelations()}, or null if the state is the current one
   */
  public double[][] getCorrelationDelta(int sigmaIndex, int state) {
    int oldState = getQuickSigmaState(sigmaIndex);
    double[][] delta = setSigmaStateGetCorrelationDelta(sigmaIndex, state);
    if (delta != null) {
      setSigmaState(sigmaIndex, oldState);
    }
    return delta;
  }

  /**
   * @return the correlations of the active groups, [group number][function group]: for each
   *     function group, the average over the group's clusters in the supercell and over the
   *     function group's functions of the product of the site functions; null for an inactive
   *     group
   */
  public double[][] getCorrelations() {
    double[][] correlations = new double[m_ActiveGroups.length][];
    for (int groupNum = 0; groupNum < correlations.length; groupNum++) {
      if (m_ActiveGroups[groupNum] != null) {
        correlations[groupNum] = m_ActiveGroups[groupNum].getCorrelations();
      }
    }
    return correlations;
  }

  /**
   * @param species a sigma species
   * @param chemPot its chemical potential
   */
  public void setChemPot(Species species, double chemPot) {
    int speciesIndex = Arrays.asList(getClusterExpansion().getAllSigmaSpecies()).indexOf(species);
    if (speciesIndex < 0) {
      throw new IllegalArgumentException(species + " is not a sigma species of the cluster expansion.");
    }
    m_ChemPots[speciesIndex] = chemPot;
  }

  /**
   * @return the chemical potential of each sigma species
   */
  public double[] getChemPots() {
    return m_ChemPots.clone();
  }

  /**
   * @return the value of the supercell: its energy from the active groups (the number of
   *     primitive cells times the sum of ECI times correlation) less, for each sigma species, its
   *     chemical potential times the number of sigma sites holding it
   */
  public double getValue() {
    double energy = 0;
    for (ActiveGroup activeGroup : m_ActiveGroups) {
      if (activeGroup == null) {
        continue;
      }
      double[] correlations = activeGroup.getCorrelations();
      for (int fgNum = 0; fgNum < correlations.length; fgNum++) {
        energy += activeGroup.m_Group.getECI(fgNum) * correlations[fgNum];
      }
    }
    double value = energy * getSuperStructure().numPrimCells();
    for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
      value -= getSiteChemPot(sigmaIndex);
    }
    return value;
  }

  /**
   * Nothing derived from the ECI is kept between calls, so there is nothing to refresh.
   */
  public void refreshFromHamiltonian() {
  }

  /**
   * Reads the sigma states back from the species of the supercell and recomputes the
   * correlations of the active groups.
   */
  public void refreshFromStructure() {
    for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
      Species species = getSigmaSite(sigmaIndex).getSpecies();
      for (int state = 0; state < numAllowedSpecies(sigmaIndex); state++) {
        if (getAllowedSpecies(sigmaIndex, state) == species) {
          super.setSigmaState(sigmaIndex, state);
        }
      }
    }
    for (int groupNum = 0; groupNum < m_ActiveGroups.length; groupNum++) {
      if (m_ActiveGroups[groupNum] != null) {
        m_ActiveGroups[groupNum] = new ActiveGroup(m_ActiveGroups[groupNum].m_Group);
      }
    }
  }
}
