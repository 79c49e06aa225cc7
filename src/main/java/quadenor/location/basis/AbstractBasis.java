package quadenor.location.basis;

import quadenor.location.Coordinates;

/**
 * A coordinate system: converts coordinate arrays in this basis to and from Cartesian (Å).
 */
public abstract class AbstractBasis {

  /**
   * @return the number of coordinates a point has in this basis
   */
  public abstract int numDimensions();

  /**
   * @param coords coordinates of a point in this basis
   * @return a new array with the Cartesian coordinates (Å) of the point
   */
  public abstract double[] transformToCartesian(double[] coords);

  /**
   * @param cartesian Cartesian coordinates (Å) of a point
   * @return a new array with the coordinates of the point in this basis
   */
  public abstract double[] transformFromCartesian(double[] cartesian);

  /**
   * Points are stored in Cartesian form whatever their basis, so they need no conversion.
   *
   * @param coords points
   * @return the same points, expressed in this basis, in a new array
   */
  public Coordinates[] getCoordinatesFrom(Coordinates[] coords) {
    return coords.clone();
  }
}
