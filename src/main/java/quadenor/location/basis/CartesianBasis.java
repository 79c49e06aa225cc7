package quadenor.location.basis;

/**
 * The 3-D Cartesian basis (Å), a singleton. It also holds the global tolerances used to decide
 * whether two points coincide or two directions agree.
 */
public class CartesianBasis extends AbstractLinearBasis {

  private static final CartesianBasis INSTANCE = new CartesianBasis();

  private static double m_Precision = 1E-3;
  private static double m_AngleToleranceDegrees = 1.0;

  private CartesianBasis() {
    super(new double[3], new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
  }

  /**
   * @return the Cartesian basis
   */
  public static CartesianBasis getInstance() {
    return INSTANCE;
  }

  /**
   * @return the global distance tolerance in Å (default 0.001)
   */
  public static double getPrecision() {
    return m_Precision;
  }

  /**
   * @param precision the new global distance tolerance in Å
   */
  public static void setPrecision(double precision) {
    m_Precision = precision;
  }

  /**
   * @return the global angle tolerance in degrees (default 1)
   */
  public static double getAngleToleranceDegrees() {
    return m_AngleToleranceDegrees;
  }

  /**
   * @param degrees the new global angle tolerance in degrees
   */
  public static void setAngleToleranceDegrees(double degrees) {
    m_AngleToleranceDegrees = degrees;
  }

  @Override
  public double[] transformToCartesian(double[] coords) {
    return coords.clone();
  }

  @Override
  public double[] transformFromCartesian(double[] cartesian) {
    return cartesian.clone();
  }

  @Override
  public double[] directionToCartesian(double[] direction) {
    return direction.clone();
  }

  @Override
  public double[] directionFromCartesian(double[] cartesianDirection) {
    return cartesianDirection.clone();
  }
}
