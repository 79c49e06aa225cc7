package quadenor.structure.decorate.function.ce.clusters;

import java.util.ArrayList;
import java.util.Random;

import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.model.linear.LeastSquaresFitter;
import quadenor.structure.BravaisLattice;
import quadenor.structure.decorate.function.ce.structures.StructureList;

/**
 * Searches for the set of active cluster groups with the best fit score; its value is the score.
 * <p>
 * The state is the set of active candidate groups. The fitter holds the correlation columns of
 * the active groups; an event switches one group that is not forced on or off. A move that breaks
 * the sub-group constraint has a NaN delta, which Metropolis rejects. A fit that is singular
 * scores NaN, which counts as worse than any score.
 */
public class ClusterSelector implements IAllowsMetropolis {

  private final StructureList m_Structures;
  private final ClusterGroup[] m_Candidates;
  /** Per candidate, its correlation columns for the allowed structures, [structure][function group] */
  private final double[][][] m_Columns;
  private final LeastSquaresFitter m_Fitter;
  private final boolean[] m_Forced;
  private final boolean[] m_Active;
  /** The active candidates in the order of their columns in the fitter */
  private final ArrayList<Integer> m_ColumnOrder = new ArrayList<Integer>();
  /** [i][j] is true if candidate j is a proper sub-cluster of candidate i; built when first needed */
  private boolean[][] m_IsSubGroup;
  private boolean m_SubGroupConstraint = false;
  private final Random m_Generator = new Random();

  /**
   * @param structures the structures fitted
   * @param candidateGroups the groups the selection may use
   * @param fitter the fitter of the allowed structures, with no variables
   * @param allowedStructures the structures in the fit
   */
  public ClusterSelector(StructureList structures, ClusterGroup[] candidateGroups,
      LeastSquaresFitter fitter, boolean[] allowedStructures) {
    m_Structures = structures;
    m_Candidates = candidateGroups.clone();
    m_Fitter = fitter;
    m_Forced = new boolean[m_Candidates.length];
    m_Active = new boolean[m_Candidates.length];
    m_Columns = new double[m_Candidates.length][][];
    for (int candNum = 0; candNum < m_Candidates.length; candNum++) {
      m_Columns[candNum] = structures.getCorrelations(new ClusterGroup[] {m_Candidates[candNum]}, allowedStructures);
    }
  }

  /**
   * @param groups groups that are active and never removed; each must be a candidate
   */
  public void forceGroups(ClusterGroup[] groups) {
    for (ClusterGroup group : groups) {
      int candNum = this.getCandidateIndex(group);
      m_Forced[candNum] = true;
      if (!m_Active[candNum]) {
        this.toggle(candNum);
      }
    }
  }

  /**
   * Activates the groups whatever the sub-group constraint.
   *
   * @param groups groups to activate; each must be a candidate
   */
  public void activateGroups(ClusterGroup[] groups) {
    for (ClusterGroup group : groups) {
      int candNum = this.getCandidateIndex(group);
      if (!m_Active[candNum]) {
        this.toggle(candNum);
      }
    }
  }

  /**
   * A cluster group is a sub-group of another if a cluster of its orbit, up to a lattice
   * translation, is made of some of the sites of the other's sample cluster; the empty cluster is
   * a sub-group of every other group.
   *
   * @param constrain true to add a group only with all its subclusters, and remove it only
   *     without its superclusters (among the candidates)
   */
  public void setSubGroupConstraint(boolean constrain) {
    m_SubGroupConstraint = constrain;
    if (constrain && m_IsSubGroup == null) {
      BravaisLattice lattice = m_Structures.getClusterExpansion().getBaseStructure().getDefiningLattice();
      m_IsSubGroup = new boolean[m_Candidates.length][m_Candidates.length];
      for (int superNum = 0; superNum < m_Candidates.length; superNum++) {
        for (int subNum = 0; subNum < m_Candidates.length; subNum++) {
          m_IsSubGroup[superNum][subNum] = isSubGroup(lattice, m_Candidates[superNum], m_Candidates[subNum]);
        }
      }
    }
  }

  /**
   * @return the number of candidate groups that are not forced
   */
  public int numAllowedGroups() {
    int result = 0;
    for (boolean forced : m_Forced) {
      result += forced ? 0 : 1;
    }
    return result;
  }

  /**
   * @return the active groups, in the order of the candidates
   */
  public ClusterGroup[] getActiveGroups() {
    ArrayList<ClusterGroup> result = new ArrayList<ClusterGroup>();
    for (int candNum = 0; candNum < m_Candidates.length; candNum++) {
      if (m_Active[candNum]) {
        result.add(m_Candidates[candNum]);
      }
    }
    return result.toArray(new ClusterGroup[0]);
  }

  /**
   * @return the activation that lowers the score most, or null if none lowers it
   */
  public IMetropolisEvent getGreedyActivationEvent() {
    return this.getGreedyEvent(false);
  }

  /**
   * @return the deactivation that lowers the score most, or null if none lowers it
   */
  public IMetropolisEvent getGreedyDeactivationEvent() {
    return this.getGreedyEvent(true);
  }

  /**
   * @return the fitter's score with the active groups; NaN if that fit is singular
   */
  public double getValue() {
    return m_Fitter.scoreFit();
  }

  /**
   * @return an event that switches a random group that is not forced on or off
   */
  public IMetropolisEvent getRandomEvent() {
    int choice = m_Generator.nextInt(this.numAllowedGroups());
    for (int candNum = 0; candNum < m_Candidates.length; candNum++) {
      if (!m_Forced[candNum] && choice-- == 0) {
        return new ToggleEvent(candNum);
      }
    }
    return null;
  }

  /**
   * @param template a snapshot of this selector to reuse, or null
   * @return which candidates are active
   */
  public Object getSnapshot(Object template) {
    boolean[] snapshot = (template instanceof boolean[] && ((boolean[]) template).length == m_Active.length)
        ? (boolean[]) template : new boolean[m_Active.length];
    System.arraycopy(m_Active, 0, snapshot, 0, m_Active.length);
    return snapshot;
  }

  /**
   * @param snapshot which candidates are to be active, as given by {@link #getSnapshot(Object)}
   */
  public void setState(Object snapshot) {
    boolean[] active = (boolean[]) snapshot;
    for (int candNum = 0; candNum < m_Active.length; candNum++) {
      if (m_Active[candNum] && !active[candNum]) {
        this.toggle(candNum);
      }
    }
    for (int candNum = 0; candNum < m_Active.length; candNum++) {
      if (!m_Active[candNum] && active[candNum]) {
        this.toggle(candNum);
      }
    }
  }

  /**
   * @param deactivate true to look at removing groups, false at adding them
   * @return the legal move to the lowest score, if that is below the current score (or the
   *     current score is NaN and it is not), else null
   */
  private IMetropolisEvent getGreedyEvent(boolean deactivate) {
    double currentScore = this.getValue();
    double bestScore = currentScore;
    int bestCandidate = -1;
    for (int candNum = 0; candNum < m_Candidates.length; candNum++) {
      if (m_Active[candNum] != deactivate || !this.canToggle(candNum)) {
        continue;
      }
      this.toggle(candNum);
      double score = this.getValue();
      this.toggle(candNum);
      if (score < bestScore || (Double.isNaN(bestScore) && !Double.isNaN(score))) {
        bestScore = score;
        bestCandidate = candNum;
      }
    }
    return (bestCandidate < 0) ? null : new ToggleEvent(bestCandidate);
  }

  /**
   * @return true if the candidate may be switched: it is not forced, and with the sub-group
   *     constraint, all its sub-groups are active (to add it) or none of its super-groups is (to
   *     remove it)
   */
  private boolean canToggle(int candNum) {
    if (m_Forced[candNum]) {
      return false;
    }
    if (!m_SubGroupConstraint) {
      return true;
    }
    for (int otherNum = 0; otherNum < m_Candidates.length; otherNum++) {
      if (m_Active[candNum] && m_Active[otherNum] && m_IsSubGroup[otherNum][candNum]) {
        return false;
      }
      if (!m_Active[candNum] && !m_Active[otherNum] && m_IsSubGroup[candNum][otherNum]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Adds the candidate's columns to the end of the fitter, or removes them.
   */
  private void toggle(int candNum) {
    if (m_Active[candNum]) {
      int firstColumn = 0;
      int orderIndex = m_ColumnOrder.indexOf(candNum);
      for (int index = 0; index < orderIndex; index++) {
        firstColumn += m_Candidates[m_ColumnOrder.get(index)].numFunctionGroups();
      }
      int[] columns = new int[m_Candidates[candNum].numFunctionGroups()];
      for (int colNum = 0; colNum < columns.length; colNum++) {
        columns[colNum] = firstColumn + colNum;
      }
      m_Fitter.removeVariables(columns);
      m_ColumnOrder.remove(orderIndex);
    } else {
      m_Fitter.addVariables(m_Columns[candNum]);
      m_ColumnOrder.add(candNum);
    }
    m_Active[candNum] = !m_Active[candNum];
  }

  private int getCandidateIndex(ClusterGroup group) {
    for (int candNum = 0; candNum < m_Candidates.length; candNum++) {
      if (m_Candidates[candNum].getGroupNumber() == group.getGroupNumber()) {
        return candNum;
      }
    }
    throw new IllegalArgumentException("Cluster group " + group.getGroupNumber() + " is not a candidate.");
  }

  /**
   * @return true if subGroup has fewer sites than superGroup and a lattice translate of one of its
   *     clusters lies on sites of superGroup's sample cluster
   */
  private static boolean isSubGroup(BravaisLattice lattice, ClusterGroup superGroup, ClusterGroup subGroup) {
    if (subGroup.numSitesPerCluster() >= superGroup.numSitesPerCluster()) {
      return false;
    }
    if (subGroup.numSitesPerCluster() == 0) {
      return true;
    }
    double tolerance = CartesianBasis.getPrecision();
    Coordinates[] superSites = superGroup.getSampleCoords();
    for (int clustNum = 0; clustNum < subGroup.numPrimClusters(); clustNum++) {
      Coordinates[] subSites = subGroup.getPrimClusterCoords(clustNum);
      double[] firstSite = subSites[0].getCartesianArray();
      for (Coordinates anchor : superSites) {
        if (!lattice.areTranslationallyEquivalent(anchor, subSites[0], tolerance)) {
          continue;
        }
        double[] anchorArray = anchor.getCartesianArray();
        boolean allFound = true;
        for (Coordinates subSite : subSites) {
          double[] translated = subSite.getCartesianArray();
          for (int dim = 0; dim < translated.length; dim++) {
            translated[dim] += anchorArray[dim] - firstSite[dim];
          }
          Coordinates image = new Coordinates(translated, CartesianBasis.getInstance());
          boolean found = false;
          for (Coordinates superSite : superSites) {
            found |= superSite.distanceFrom(image) <= tolerance;
          }
          allFound &= found;
        }
        if (allFound) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Switches one candidate on or off.
   */
  private class ToggleEvent implements IMetropolisEvent {

    private final int m_CandidateIndex;
    private boolean m_Triggered = false;

    private ToggleEvent(int candNum) {
      m_CandidateIndex = candNum;
    }

    public void trigger() {
      toggle(m_CandidateIndex);
      m_Triggered = true;
    }

    /**
     * @return the change of the score the move would make, NaN if it is not allowed
     */
    public double getDelta() {
      if (!canToggle(m_CandidateIndex)) {
        return Double.NaN;
      }
      double oldScore = getValue();
      toggle(m_CandidateIndex);
      double newScore = getValue();
      toggle(m_CandidateIndex);
      return newScore - oldScore;
    }

    /**
     * Makes the move if it is allowed.
     *
     * @return the change of the score, NaN if the move is not allowed
     */
    public double triggerGetDelta() {
      if (!canToggle(m_CandidateIndex)) {
        m_Triggered = false;
        return Double.NaN;
      }
      double oldScore = getValue();
      this.trigger();
      return getValue() - oldScore;
    }

    /**
     * Undoes the move if it was made.
     */
    public void reverse() {
      if (m_Triggered) {
        toggle(m_CandidateIndex);
        m_Triggered = false;
      }
    }
  }
}
