package quadenor.location;

import quadenor.location.basis.AbstractLinearBasis;
import quadenor.location.basis.CartesianBasis;

/**
 * An immutable displacement with a tail point. The direction is stored in Cartesian
 * coordinates (Å).
 */
public class Vector {

  private final Coordinates m_Tail;
  private final double[] m_Direction;

  /**
   * A vector with its tail at the origin.
   *
   * @param cartesianDirection the Cartesian components (Å)
   */
  public Vector(double[] cartesianDirection) {
    this(null, cartesianDirection.clone());
  }

  /**
   * A vector with its tail at the origin.
   *
   * @param direction the components in the given basis
   * @param basis the basis of direction (its origin does not enter)
   */
  public Vector(double[] direction, AbstractLinearBasis basis) {
    this(null, basis.directionToCartesian(direction));
  }

  /**
   * @param tail the tail of the vector
   * @param head the head of the vector; the direction is head - tail
   */
  public Vector(Coordinates tail, Coordinates head) {
    this(tail, combine(head.getCartesianArray(), tail.getCartesianArray(), -1));
  }

  /**
   * @param tail the tail of the vector
   * @param direction the components in the given basis
   * @param basis the basis of direction (its origin does not enter)
   */
  public Vector(Coordinates tail, double[] direction, AbstractLinearBasis basis) {
    this(tail, basis.directionToCartesian(direction));
  }

  private Vector(Coordinates tail, double[] cartesianDirection) {
    m_Direction = cartesianDirection;
    m_Tail = tail != null ? tail
        : new Coordinates(new double[cartesianDirection.length], CartesianBasis.getInstance());
  }

  private static double[] combine(double[] a, double[] b, double factor) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] + factor * b[i];
    }
    return result;
  }

  /**
   * @return the zero vector in 3-D, with its tail at the origin
   */
  public static Vector getZero3DVector() {
    return new Vector(new double[3]);
  }

  /**
   * @param other another vector
   * @return a vector with this tail and the sum of the directions
   */
  public Vector add(Vector other) {
    return new Vector(m_Tail, combine(m_Direction, other.m_Direction, 1));
  }

  /**
   * @param other another vector
   * @return a vector with this tail and this direction minus the other direction
   */
  public Vector subtract(Vector other) {
    return new Vector(m_Tail, combine(m_Direction, other.m_Direction, -1));
  }

  /**
   * @param factor a scale factor
   * @return a vector with this tail and the direction multiplied by factor
   */
  public Vector multiply(double factor) {
    return new Vector(m_Tail, scaledDirection(factor));
  }

  /**
   * @param divisor a divisor
   * @return a vector with this tail and the direction divided by divisor
   */
  public Vector divide(double divisor) {
    return new Vector(m_Tail, scaledDirection(1.0 / divisor));
  }

  /**
   * @param length the new length (Å)
   * @return a vector with this tail and direction, and the given length
   */
  public Vector resize(double length) {
    return multiply(length / length());
  }

  /**
   * @return the opposite vector: its tail is this head and its head this tail
   */
  public Vector reverse() {
    return new Vector(getHead(), scaledDirection(-1));
  }

  /**
   * @return the Cartesian length (Å)
   */
  public double length() {
    return Math.sqrt(innerProductCartesian(this));
  }

  /**
   * @return a vector with this tail and direction, and length 1
   */
  public Vector unitVectorCartesian() {
    return resize(1);
  }

  /**
   * @param other another vector
   * @return the Cartesian dot product of the directions
   */
  public double innerProductCartesian(Vector other) {
    double sum = 0;
    for (int i = 0; i < m_Direction.length; i++) {
      sum += m_Direction[i] * other.m_Direction[i];
    }
    return sum;
  }

  /**
   * @param other another 3-D vector
   * @return a vector with this tail and the cross product of the directions (this x other)
   */
  public Vector crossProductCartesian(Vector other) {
    double[] a = m_Direction;
    double[] b = other.m_Direction;
    return new Vector(m_Tail, new double[] {a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]});
  }

  /**
   * @return a new array with the Cartesian components (Å)
   */
  public double[] getCartesianDirection() {
    return m_Direction.clone();
  }

  /**
   * @param basis a linear basis
   * @return a new array with the components of the direction in that basis
   */
  public double[] getDirectionArray(AbstractLinearBasis basis) {
    return basis.directionFromCartesian(m_Direction);
  }

  /**
   * @return the tail
   */
  public Coordinates getTail() {
    return m_Tail;
  }

  /**
   * @return the head: tail plus direction
   */
  public Coordinates getHead() {
    return m_Tail.translateBy(this);
  }

  /**
   * @return the point halfway between tail and head
   */
  public Coordinates getMidPoint() {
    return m_Tail.translateBy(multiply(0.5));
  }

  private double[] scaledDirection(double factor) {
    return combine(new double[m_Direction.length], m_Direction, factor);
  }
}
