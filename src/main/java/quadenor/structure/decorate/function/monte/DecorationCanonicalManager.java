package quadenor.structure.decorate.function.monte;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import quadenor.Species;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

/**
 * Sublattice-canonical moves: two sigma sites of the same sublattice that hold different species swap them. The value is the applied expansion's, tracked through the accepted moves.
 * A sublattice is the set of sigma sites that allow the same species. A move takes a random sigma
 * site and a random site of its sublattice among those holding another species, so a swap is
 * proposed as often as its reverse.
 */
public class DecorationCanonicalManager extends AbstractDecorationManager {

  private final List<Species> m_SigmaSpecies;
  /** The sublattice of each sigma site */
  private final int[] m_Sublattices;
  /** The number of sigma sites of each sublattice */
  private final int[] m_SublatticeSizes;
  /** [sublattice][species]: the sigma sites holding the species, in the first entries */
  private int[][][] m_Holders;
  /** [sublattice][species]: the number of sigma sites holding the species */
  private int[][] m_NumHolders;
  /** The species each sigma site is listed under, and its place in that list */
  private int[] m_ListedSpecies;
  private int[] m_ListPositions;

  /**
   * @param appliedCE the decorated supercell the moves change
   */
  public DecorationCanonicalManager(FastAppliedCE appliedCE) {
    this(appliedCE, false);
  }

  /**
   * @param appliedCE the decorated supercell the moves change
   * @param oneSublattice true to treat all sigma sites as one sublattice, so that any two sites
   *     that allow each other's species may swap them
   */
  protected DecorationCanonicalManager(FastAppliedCE appliedCE, boolean oneSublattice) {
    super(appliedCE);
    m_SigmaSpecies = Arrays.asList(appliedCE.getClusterExpansion().getAllSigmaSpecies());
    m_Sublattices = new int[appliedCE.numSigmaSites()];
    HashMap<HashSet<Species>, Integer> sublatticeNumbers = new HashMap<HashSet<Species>, Integer>();
    for (int sigmaIndex = 0; sigmaIndex < m_Sublattices.length && !oneSublattice; sigmaIndex++) {
      HashSet<Species> allowed = new HashSet<Species>();
      for (int state = 0; state < appliedCE.numAllowedSpecies(sigmaIndex); state++) {
        allowed.add(appliedCE.getAllowedSpecies(sigmaIndex, state));
      }
      sublatticeNumbers.putIfAbsent(allowed, sublatticeNumbers.size());
      m_Sublattices[sigmaIndex] = sublatticeNumbers.get(allowed);
    }
    m_SublatticeSizes = new int[Math.max(sublatticeNumbers.size(), 1)];
    for (int sublattice : m_Sublattices) {
      m_SublatticeSizes[sublattice]++;
    }
    listHolders();
  }

  private int getSpeciesIndex(int sigmaIndex) {
    return m_SigmaSpecies.indexOf(m_AppliedCE.getAllowedSpecies(sigmaIndex, m_AppliedCE.getQuickSigmaState(sigmaIndex)));
  }

  private void listHolders() {
    m_Holders = new int[m_SublatticeSizes.length][m_SigmaSpecies.size()][];
    m_NumHolders = new int[m_SublatticeSizes.length][m_SigmaSpecies.size()];
    for (int sublattice = 0; sublattice < m_SublatticeSizes.length; sublattice++) {
      for (int specNum = 0; specNum < m_SigmaSpecies.size(); specNum++) {
        m_Holders[sublattice][specNum] = new int[m_SublatticeSizes[sublattice]];
      }
    }
    m_ListedSpecies = new int[m_Sublattices.length];
    m_ListPositions = new int[m_Sublattices.length];
    for (int sigmaIndex = 0; sigmaIndex < m_Sublattices.length; sigmaIndex++) {
      int sublattice = m_Sublattices[sigmaIndex];
      int specNum = getSpeciesIndex(sigmaIndex);
      m_ListedSpecies[sigmaIndex] = specNum;
      m_ListPositions[sigmaIndex] = m_NumHolders[sublattice][specNum];
      m_Holders[sublattice][specNum][m_NumHolders[sublattice][specNum]++] = sigmaIndex;
    }
  }

  /**
   * @return a move that swaps the species of a random sigma site and a random site of its
   *     sublattice that holds another species; it has a NaN delta if there is no such site or
   *     the two sites do not allow each other's species
   */
  public IMetropolisEvent getRandomEvent() {
    if (m_Sublattices.length == 0) {
      return getNullMove();
    }
    int site1 = RANDOM.nextInt(m_Sublattices.length);
    int sublattice = m_Sublattices[site1];
    int species1 = m_ListedSpecies[site1];
    int numOthers = m_SublatticeSizes[sublattice] - m_NumHolders[sublattice][species1];
    if (numOthers == 0) {
      return getNullMove();
    }
    int choice = RANDOM.nextInt(numOthers);
    int species2 = 0;
    while (species2 == species1 || choice >= m_NumHolders[sublattice][species2]) {
      if (species2 != species1) {
        choice -= m_NumHolders[sublattice][species2];
      }
      species2++;
    }
    int site2 = m_Holders[sublattice][species2][choice];
    int newState1 = getState(site1, m_SigmaSpecies.get(species2));
    int newState2 = getState(site2, m_SigmaSpecies.get(species1));
    if (newState1 < 0 || newState2 < 0) {
      return getNullMove();
    }
    return getMove(new int[] {site1, site2}, new int[] {newState1, newState2});
  }

  private int getState(int sigmaIndex, Species species) {
    for (int state = 0; state < m_AppliedCE.numAllowedSpecies(sigmaIndex); state++) {
      if (m_AppliedCE.getAllowedSpecies(sigmaIndex, state) == species) {
        return state;
      }
    }
    return -1;
  }

  /**
   * The two sites of a swap, made or undone, trade their places in the lists of holders.
   */
  @Override
  protected void statesChanged(int[] sigmaIndices, int[] oldStates) {
    int site1 = sigmaIndices[0];
    int site2 = sigmaIndices[1];
    int sublattice = m_Sublattices[site1];
    int species1 = m_ListedSpecies[site1];
    int position1 = m_ListPositions[site1];
    m_Holders[sublattice][species1][position1] = site2;
    m_Holders[sublattice][m_ListedSpecies[site2]][m_ListPositions[site2]] = site1;
    m_ListedSpecies[site1] = m_ListedSpecies[site2];
    m_ListPositions[site1] = m_ListPositions[site2];
    m_ListedSpecies[site2] = species1;
    m_ListPositions[site2] = position1;
  }

  /**
   * @param snapshot sigma states from {@link #getSnapshot(Object)}
   */
  @Override
  public void setState(Object snapshot) {
    super.setState(snapshot);
    listHolders();
  }
}
