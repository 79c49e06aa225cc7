package quadenor.structure;

import java.util.ArrayList;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.location.symmetry.operations.SpaceGroup;

/**
 * An immutable structure: cell vectors with their periodicity, a description, and the defining
 * sites. Coordinates are kept exactly as given (never wrapped into the cell). Geometry queries
 * see the periodic images of the sites along the periodic cell vectors.
 */
public class Structure implements IStructureData {

  protected String m_Description;
  protected Vector[] m_CellVectors;
  protected boolean[] m_IsVectorPeriodic;
  protected Site[] m_DefiningSites;

  private BravaisLattice m_DefiningLattice;
  private AbstractBasis m_DirectBasis;
  private SpaceGroup m_DefiningSpaceGroup;
  private Species[] m_SpaceGroupSpecies;

  /**
   * Copies the given structure data.
   *
   * @param data any structure, builder or structure file
   */
  public Structure(IStructureData data) {
    this(data.getDescription(), data.getCellVectors(), data.getVectorPeriodicity(),
        getAllCoords(data), getAllSpecies(data));
  }

  /**
   * @param description the description
   * @param cellVectors the cell vectors
   * @param isVectorPeriodic for each cell vector, whether the structure repeats along it
   * @param siteCoords the coordinates of the defining sites
   * @param siteSpecies the species of the defining sites, parallel to siteCoords
   */
  protected Structure(String description, Vector[] cellVectors, boolean[] isVectorPeriodic,
      Coordinates[] siteCoords, Species[] siteSpecies) {
    m_Description = description;
    m_CellVectors = cellVectors.clone();
    m_IsVectorPeriodic = isVectorPeriodic.clone();
    m_DefiningSites = new Site[siteCoords.length];
    for (int siteNum = 0; siteNum < siteCoords.length; siteNum++) {
      m_DefiningSites[siteNum] = new Site(siteNum, siteCoords[siteNum], siteSpecies[siteNum]);
    }
    m_DefiningLattice = new BravaisLattice(m_CellVectors, m_IsVectorPeriodic);
  }

  private static Coordinates[] getAllCoords(IStructureData data) {
    Coordinates[] returnArray = new Coordinates[data.numDefiningSites()];
    for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
      returnArray[siteNum] = data.getSiteCoords(siteNum);
    }
    return returnArray;
  }

  private static Species[] getAllSpecies(IStructureData data) {
    Species[] returnArray = new Species[data.numDefiningSites()];
    for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
      returnArray[siteNum] = data.getSiteSpecies(siteNum);
    }
    return returnArray;
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public Vector[] getCellVectors() {
    return m_CellVectors.clone();
  }

  @Override
  public boolean[] getVectorPeriodicity() {
    return m_IsVectorPeriodic.clone();
  }

  @Override
  public int numDefiningSites() {
    return m_DefiningSites.length;
  }

  @Override
  public Coordinates getSiteCoords(int index) {
    return m_DefiningSites[index].getCoords();
  }

  @Override
  public Species getSiteSpecies(int index) {
    return m_DefiningSites[index].getSpecies();
  }

  /**
   * @param index a defining site index
   * @return the defining site with that index
   */
  public Site getDefiningSite(int index) {
    return m_DefiningSites[index];
  }

  /**
   * @return the number of periodic cell vectors
   */
  public int numPeriodicDimensions() {
    return m_DefiningLattice.numPeriodicVectors();
  }

  /**
   * @return the lattice of the cell vectors, with its origin at the Cartesian origin
   */
  public BravaisLattice getDefiningLattice() {
    return m_DefiningLattice;
  }

  /**
   * @return the lattice of the repeated cells: here the defining lattice (a supercell returns its
   *   super lattice)
   */
  public BravaisLattice getSuperSiteLattice() {
    return m_DefiningLattice;
  }

  /**
   * @return the lattice of all translations that map the structure, with its species, onto itself
   *   (finer than the defining lattice when the cell is not primitive)
   */
  public BravaisLattice getDecoratedLattice() {
    return getDefiningSpaceGroup().getPrimitiveSpaceGroup().getLattice();
  }

  /**
   * @return the space group of the site positions, whatever their species, taken modulo the
   *   defining lattice
   */
  public SpaceGroup getSiteSpaceGroup() {
    Coordinates[] coords = new Coordinates[m_DefiningSites.length];
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      coords[siteNum] = m_DefiningSites[siteNum].getCoords();
    }
    return SpaceGroup.findSpaceGroup(m_DefiningLattice, coords, new Object[coords.length]);
  }

  /**
   * @return the basis of the cell vectors: coordinates in it are fractional (direct)
   */
  public AbstractBasis getDirectBasis() {
    if (m_DirectBasis == null) {
      m_DirectBasis = new LinearBasis(m_CellVectors);
    }
    return m_DirectBasis;
  }

  /**
   * @return the distinct species of the defining sites, in order of first appearance
   */
  public Species[] getDistinctSpecies() {
    ArrayList<Species> distinct = new ArrayList<Species>();
    for (Site site : m_DefiningSites) {
      if (!distinct.contains(site.getSpecies())) {distinct.add(site.getSpecies());}
    }
    return distinct.toArray(new Species[0]);
  }

  /**
   * @return the unweighted mean of the Cartesian coordinates of the defining sites
   */
  public Coordinates getDefiningAverageCoordinates() {
    double[] sum = new double[3];
    for (Site site : m_DefiningSites) {
      double[] cart = site.getCoords().getCartesianArray();
      for (int k = 0; k < sum.length; k++) {sum[k] += cart[k] / m_DefiningSites.length;}
    }
    return new Coordinates(sum, CartesianBasis.getInstance());
  }

  /**
   * @return the mean of the Cartesian coordinates of the defining sites, weighted by atomic
   *   weight (sites without an element, such as vacancies, weigh nothing)
   */
  public Coordinates getDefiningCenterOfMass() {
    double[] sum = new double[3];
    double totalMass = 0;
    for (Site site : m_DefiningSites) {
      Element element = site.getSpecies().getElement();
      if (element == null) {continue;}
      double mass = element.getAtomicWeight();
      double[] cart = site.getCoords().getCartesianArray();
      for (int k = 0; k < sum.length; k++) {sum[k] += mass * cart[k];}
      totalMass += mass;
    }
    for (int k = 0; k < sum.length; k++) {sum[k] /= totalMass;}
    return new Coordinates(sum, CartesianBasis.getInstance());
  }

  /**
   * @param coords the centre of the search
   * @param cutoff the Cartesian search radius
   * @param includeAtCoords whether a site lying at coords (within the Cartesian precision) is
   *   returned
   * @return every site or periodic image within cutoff of coords. Images carry the index of
   *   their defining site.
   */
  public Site[] getNearbySites(Coordinates coords, double cutoff, boolean includeAtCoords) {
    ArrayList<Site> returnList = new ArrayList<Site>();
    double precision = CartesianBasis.getPrecision();
    for (Site site : m_DefiningSites) {
      for (double[] translation : m_DefiningLattice.getImageTranslations(coords, site.getCoords(), cutoff)) {
        Site image = getImage(site, translation);
        if (!includeAtCoords && image.getCoords().distanceFrom(coords) < precision) {continue;}
        returnList.add(image);
      }
    }
    return returnList.toArray(new Site[0]);
  }

  /**
   * @param site a defining site or image of this structure
   * @return the sites and images closest to the given site (all those within the Cartesian
   *   precision of the smallest distance), not counting anything that lies on the site itself.
   *   Empty if there is nothing else.
   */
  public Site[] getNearestNeighbors(Site site) {
    Coordinates coords = site.getCoords();
    double precision = CartesianBasis.getPrecision();

    // Past this radius every defining site and at least one image along each periodic vector
    // has been seen.
    double maxRadius = 1;
    for (Site definingSite : m_DefiningSites) {
      maxRadius += definingSite.getCoords().distanceFrom(coords);
    }
    for (int vecNum : m_DefiningLattice.getPeriodicIndices()) {
      maxRadius += m_CellVectors[vecNum].length();
    }

    for (double radius = 1; radius < 2 * maxRadius; radius *= 2) {
      Site[] nearbySites = getNearbySites(coords, radius, false);
      if (nearbySites.length == 0) {continue;}
      double minDistance = Double.POSITIVE_INFINITY;
      for (Site nearbySite : nearbySites) {
        minDistance = Math.min(minDistance, nearbySite.getCoords().distanceFrom(coords));
      }
      ArrayList<Site> returnList = new ArrayList<Site>();
      for (Site nearbySite : nearbySites) {
        if (nearbySite.getCoords().distanceFrom(coords) <= minDistance + precision) {
          returnList.add(nearbySite);
        }
      }
      return returnList.toArray(new Site[0]);
    }
    return new Site[0];
  }

  /**
   * @param coords any point
   * @param definingIndex a defining site index
   * @return the periodic image of that defining site closest to coords
   */
  public Site getNearbySite(Coordinates coords, int definingIndex) {
    Site site = m_DefiningSites[definingIndex];
    return getImage(site, m_DefiningLattice.getNearestTranslation(coords, site.getCoords()));
  }

  /**
   * @param coords any point
   * @return the defining site with an image closest to coords
   */
  public Site getNearbyDefiningSite(Coordinates coords) {
    Site returnSite = null;
    double minDistance = Double.POSITIVE_INFINITY;
    for (Site site : m_DefiningSites) {
      double distance = m_DefiningLattice.getNearestImageDistance(coords, site.getCoords());
      if (distance < minDistance) {
        minDistance = distance;
        returnSite = site;
      }
    }
    return returnSite;
  }

  /**
   * @param coords any point
   * @return the site or periodic image lying at coords (within the Cartesian precision), or null
   *   if there is none
   */
  public Site getSite(Coordinates coords) {
    double precision = CartesianBasis.getPrecision();
    for (Site site : m_DefiningSites) {
      Site image = getImage(site, m_DefiningLattice.getNearestTranslation(coords, site.getCoords()));
      if (image.getCoords().distanceFrom(coords) < precision) {return image;}
    }
    return null;
  }

  /**
   * @param coords points
   * @return for each point the site or periodic image lying there (see getSite), or null
   */
  public Site[] getSites(Coordinates[] coords) {
    Site[] returnArray = new Site[coords.length];
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      returnArray[siteNum] = getSite(coords[siteNum]);
    }
    return returnArray;
  }

  /**
   * @param element an element
   * @return a copy of this structure without the sites of that element
   */
  public Structure removeElement(Element element) {
    ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
    ArrayList<Species> species = new ArrayList<Species>();
    for (Site site : m_DefiningSites) {
      if (site.getSpecies().getElement() == element) {continue;}
      coords.add(site.getCoords());
      species.add(site.getSpecies());
    }
    return new Structure(m_Description, m_CellVectors, m_IsVectorPeriodic,
        coords.toArray(new Coordinates[0]), species.toArray(new Species[0]));
  }

  /**
   * @return the space group of this structure, with sites mapping only onto sites of the same
   *   species, found within the Cartesian precision and taken modulo the defining lattice. It is
   *   found again when a site's species has changed.
   */
  public SpaceGroup getDefiningSpaceGroup() {
    Species[] species = new Species[m_DefiningSites.length];
    Coordinates[] coords = new Coordinates[m_DefiningSites.length];
    for (int siteNum = 0; siteNum < species.length; siteNum++) {
      species[siteNum] = m_DefiningSites[siteNum].getSpecies();
      coords[siteNum] = m_DefiningSites[siteNum].getCoords();
    }
    if (m_DefiningSpaceGroup == null || !java.util.Arrays.equals(species, m_SpaceGroupSpecies)) {
      m_DefiningSpaceGroup = SpaceGroup.findSpaceGroup(m_DefiningLattice, coords, species);
      m_SpaceGroupSpecies = species;
    }
    return m_DefiningSpaceGroup;
  }

  /**
   * @return the defining sites grouped into orbits of the defining space group, in order of first
   *   appearance
   */
  public Site[][] groupEquivalentSites() {
    Coordinates[] coords = new Coordinates[m_DefiningSites.length];
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      coords[siteNum] = m_DefiningSites[siteNum].getCoords();
    }
    int[][] orbits = getDefiningSpaceGroup().getSiteOrbits(coords, CartesianBasis.getPrecision());
    Site[][] returnArray = new Site[orbits.length][];
    for (int orbitNum = 0; orbitNum < orbits.length; orbitNum++) {
      returnArray[orbitNum] = new Site[orbits[orbitNum].length];
      for (int memberNum = 0; memberNum < orbits[orbitNum].length; memberNum++) {
        returnArray[orbitNum][memberNum] = m_DefiningSites[orbits[orbitNum][memberNum]];
      }
    }
    return returnArray;
  }

  private static Site getImage(Site site, double[] translation) {
    if (BravaisLattice.isZero(translation)) {return site;}
    return site.getImage(BravaisLattice.translate(site.getCoords(), translation));
  }

  /**
   * A site of a structure: a defining site, or a periodic image of one, which keeps the index of
   * its defining site.
   */
  public static class Site {

    protected int m_Index;
    protected Coordinates m_Coords;
    protected Species m_Species;

    /**
     * @param index the defining site index
     * @param coords the position of this site
     * @param species the occupying species
     */
    protected Site(int index, Coordinates coords, Species species) {
      m_Index = index;
      m_Coords = coords;
      m_Species = species;
    }

    /**
     * @return the position of this site
     */
    public Coordinates getCoords() {
      return m_Coords;
    }

    /**
     * @return the index of the defining site (also for periodic images)
     */
    public int getIndex() {
      return m_Index;
    }

    /**
     * @return the occupying species
     */
    public Species getSpecies() {
      return m_Species;
    }

    /**
     * @param site another site
     * @return the Cartesian distance between the two positions
     */
    public double distanceFrom(Site site) {
      return m_Coords.distanceFrom(site.getCoords());
    }

    /**
     * @param coords the position of the image
     * @return an image of this site at the given position. Subclasses return their own type.
     */
    protected Site getImage(Coordinates coords) {
      return new Site(m_Index, coords, getSpecies());
    }
  }
}
