package quadenor.structure;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;

/**
 * The data that defines a structure: a description, cell vectors with their periodicity, and the
 * defining sites (coordinates and species). Structures, builders and structure files share it.
 */
public interface IStructureData {

  /**
   * @return a short human-readable description of the structure
   */
  public String getDescription();

  /**
   * @return the cell vectors, in Cartesian terms through the Vector objects
   */
  public Vector[] getCellVectors();

  /**
   * @return for each cell vector, whether the structure repeats along it
   */
  public boolean[] getVectorPeriodicity();

  /**
   * @return the number of defining sites
   */
  public int numDefiningSites();

  /**
   * @param index the defining site index
   * @return the coordinates of that site, as given (not wrapped into the cell)
   */
  public Coordinates getSiteCoords(int index);

  /**
   * @param index the defining site index
   * @return the species occupying that site
   */
  public Species getSiteSpecies(int index);
}
