package quadenor.structure.superstructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.decorate.DecorationTemplate;
import quadenor.util.arrays.ArrayIndexer;

/**
 * Decorates a supercell of a decoration template. The sigma sites of the supercell (those whose
 * template site allows more than one species) each carry a state, the index of their species
 * among the allowed ones. Decorations are searched in the order of an ArrayIndexer (sigma site 0
 * varies fastest) through filters, with time limits.
 *
 * <p>A decoration that repeats in a smaller cell belongs to that cell: getFactorDecorators gives
 * one decorator for each such cell (up to symmetry) and this one, and getUnseenStatesFilters keeps
 * a search of this cell to the decorations that do not repeat in a smaller one.
 * getIrreducibleStatesFilters keeps one decoration of each set related by the symmetry of the
 * template.</p>
 */
public abstract class SuperStructureDecorator implements Serializable {

  private static final long serialVersionUID = 1L;

  private final DecorationTemplate m_PrimTemplate;
  private final SuperStructure m_SuperStructure;
  /** The supercell site of each sigma site */
  private final int[] m_SigmaSiteIndices;
  /** The sigma index of each supercell site, -1 for fixed sites */
  private final int[] m_SigmaIndexBySite;
  private final Species[][] m_AllowedSpecies;
  /** The distinct species of the sigma sites, in order of first appearance */
  private final Species[] m_SigmaSpecies;
  private final ArrayIndexer m_Indexer;
  private final int[] m_SigmaStates;

  private Boolean m_IsBasedOnPrim;
  private SuperStructureDecorator[] m_FactorDecorators;
  private int[][] m_FactorSigmaMaps;
  private ArrayIndexer.Filter[] m_UnseenStatesFilters;
  private ArrayIndexer.Filter[] m_IrreducibleStatesFilters;

  /**
   * @param template the template whose cell the supercell repeats
   * @param superToDirect rows are the super vectors in the template's periodic direct coordinates
   */
  public SuperStructureDecorator(DecorationTemplate template, int[][] superToDirect) {
    m_PrimTemplate = template;
    m_SuperStructure = new SuperStructure(template.getBaseStructure(), superToDirect);
    Species[][] primAllowedSpecies = template.getAllowedSpecies();

    ArrayList<Integer> sigmaSites = new ArrayList<Integer>();
    ArrayList<Species> sigmaSpecies = new ArrayList<Species>();
    m_SigmaIndexBySite = new int[m_SuperStructure.numDefiningSites()];
    Arrays.fill(m_SigmaIndexBySite, -1);
    for (int siteNum = 0; siteNum < m_SigmaIndexBySite.length; siteNum++) {
      SuperStructure.Site site = (SuperStructure.Site) m_SuperStructure.getDefiningSite(siteNum);
      Species[] allowed = primAllowedSpecies[site.getParentSite().getIndex()];
      if (allowed.length < 2) {
        continue;
      }
      m_SigmaIndexBySite[siteNum] = sigmaSites.size();
      sigmaSites.add(siteNum);
      for (Species species : allowed) {
        if (!sigmaSpecies.contains(species)) {
          sigmaSpecies.add(species);
        }
      }
    }
    m_SigmaSpecies = sigmaSpecies.toArray(new Species[0]);
    m_SigmaSiteIndices = new int[sigmaSites.size()];
    m_AllowedSpecies = new Species[m_SigmaSiteIndices.length][];
    int[] numStates = new int[m_SigmaSiteIndices.length];
    for (int sigmaIndex = 0; sigmaIndex < m_SigmaSiteIndices.length; sigmaIndex++) {
      m_SigmaSiteIndices[sigmaIndex] = sigmaSites.get(sigmaIndex);
      SuperStructure.Site site = (SuperStructure.Site) m_SuperStructure.getDefiningSite(m_SigmaSiteIndices[sigmaIndex]);
      m_AllowedSpecies[sigmaIndex] = primAllowedSpecies[site.getParentSite().getIndex()];
      numStates[sigmaIndex] = m_AllowedSpecies[sigmaIndex].length;
    }
    m_Indexer = new ArrayIndexer(numStates);
    m_SigmaStates = new int[m_SigmaSiteIndices.length];
    setSigmaStates(m_SigmaStates);
  }

  /**
   * @param superToDirect a supercell of the template this decorator was built from
   * @return a decorator of the same kind for that supercell
   */
  protected abstract SuperStructureDecorator newDecoratorFromPrimTemplate(int[][] superToDirect);

  /**
   * @return the template whose cell the supercell repeats
   */
  public DecorationTemplate getPrimDecorationTemplate() {
    return m_PrimTemplate;
  }

  /**
   * @return whether the template's cell is primitive
   */
  public boolean isBasedOnPrim() {
    if (m_IsBasedOnPrim == null) {
      int numPrimSites = m_PrimTemplate.findPrimitive().getBaseStructure().numDefiningSites();
      m_IsBasedOnPrim = (numPrimSites == m_PrimTemplate.getBaseStructure().numDefiningSites());
    }
    return m_IsBasedOnPrim;
  }

  /**
   * @return the supercell, holding the current decoration
   */
  public SuperStructure getSuperStructure() {
    return m_SuperStructure;
  }

  /**
   * @return the number of template cells in the supercell
   */
  public int numPrimCells() {
    return m_SuperStructure.numPrimCells();
  }

  /**
   * @return the number of sigma sites in the supercell
   */
  public int numSigmaSites() {
    return m_SigmaSiteIndices.length;
  }

  /**
   * @param sigmaIndex a sigma site
   * @return the supercell site (a SuperStructure.Site), with its current species
   */
  public Structure.Site getSigmaSite(int sigmaIndex) {
    return m_SuperStructure.getDefiningSite(m_SigmaSiteIndices[sigmaIndex]);
  }

  /**
   * @param sigmaIndex a sigma site
   * @return the number of species allowed on it
   */
  public int numAllowedSpecies(int sigmaIndex) {
    return m_AllowedSpecies[sigmaIndex].length;
  }

  /**
   * @param sigmaIndex a sigma site
   * @param specNum a state of that site
   * @return the species of that state
   */
  public Species getAllowedSpecies(int sigmaIndex, int specNum) {
    return m_AllowedSpecies[sigmaIndex][specNum];
  }

  /**
   * @param species a species
   * @return its index among the distinct species of the sigma sites (in order of first
   *     appearance), or -1 if no sigma site allows it
   */
  public int getSigmaSpecIndex(Species species) {
    for (int specNum = 0; specNum < m_SigmaSpecies.length; specNum++) {
      if (m_SigmaSpecies[specNum] == species) {
        return specNum;
      }
    }
    return -1;
  }

  /**
   * Writes a decoration into the supercell.
   *
   * @param sigmaStates a state for each sigma site
   */
  public void setSigmaStates(int[] sigmaStates) {
    System.arraycopy(sigmaStates, 0, m_SigmaStates, 0, m_SigmaStates.length);
    for (int sigmaIndex = 0; sigmaIndex < m_SigmaStates.length; sigmaIndex++) {
      m_SuperStructure.setSiteSpecies(m_SigmaSiteIndices[sigmaIndex], m_AllowedSpecies[sigmaIndex][m_SigmaStates[sigmaIndex]]);
    }
  }

  /**
   * @return a copy of the current states
   */
  public int[] readSigmaStates() {
    return m_SigmaStates.clone();
  }

  /**
   * @return the first state of the search: every sigma site in state 0
   */
  public int[] getInitialSigmaStates() {
    return m_Indexer.getInitialState();
  }

  /**
   * @param filters the filters the state must pass
   * @param timeOutMillis the time allowed, in milliseconds
   * @return the first state passing all filters, or null if there is none
   * @throws ArrayIndexer.TimeOutException if the time runs out first
   */
  public int[] getInitialSigmaStates(ArrayIndexer.Filter[] filters, long timeOutMillis)
      throws ArrayIndexer.TimeOutException {
    return m_Indexer.getInitialState(filters, timeOutMillis);
  }

  /**
   * @param sigmaStates the states to advance in place to the next ones passing all filters
   * @param filters the filters
   * @return false if no later states pass
   */
  public boolean incrementSigmaStates(int[] sigmaStates, ArrayIndexer.Filter[] filters) {
    return m_Indexer.increment(sigmaStates, filters);
  }

  /**
   * @param sigmaStates the states to advance in place to the next ones passing all filters
   * @param filters the filters
   * @param timeOutMillis the time allowed, in milliseconds
   * @param numForced the number of leading filters whose branch indices skip whole branches; a
   *     rejection by a later filter skips only that state
   * @return false if no later states pass
   * @throws ArrayIndexer.TimeOutException if the time runs out first
   */
  public boolean incrementSigmaStates(int[] sigmaStates, ArrayIndexer.Filter[] filters, long timeOutMillis,
      int numForced) throws ArrayIndexer.TimeOutException {
    return m_Indexer.increment(sigmaStates, filters, timeOutMillis, numForced);
  }

  /**
   * Sets the states below the given sigma index to their last values, so that the next increment
   * leaves the branch.
   *
   * @param sigmaIndex a sigma site
   * @param sigmaStates the states to change in place
   */
  public void branchEnd(int sigmaIndex, int[] sigmaStates) {
    m_Indexer.branchEnd(sigmaIndex, sigmaStates);
  }

  /**
   * @return decorators for the cells between the template cell and this supercell that the
   *     supercell repeats (one of each set related by symmetry), smallest first, ending with this
   *     decorator
   */
  public SuperStructureDecorator[] getFactorDecorators() {
    if (m_FactorDecorators != null) {
      return m_FactorDecorators.clone();
    }
    int[][] superToDirect = m_SuperStructure.getSuperToDirect();
    int numDimensions = superToDirect.length;
    int[][][] pointOperations = m_PrimTemplate.getSpaceGroup().getLatticePointOperations();
    HashSet<String> seenLattices = new HashSet<String>();
    ArrayList<SuperStructureDecorator> factors = new ArrayList<SuperStructureDecorator>();
    for (int size = 1; size < numPrimCells(); size++) {
      if (numPrimCells() % size != 0) {
        continue;
      }
      for (int[][] lattice : new SuperLatticeGenerator(size, numDimensions).getAllLattices()) {
        if (!isSubLattice(superToDirect, lattice) || seenLattices.contains(Arrays.deepToString(lattice))) {
          continue;
        }
        for (int[][] operation : pointOperations) {
          seenLattices.add(Arrays.deepToString(SuperLatticeGenerator.getHermiteNormalForm(SuperLatticeGenerator.multiply(lattice, operation))));
        }
        factors.add(newDecoratorFromPrimTemplate(lattice));
      }
    }
    factors.add(this);
    m_FactorDecorators = factors.toArray(new SuperStructureDecorator[0]);
    m_FactorSigmaMaps = new int[m_FactorDecorators.length][];
    return m_FactorDecorators.clone();
  }

  /**
   * @param decNum the index of a factor decorator
   * @return the number of copies of that decorator's cell in this supercell
   */
  public int numFactoredPrimCells(int decNum) {
    return numPrimCells() / getFactorDecorators()[decNum].numPrimCells();
  }

  /**
   * Repeats a decoration of a factor cell over this supercell.
   *
   * @param factorStates the states of the factor decorator's sigma sites
   * @param decNum the index of the factor decorator
   * @param sigmaStates receives the states of this decorator's sigma sites
   */
  public void getSigmaStatesFromFactorStates(int[] factorStates, int decNum, int[] sigmaStates) {
    SuperStructureDecorator factor = getFactorDecorators()[decNum];
    if (m_FactorSigmaMaps[decNum] == null) {
      int[] map = new int[numSigmaSites()];
      for (int sigmaIndex = 0; sigmaIndex < map.length; sigmaIndex++) {
        Structure.Site factorSite = factor.m_SuperStructure.getSite(getSigmaSite(sigmaIndex).getCoords());
        map[sigmaIndex] = factor.m_SigmaIndexBySite[factorSite.getIndex()];
      }
      m_FactorSigmaMaps[decNum] = map;
    }
    for (int sigmaIndex = 0; sigmaIndex < sigmaStates.length; sigmaIndex++) {
      sigmaStates[sigmaIndex] = factorStates[m_FactorSigmaMaps[decNum][sigmaIndex]];
    }
  }

  /**
   * @return filters rejecting the decorations that repeat in a smaller cell (a translation of the
   *     template lattice that is not one of the supercell maps them onto themselves); the factor
   *     decorators find those
   */
  public ArrayIndexer.Filter[] getUnseenStatesFilters() {
    if (m_UnseenStatesFilters == null) {
      int[][] translations = getTranslationPermutations();
      int[][] nonZero = Arrays.copyOfRange(translations, 1, translations.length);
      m_UnseenStatesFilters = new ArrayIndexer.Filter[] {new PeriodicStatesFilter(nonZero)};
    }
    return m_UnseenStatesFilters.clone();
  }

  /**
   * @return filters keeping, of each set of decorations related by a symmetry operation of the
   *     template that maps the supercell onto itself (with the template lattice translations), only
   *     the first in search order
   */
  public ArrayIndexer.Filter[] getIrreducibleStatesFilters() {
    if (m_IrreducibleStatesFilters == null) {
      m_IrreducibleStatesFilters = new ArrayIndexer.Filter[] {new FirstInOrbitFilter(getSymmetryPermutations())};
    }
    return m_IrreducibleStatesFilters.clone();
  }

  /**
   * @return for each template cell of the supercell (cell 0 first, the identity), the map of
   *     sigma sites under the translation to that cell
   */
  private int[][] getTranslationPermutations() {
    SuperLattice superLattice = m_SuperStructure.getSuperSiteLattice();
    int numParentSites = m_PrimTemplate.getBaseStructure().numDefiningSites();
    int[][] returnArray = new int[numPrimCells()][numSigmaSites()];
    for (int cellNum = 0; cellNum < returnArray.length; cellNum++) {
      int[] translation = superLattice.getPrimCellOrigin(cellNum);
      for (int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++) {
        int siteNum = m_SigmaSiteIndices[sigmaIndex];
        int[] origin = superLattice.getPrimCellOrigin(siteNum / numParentSites);
        for (int i = 0; i < origin.length; i++) {
          origin[i] += translation[i];
        }
        int newSiteNum = superLattice.getPrimCellNumber(origin) * numParentSites + siteNum % numParentSites;
        returnArray[cellNum][sigmaIndex] = m_SigmaIndexBySite[newSiteNum];
      }
    }
    return returnArray;
  }

  /**
   * @return the maps of sigma sites under every operation of the template's space group that maps
   *     the supercell lattice onto itself, combined with every translation; the identity left out
   */
  private int[][] getSymmetryPermutations() {
    SpaceGroup spaceGroup = m_PrimTemplate.getSpaceGroup();
    BravaisLattice superLattice = m_SuperStructure.getDefiningLattice();
    Vector[] superVectors = superLattice.getCellVectors();
    int[] periodicIndices = superLattice.getPeriodicIndices();
    Coordinates origin = superLattice.getOrigin();
    double precision = CartesianBasis.getPrecision();
    int[][] translations = getTranslationPermutations();
    ArrayList<int[]> permutations = new ArrayList<int[]>();
    for (int opNum = 0; opNum < spaceGroup.numOperations(); opNum++) {
      SymmetryOperation operation = spaceGroup.getOperation(opNum);
      boolean keepsLattice = true;
      for (int vecNum : periodicIndices) {
        Vector image = new Vector(operation.rotate(superVectors[vecNum].getCartesianDirection()));
        keepsLattice &= superLattice.areTranslationallyEquivalent(origin, origin.translateBy(image), precision);
      }
      int[] opMap = keepsLattice ? new int[numSigmaSites()] : null;
      for (int sigmaIndex = 0; opMap != null && sigmaIndex < opMap.length; sigmaIndex++) {
        Structure.Site image = m_SuperStructure.getSite(operation.operate(getSigmaSite(sigmaIndex).getCoords()));
        opMap[sigmaIndex] = (image == null) ? -1 : m_SigmaIndexBySite[image.getIndex()];
        if (opMap[sigmaIndex] < 0) {
          opMap = null;
        }
      }
      if (opMap == null) {
        continue;
      }
      for (int[] translation : translations) {
        int[] permutation = new int[opMap.length];
        boolean isIdentity = true;
        for (int sigmaIndex = 0; sigmaIndex < permutation.length; sigmaIndex++) {
          permutation[sigmaIndex] = translation[opMap[sigmaIndex]];
          isIdentity &= (permutation[sigmaIndex] == sigmaIndex);
        }
        if (!isIdentity) {
          permutations.add(permutation);
        }
      }
    }
    return permutations.toArray(new int[0][]);
  }

  /**
   * @return whether every row of superToDirect is an integer combination of the rows of lattice,
   *     a matrix in Hermite normal form (lower triangular)
   */
  private static boolean isSubLattice(int[][] superToDirect, int[][] lattice) {
    int n = lattice.length;
    for (int[] row : superToDirect) {
      long[] remainder = new long[n];
      for (int j = 0; j < n; j++) {
        remainder[j] = row[j];
      }
      for (int j = n - 1; j >= 0; j--) {
        if (remainder[j] % lattice[j][j] != 0) {
          return false;
        }
        long coefficient = remainder[j] / lattice[j][j];
        for (int k = 0; k <= j; k++) {
          remainder[k] -= coefficient * lattice[j][k];
        }
      }
    }
    return true;
  }

  /**
   * Rejects (branch index 0) states that some translation maps onto themselves.
   */
  private static class PeriodicStatesFilter implements ArrayIndexer.Filter {

    private final int[][] m_Translations;

    private PeriodicStatesFilter(int[][] translations) {
      m_Translations = translations;
    }

    public int getBranchIndex(int[] states) {
      for (int[] translation : m_Translations) {
        boolean invariant = true;
        for (int sigmaIndex = 0; invariant && sigmaIndex < states.length; sigmaIndex++) {
          invariant = (states[translation[sigmaIndex]] == states[sigmaIndex]);
        }
        if (invariant) {
          return 0;
        }
      }
      return -1;
    }
  }

  /**
   * Rejects (branch index 0) states of which a symmetric image comes earlier in search order, the
   * last sigma site being the most significant. The permutations form a group, so reading
   * states[p[i]] covers the image under each inverse.
   */
  private static class FirstInOrbitFilter implements ArrayIndexer.Filter {

    private final int[][] m_Permutations;

    private FirstInOrbitFilter(int[][] permutations) {
      m_Permutations = permutations;
    }

    public int getBranchIndex(int[] states) {
      for (int[] permutation : m_Permutations) {
        for (int sigmaIndex = states.length - 1; sigmaIndex >= 0; sigmaIndex--) {
          int imageState = states[permutation[sigmaIndex]];
          if (imageState != states[sigmaIndex]) {
            if (imageState < states[sigmaIndex]) {
              return 0;
            }
            break;
          }
        }
      }
      return -1;
    }
  }
}
