package quadenor.location.basis;

/**
 * Cartesian axes scaled by one factor: Cartesian (Å) = scale * coordinate. For example a scale
 * of 0.529177249 reads coordinates in Bohr.
 */
public class CartesianScaleBasis extends AbstractLinearBasis {

  /**
   * @param scale the length in Å of one unit of this basis
   */
  public CartesianScaleBasis(double scale) {
    super(new double[3], new double[][] {{scale, 0, 0}, {0, scale, 0}, {0, 0, scale}});
  }
}
