package quadenor.structure.decorate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

import quadenor.Species;
import quadenor.structure.Structure;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.superstructure.SuperStructure;

/**
 * Sets the species on the sigma sites (the sites with several allowed species) of a supercell of
 * a cluster expansion's parent lattice. The state of a sigma site is the index of its species
 * among the allowed ones; a decoration ID numbers all the states of the supercell.
 */
public class SiteDecorator {

  private final ClusterExpansion m_ClusterExpansion;
  private final SuperStructure m_SuperStructure;
  /** The supercell site of each sigma site */
  private int[] m_SigmaSiteIndices;
  /** The species allowed on each sigma site; a state indexes them */
  private Species[][] m_SigmaAllowedSpecies;
  private int[] m_SigmaStates;

  private static final Random RANDOM = new Random();

  /**
   * @param ce the cluster expansion whose parent lattice the supercell repeats
   * @param superStructure the supercell whose sites this decorator sets
   */
  public SiteDecorator(ClusterExpansion ce, SuperStructure superStructure) {
    m_ClusterExpansion = ce;
    m_SuperStructure = superStructure;
    findSigmaSites();
  }

  /**
   * Lists the sites of the supercell whose parent site allows several species. Each starts in the
   * state of the species the supercell holds, or in state 0 if that species is not allowed.
   */
  private void findSigmaSites() {
    Species[][] allowedSpecies = m_ClusterExpansion.getAllowedSpecies();
    ArrayList<Integer> sigmaSites = new ArrayList<Integer>();
    for (int siteNum = 0; siteNum < m_SuperStructure.numDefiningSites(); siteNum++) {
      SuperStructure.Site site = (SuperStructure.Site) m_SuperStructure.getDefiningSite(siteNum);
      if (allowedSpecies[site.getParentSite().getIndex()].length > 1) {
        sigmaSites.add(siteNum);
      }
    }
    m_SigmaSiteIndices = new int[sigmaSites.size()];
    m_SigmaAllowedSpecies = new Species[m_SigmaSiteIndices.length][];
    m_SigmaStates = new int[m_SigmaSiteIndices.length];
    for (int sigmaIndex = 0; sigmaIndex < m_SigmaSiteIndices.length; sigmaIndex++) {
      int siteNum = sigmaSites.get(sigmaIndex);
      SuperStructure.Site site = (SuperStructure.Site) m_SuperStructure.getDefiningSite(siteNum);
      m_SigmaSiteIndices[sigmaIndex] = siteNum;
      m_SigmaAllowedSpecies[sigmaIndex] = allowedSpecies[site.getParentSite().getIndex()];
      int state = getState(sigmaIndex, site.getSpecies());
      m_SigmaStates[sigmaIndex] = Math.max(state, 0);
      m_SuperStructure.setSiteSpecies(siteNum, m_SigmaAllowedSpecies[sigmaIndex][m_SigmaStates[sigmaIndex]]);
    }
  }

  /**
   * @return the state of the species on the sigma site, or -1 if the site does not allow it
   */
  private int getState(int sigmaIndex, Species species) {
    Species[] allowed = m_SigmaAllowedSpecies[sigmaIndex];
    for (int state = 0; state < allowed.length; state++) {
      if (allowed[state] == species) {
        return state;
      }
    }
    return -1;
  }

  /**
   * @return the cluster expansion
   */
  public ClusterExpansion getClusterExpansion() {
    return m_ClusterExpansion;
  }

  /**
   * @return the supercell this decorator sets
   */
  public SuperStructure getSuperStructure() {
    return m_SuperStructure;
  }

  /**
   * @return the number of sigma sites of the supercell
   */
  public int numSigmaSites() {
    return m_SigmaSiteIndices.length;
  }

  /**
   * @return a copy of the supercell with its current decoration
   */
  public Structure getStructure() {
    return new Structure(m_SuperStructure);
  }

  /**
   * @param sigmaIndex a sigma site
   * @return the site of the supercell, with its current species
   */
  public Structure.Site getSigmaSite(int sigmaIndex) {
    return m_SuperStructure.getDefiningSite(m_SigmaSiteIndices[sigmaIndex]);
  }

  /**
   * @param sigmaIndex a sigma site
   * @return the number of species allowed on it
   */
  public int numAllowedSpecies(int sigmaIndex) {
    return m_SigmaAllowedSpecies[sigmaIndex].length;
  }

  /**
   * @param sigmaIndex a sigma site
   * @param state a state of the site
   * @return the species of that state
   */
  public Species getAllowedSpecies(int sigmaIndex, int state) {
    return m_SigmaAllowedSpecies[sigmaIndex][state];
  }

  /**
   * @param sigmaIndex a sigma site
   * @return its state
   */
  public int getQuickSigmaState(int sigmaIndex) {
    return m_SigmaStates[sigmaIndex];
  }

  /**
   * Sets one sigma site; every change of the decoration goes through here.
   *
   * @param sigmaIndex a sigma site
   * @param state its new state
   */
  public void setSigmaState(int sigmaIndex, int state) {
    m_SigmaStates[sigmaIndex] = state;
    m_SuperStructure.setSiteSpecies(m_SigmaSiteIndices[sigmaIndex], m_SigmaAllowedSpecies[sigmaIndex][state]);
  }

  /**
   * @param states the state of each sigma site
   */
  public void setSigmaStates(int[] states) {
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      if (states[sigmaIndex] != m_SigmaStates[sigmaIndex]) {
        setSigmaState(sigmaIndex, states[sigmaIndex]);
      }
    }
  }

  /**
   * @param decorationID the decoration to set
   */
  public void setSigmaStates(BigInteger decorationID) {
    int[] states = new int[m_SigmaStates.length];
    BigInteger remainder = decorationID;
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      BigInteger[] division = remainder.divideAndRemainder(BigInteger.valueOf(numAllowedSpecies(sigmaIndex)));
      states[sigmaIndex] = division[1].intValue();
      remainder = division[0];
    }
    setSigmaStates(states);
  }

  /**
   * Sets every sigma site to its first allowed species.
   */
  public void setInitialStates() {
    setSigmaStates(new int[m_SigmaStates.length]);
  }

  /**
   * @param template an array to fill, or null for a new one
   * @return the state of each sigma site
   */
  public int[] getQuickSigmaStates(int[] template) {
    int[] returnArray = (template == null) ? new int[m_SigmaStates.length] : template;
    System.arraycopy(m_SigmaStates, 0, returnArray, 0, m_SigmaStates.length);
    return returnArray;
  }

  /**
   * Advances the given states to the next decoration; it does not change the supercell.
   *
   * @param states the states to advance
   * @return false if the states were the last decoration
   */
  public boolean incrementSigmaStates(int[] states) {
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      if (++states[sigmaIndex] < numAllowedSpecies(sigmaIndex)) {
        return true;
      }
      states[sigmaIndex] = 0;
    }
    return false;
  }

  /**
   * @return the number of decorations of the supercell
   */
  public BigInteger numAllowedDecorations() {
    BigInteger result = BigInteger.ONE;
    for (int sigmaIndex = 0; sigmaIndex < m_SigmaStates.length; sigmaIndex++) {
      result = result.multiply(BigInteger.valueOf(numAllowedSpecies(sigmaIndex)));
    }
    return result;
  }

  /**
   * @param states the state of each sigma site
   * @return the number of that decoration
   */
  public BigInteger getDecorationID(int[] states) {
    BigInteger result = BigInteger.ZERO;
    for (int sigmaIndex = states.length - 1; sigmaIndex >= 0; sigmaIndex--) {
      result = result.multiply(BigInteger.valueOf(numAllowedSpecies(sigmaIndex))).add(BigInteger.valueOf(states[sigmaIndex]));
    }
    return result;
  }

  /**
   * @return the fraction of sigma sites held by each sigma species of the cluster expansion
   */
  public double[] getSigmaConcentations() {
    Species[] sigmaSpecies = m_ClusterExpansion.getAllSigmaSpecies();
    double[] returnArray = new double[sigmaSpecies.length];
    for (int sigmaIndex = 0; sigmaIndex < m_SigmaStates.length; sigmaIndex++) {
      Species species = m_SigmaAllowedSpecies[sigmaIndex][m_SigmaStates[sigmaIndex]];
      for (int specNum = 0; specNum < sigmaSpecies.length; specNum++) {
        if (sigmaSpecies[specNum] == species) {
          returnArray[specNum] += 1.0 / m_SigmaStates.length;
        }
      }
    }
    return returnArray;
  }

  /**
   * Gives each sigma site a random allowed species.
   */
  public void decorateRandomly() {
    int[] states = new int[m_SigmaStates.length];
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      states[sigmaIndex] = RANDOM.nextInt(numAllowedSpecies(sigmaIndex));
    }
    setSigmaStates(states);
  }

  /**
   * Gives the species to every sigma site that allows it.
   *
   * @param species the species
   */
  public void decorateWithSpecies(Species species) {
    int[] states = getQuickSigmaStates(null);
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      int state = getState(sigmaIndex, species);
      if (state >= 0) {
        states[sigmaIndex] = state;
      }
    }
    setSigmaStates(states);
  }

  /**
   * Takes the species of each sigma site from the matching site of a structure.
   *
   * @param structure the structure
   */
  public void decorateFromStructure(Structure structure) {
    int[] states = new int[m_SigmaStates.length];
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      Structure.Site sigmaSite = getSigmaSite(sigmaIndex);
      Structure.Site match = structure.getSite(sigmaSite.getCoords());
      Species species = (match == null) ? Species.getVacancy() : match.getSpecies();
      states[sigmaIndex] = getState(sigmaIndex, species);
      if (states[sigmaIndex] < 0) {
        throw new IllegalArgumentException("The structure has " + (match == null ? "no atom" : species)
          + " at " + sigmaSite.getCoords() + ", which the site does not allow.");
      }
    }
    setSigmaStates(states);
  }
}
