package quadenor.location.basis;

import quadenor.location.Coordinates;
import quadenor.location.Vector;

/**
 * A linear (affine) basis given by basis vectors and an origin, such as the fractional basis of
 * a lattice or the step vectors of a grid.
 */
public class LinearBasis extends AbstractLinearBasis {

  /**
   * A basis with its origin at the Cartesian origin.
   *
   * @param basisVectors the basis vectors (only their directions are used)
   */
  public LinearBasis(Vector[] basisVectors) {
    this(null, basisVectors);
  }

  /**
   * @param origin the origin of the basis, or null for the Cartesian origin
   * @param basisVectors the basis vectors (only their directions are used)
   */
  public LinearBasis(Coordinates origin, Vector[] basisVectors) {
    super(origin == null ? new double[basisVectors.length == 0 ? 3 : basisVectors[0].getCartesianDirection().length]
        : origin.getCartesianArray(), toMatrix(basisVectors));
  }

  private static double[][] toMatrix(Vector[] basisVectors) {
    double[][] result = new double[basisVectors.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = basisVectors[i].getCartesianDirection();
    }
    return result;
  }

  /**
   * @param gridPoint integer coordinates in this basis
   * @return a new array with the Cartesian coordinates: origin + sum_i n_i * v_i
   */
  public double[] transformToCartesian(int[] gridPoint) {
    double[] coords = new double[gridPoint.length];
    for (int i = 0; i < coords.length; i++) {
      coords[i] = gridPoint[i];
    }
    return transformToCartesian(coords);
  }
}
