package quadenor.structure.superstructure;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;

/**
 * A supercell of a parent structure. Site i is the image of parent site i % numParentSites in
 * parent cell i / numParentSites (cells in the order of SuperLattice.getPrimCellOrigin). The site
 * species start as the parent's and may be changed in place (see setSiteSpecies), so that
 * decorations can be written into the supercell.
 */
public class SuperStructure extends Structure {

  private final Structure m_ParentStructure;
  private final SuperLattice m_SuperLattice;

  /**
   * @param parent the parent structure
   * @param superToDirect rows are the super vectors in the parent's periodic direct coordinates:
   *        n x n with n the number of periodic dimensions of the parent (3 x 3 is also accepted)
   */
  public SuperStructure(Structure parent, int[][] superToDirect) {
    this(parent, new SuperLattice(parent.getDefiningLattice(), superToDirect));
  }

  private SuperStructure(Structure parent, SuperLattice superLattice) {
    super(parent.getDescription(), superLattice.getCellVectors(), parent.getVectorPeriodicity(),
        getSuperCoords(parent, superLattice), getSuperSpecies(parent, superLattice));
    m_ParentStructure = parent;
    m_SuperLattice = superLattice;
    int numParentSites = parent.numDefiningSites();
    for (int siteNum = 0; siteNum < m_DefiningSites.length; siteNum++) {
      Structure.Site site = m_DefiningSites[siteNum];
      m_DefiningSites[siteNum] = new Site(siteNum, site.getCoords(), site.getSpecies(),
          parent.getDefiningSite(siteNum % numParentSites), siteNum / numParentSites);
    }
  }

  private static Coordinates[] getSuperCoords(Structure parent, SuperLattice superLattice) {
    int numParentSites = parent.numDefiningSites();
    Vector[] parentVectors = parent.getCellVectors();
    Coordinates[] result = new Coordinates[numParentSites * superLattice.numPrimCells()];
    for (int cellNum = 0; cellNum < superLattice.numPrimCells(); cellNum++) {
      int[] origin = superLattice.getPrimCellOrigin(cellNum);
      for (int siteNum = 0; siteNum < numParentSites; siteNum++) {
        double[] cart = parent.getSiteCoords(siteNum).getCartesianArray();
        for (int vecNum = 0; vecNum < origin.length; vecNum++) {
          double[] vector = parentVectors[vecNum].getCartesianDirection();
          for (int k = 0; k < cart.length; k++) {
            cart[k] += origin[vecNum] * vector[k];
          }
        }
        result[cellNum * numParentSites + siteNum] = new Coordinates(cart, CartesianBasis.getInstance());
      }
    }
    return result;
  }

  private static Species[] getSuperSpecies(Structure parent, SuperLattice superLattice) {
    int numParentSites = parent.numDefiningSites();
    Species[] result = new Species[numParentSites * superLattice.numPrimCells()];
    for (int siteNum = 0; siteNum < result.length; siteNum++) {
      result[siteNum] = parent.getSiteSpecies(siteNum % numParentSites);
    }
    return result;
  }

  /**
   * @return the parent structure
   */
  public Structure getParentStructure() {
    return m_ParentStructure;
  }

  /**
   * @return the lattice of the supercell, with the parent lattice and the super-to-direct matrix
   */
  public SuperLattice getSuperSiteLattice() {
    return m_SuperLattice;
  }

  /**
   * @return the n x n matrix whose rows are the periodic super vectors in the parent's periodic
   *         direct coordinates
   */
  public int[][] getSuperToDirect() {
    return m_SuperLattice.getSuperToDirect();
  }

  /**
   * @return the number of parent cells in the supercell
   */
  public int numPrimCells() {
    return m_SuperLattice.numPrimCells();
  }

  /**
   * @param coords the position of a site or of any periodic image of one
   * @return the index of that defining site of the supercell
   */
  public int getSiteIndex(Coordinates coords) {
    return getSite(coords).getIndex();
  }

  /**
   * @param primCellOrigin the integer origin of any parent cell, in parent direct coordinates
   * @param primSiteIndex the index of a parent site
   * @return the index of the supercell site that is an image of that parent site in that cell
   */
  public int getSiteIndex(int[] primCellOrigin, int primSiteIndex) {
    return m_SuperLattice.getPrimCellNumber(primCellOrigin) * m_ParentStructure.numDefiningSites() + primSiteIndex;
  }

  /**
   * @return the position (from 0) of this supercell among all superlattices of its size, in the
   *         order of SuperLatticeGenerator
   */
  public int getLatticeIndex() {
    return SuperLatticeGenerator.getLatticeIndex(m_SuperLattice.getSuperToDirect());
  }

  /**
   * Changes the species on one site in place.
   *
   * @param siteIndex the defining site index
   * @param species the new species
   */
  public void setSiteSpecies(int siteIndex, Species species) {
    ((Site) m_DefiningSites[siteIndex]).setSpecies(species);
  }

  /**
   * @return a copy of this structure with the current species, whose periodic cell vectors are the
   *         most compact basis of the same superlattice, with every site moved into that cell
   */
  public Structure getCompactStructure() {
    BravaisLattice parentLattice = m_SuperLattice.getParentLattice();
    Vector[] parentVectors = parentLattice.getCellVectors();
    int[] periodicIndices = parentLattice.getPeriodicIndices();
    double[][] periodicRows = new double[periodicIndices.length][];
    for (int i = 0; i < periodicRows.length; i++) {
      periodicRows[i] = parentVectors[periodicIndices[i]].getCartesianDirection();
    }
    int[][] compact = SuperLatticeGenerator.getCompactSuperToDirect(getSuperToDirect(), periodicRows);
    SuperLattice compactLattice = new SuperLattice(parentLattice, compact);
    AbstractBasis directBasis = new LinearBasis(compactLattice.getCellVectors());
    boolean[] periodicity = getVectorPeriodicity();
    Coordinates[] coords = new Coordinates[numDefiningSites()];
    Species[] species = new Species[coords.length];
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      double[] direct = getSiteCoords(siteNum).getCoordArray(directBasis);
      for (int vecNum = 0; vecNum < direct.length; vecNum++) {
        if (periodicity[vecNum]) {
          // Values within rounding error of a cell face go to 0
          direct[vecNum] -= Math.floor(direct[vecNum] + 1E-9);
          direct[vecNum] = Math.max(direct[vecNum], 0);
        }
      }
      coords[siteNum] = new Coordinates(direct, directBasis);
      species[siteNum] = getSiteSpecies(siteNum);
    }
    return new CompactStructure(getDescription(), compactLattice.getCellVectors(), getVectorPeriodicity(), coords, species);
  }

  /** A plain structure built from arrays. */
  private static class CompactStructure extends Structure {
    private CompactStructure(String description, Vector[] cellVectors, boolean[] periodicity, Coordinates[] coords,
        Species[] species) {
      super(description, cellVectors, periodicity, coords, species);
    }
  }

  /**
   * A site of the supercell, which knows the parent site it is an image of.
   */
  public class Site extends Structure.Site {

    private final Structure.Site m_ParentSite;
    private final int m_PrimCellNumber;

    /**
     * @param index the defining site index in the supercell
     * @param coords the position
     * @param species the species
     * @param parentSite the defining site of the parent structure this site is an image of
     * @param primCellNumber the number of the parent cell holding this site
     */
    protected Site(int index, Coordinates coords, Species species, Structure.Site parentSite, int primCellNumber) {
      super(index, coords, species);
      m_ParentSite = parentSite;
      m_PrimCellNumber = primCellNumber;
    }

    /**
     * @return the defining site of the parent structure that this site is an image of
     */
    public Structure.Site getParentSite() {
      return m_ParentSite;
    }

    /**
     * @return the number of the parent cell (see SuperLattice.getPrimCellOrigin) holding this site
     */
    public int getPrimCellNumber() {
      return m_PrimCellNumber;
    }

    private void setSpecies(Species species) {
      m_Species = species;
    }

    @Override
    public Species getSpecies() {
      // Images share the species of their defining site, which may change
      return (this == m_DefiningSites[m_Index]) ? m_Species : m_DefiningSites[m_Index].getSpecies();
    }

    @Override
    protected Structure.Site getImage(Coordinates coords) {
      return new Site(m_Index, coords, getSpecies(), m_ParentSite, m_PrimCellNumber);
    }
  }
}
