package quadenor.structure;

import java.util.ArrayList;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;

/**
 * A mutable structure, for putting structures together before making a Structure of them. Sites
 * may be added before the cell vectors are set; new sites always go at the end.
 */
public class StructureBuilder implements IStructureData {

  private String m_Description = "Unknown Structure";
  private Vector[] m_CellVectors = new Vector[0];
  private boolean[] m_IsVectorPeriodic = new boolean[0];
  private ArrayList<Coordinates> m_SiteCoords = new ArrayList<Coordinates>();
  private ArrayList<Species> m_SiteSpecies = new ArrayList<Species>();

  /**
   * An empty builder: no cell vectors, no sites.
   */
  public StructureBuilder() {
  }

  /**
   * An independent copy of the given structure data.
   *
   * @param data any structure, builder or structure file
   */
  public StructureBuilder(IStructureData data) {
    m_Description = data.getDescription();
    m_CellVectors = data.getCellVectors().clone();
    m_IsVectorPeriodic = data.getVectorPeriodicity().clone();
    for (int siteNum = 0; siteNum < data.numDefiningSites(); siteNum++) {
      addSite(data.getSiteCoords(siteNum), data.getSiteSpecies(siteNum));
    }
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
    return m_SiteCoords.size();
  }

  @Override
  public Coordinates getSiteCoords(int index) {
    return m_SiteCoords.get(index);
  }

  @Override
  public Species getSiteSpecies(int index) {
    return m_SiteSpecies.get(index);
  }

  /**
   * Appends a site.
   *
   * @param coords its coordinates
   * @param species its species
   */
  public void addSite(Coordinates coords, Species species) {
    m_SiteCoords.add(coords);
    m_SiteSpecies.add(species);
  }

  /**
   * Appends sites in the given order.
   *
   * @param coords their coordinates
   * @param species their species, parallel to coords
   */
  public void addSites(Coordinates[] coords, Species[] species) {
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      addSite(coords[siteNum], species[siteNum]);
    }
  }

  /**
   * Removes every site; the cell stays.
   */
  public void removeAllSites() {
    m_SiteCoords.clear();
    m_SiteSpecies.clear();
  }

  /**
   * Sets the cell vectors without moving the sites. If the number of vectors changes, every
   * vector becomes periodic.
   *
   * @param cellVectors the new cell vectors
   */
  public void setCellVectors(Vector[] cellVectors) {
    if (cellVectors.length != m_IsVectorPeriodic.length) {
      m_IsVectorPeriodic = new boolean[cellVectors.length];
      java.util.Arrays.fill(m_IsVectorPeriodic, true);
    }
    m_CellVectors = cellVectors.clone();
  }

  /**
   * @param isVectorPeriodic for each cell vector, whether the structure repeats along it
   */
  public void setVectorPeriodicity(boolean[] isVectorPeriodic) {
    m_IsVectorPeriodic = isVectorPeriodic.clone();
  }

  /**
   * @param vecNum the index of a cell vector
   * @return whether the structure repeats along it
   */
  public boolean isVectorPeriodic(int vecNum) {
    return m_IsVectorPeriodic[vecNum];
  }

  /**
   * @param description the new description
   */
  public void setDescription(String description) {
    m_Description = description;
  }

  /**
   * @param index a site index
   * @param coords the new coordinates of that site
   */
  public void setSiteCoordinates(int index, Coordinates coords) {
    m_SiteCoords.set(index, coords);
  }

  /**
   * @param coords new coordinates for every site, in site order
   */
  public void setSiteCoordinates(Coordinates[] coords) {
    if (coords.length != m_SiteCoords.size()) {
      throw new IllegalArgumentException("Need " + m_SiteCoords.size() + " coordinates, got " + coords.length + ".");
    }
    for (int siteNum = 0; siteNum < coords.length; siteNum++) {
      m_SiteCoords.set(siteNum, coords[siteNum]);
    }
  }

  /**
   * @param index a site index
   * @param species the new species of that site
   */
  public void setSiteSpecies(int index, Species species) {
    m_SiteSpecies.set(index, species);
  }
}
