package quadenor.location;

import java.util.Locale;

import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;

/**
 * An immutable point. It is given in any basis and stored in Cartesian coordinates (Å).
 */
public class Coordinates {

  private final double[] m_Cartesian;

  /**
   * @param coords the coordinates of the point in the given basis
   * @param basis the basis of coords
   */
  public Coordinates(double[] coords, AbstractBasis basis) {
    m_Cartesian = basis.transformToCartesian(coords);
  }

  /**
   * @param coords integer coordinates of the point in the given basis (such as a grid point)
   * @param basis the basis of coords
   */
  public Coordinates(int[] coords, AbstractBasis basis) {
    this(toDouble(coords), basis);
  }

  private static double[] toDouble(int[] coords) {
    double[] result = new double[coords.length];
    for (int i = 0; i < coords.length; i++) {
      result[i] = coords[i];
    }
    return result;
  }

  /**
   * @param dimNum the index of a Cartesian axis
   * @return the Cartesian coordinate (Å) along that axis
   */
  public double cartCoord(int dimNum) {
    return m_Cartesian[dimNum];
  }

  /**
   * Same as {@link #cartCoord(int)}.
   *
   * @param dimNum the index of a Cartesian axis
   * @return the Cartesian coordinate (Å) along that axis
   */
  public double cartesianCoord(int dimNum) {
    return m_Cartesian[dimNum];
  }

  /**
   * @return a new array with the Cartesian coordinates (Å)
   */
  public double[] getCartesianArray() {
    return m_Cartesian.clone();
  }

  /**
   * @return a new array with the stored coordinates, which are Cartesian (Å)
   */
  public double[] getArrayCopy() {
    return m_Cartesian.clone();
  }

  /**
   * @return this point in the Cartesian basis
   */
  public Coordinates getCartesianCoords() {
    return this;
  }

  /**
   * @param basis a basis
   * @return a new array with the coordinates of this point in that basis
   */
  public double[] getCoordArray(AbstractBasis basis) {
    return basis.transformFromCartesian(m_Cartesian);
  }

  /**
   * @param basis a basis
   * @return the same point; points are stored in Cartesian form, so any basis gives this object
   */
  public Coordinates getCoordinates(AbstractBasis basis) {
    return this;
  }

  /**
   * @param other another point
   * @return the Cartesian distance (Å) between the points, without periodic images
   */
  public double distanceFrom(Coordinates other) {
    double sum = 0;
    for (int i = 0; i < m_Cartesian.length; i++) {
      double delta = m_Cartesian[i] - other.m_Cartesian[i];
      sum += delta * delta;
    }
    return Math.sqrt(sum);
  }

  /**
   * @param other another point
   * @return whether the points are closer than {@link CartesianBasis#getPrecision()}
   */
  public boolean isCloseEnoughTo(Coordinates other) {
    return distanceFrom(other) < CartesianBasis.getPrecision();
  }

  /**
   * @param vector a displacement
   * @return a new point: this point plus the direction of the vector
   */
  public Coordinates translateBy(Vector vector) {
    double[] result = vector.getCartesianDirection();
    for (int i = 0; i < result.length; i++) {
      result[i] += m_Cartesian[i];
    }
    return new Coordinates(result, CartesianBasis.getInstance());
  }

  /**
   * @param delta a displacement, as a change of the coordinates in the given basis
   * @param basis the basis of delta
   * @return a new point whose coordinates in that basis are this point's plus delta
   */
  public Coordinates translateBy(double[] delta, AbstractBasis basis) {
    double[] coords = getCoordArray(basis);
    for (int i = 0; i < coords.length; i++) {
      coords[i] += delta[i];
    }
    return new Coordinates(coords, basis);
  }

  /**
   * @return the number of Cartesian coordinates
   */
  public int numCartesianCoords() {
    return m_Cartesian.length;
  }

  /**
   * @return the Cartesian coordinates rounded to 6 decimals and separated by spaces; equal
   *         strings mean points closer than about 1e-6 Å
   */
  public String toCartesianString() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < m_Cartesian.length; i++) {
      double value = Math.rint(m_Cartesian[i] * 1E6) / 1E6;
      builder.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.6f", value + 0.0));
    }
    return builder.toString();
  }

  /**
   * @return the Cartesian coordinates as text
   */
  @Override
  public String toString() {
    return "(" + toCartesianString().replace(" ", ", ") + ")";
  }
}
