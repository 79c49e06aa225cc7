package quadenor.potential.functions;

import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;

/**
 * A scalar field over Cartesian space with analytic derivatives, and the symmetry of the field.
 */
public interface IScalarField {

  /**
   * Returns the value of the field at the given point.
   *
   * @param coords the point
   * @return double value
   */
  public double getValue(Coordinates coords);

  /**
   * Returns the Cartesian gradient of the field at the given point.
   *
   * @param coords the point
   * @return double[] one entry per Cartesian dimension
   */
  public double[] getGradient(Coordinates coords);

  /**
   * Returns the Cartesian Hessian of the field at the given point.
   *
   * @param coords the point
   * @return double[][] the matrix of second derivatives
   */
  public double[][] getHessian(Coordinates coords);

  /**
   * Clears and fills the given gradient and Hessian arrays at the given point, and returns the value there.
   *
   * @param coords the point
   * @param gradient array for the gradient, one entry per Cartesian dimension
   * @param hessian array for the Hessian
   * @return double value
   */
  public double addValueAndDerivatives(Coordinates coords, double[] gradient, double[][] hessian);

  /**
   * Returns the symmetry of the field; its lattice gives the periodicity.
   *
   * @return SpaceGroup the space group
   */
  public SpaceGroup getSpaceGroup();

  /**
   * A point of a field together with the value of the field there.
   */
  public static class Point {

    private final Coordinates m_Coordinates;
    private final double m_Value;

    /**
     * Creates a point.
     *
     * @param coords the position
     * @param value the value of the field at coords
     */
    public Point(Coordinates coords, double value) {
      m_Coordinates = coords;
      m_Value = value;
    }

    /**
     * Returns the position.
     *
     * @return Coordinates the position
     */
    public Coordinates getCoordinates() { return m_Coordinates; }

    /**
     * Returns the value of the field at the position.
     *
     * @return double value
     */
    public double getValue() { return m_Value; }
  }
}
