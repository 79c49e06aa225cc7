package quadenor.model.spline;

/**
 * Creates interpolative cubic splines with zero second derivative at the left and right endpoints
 * (natural boundary conditions). See Burden for a description of this algorithm.
 */
public class NaturalCubicSplineInterpolation extends AbstractCubicSplineFit {

  /**
   * Creates a new instance of NaturalCubicSplineInterpolation
   * @param knots locations of the knots where the interpolation should hit (at least two, ascending)
   * @param values values of the interpolation at the knots
   */
  public NaturalCubicSplineInterpolation(double[] knots, double[] values) {
    super(knots, values);
    calculateCoefficients();
  }

  /**
   * Fills one row of coefficients per segment, for powers 0 to 3 of (x - left knot).
   */
  protected void calculateCoefficients() {
    int n = m_Knots.length - 1;
    m_Coefficients = new double[n][4];
    double[] h = new double[n];
    for (int i = 0; i < n; i++) {
      h[i] = m_Knots[i + 1] - m_Knots[i];
    }
    // Tri-diagonal system for the quadratic coefficients c, with c[0] = c[n] = 0
    double[] c = new double[n + 1];
    double[] u = new double[n + 1];
    double[] z = new double[n + 1];
    for (int i = 1; i < n; i++) {
      double alpha = 3 * (ClampedCubicSplineInterpolation.safeDivide(m_Values[i + 1] - m_Values[i], h[i]) - ClampedCubicSplineInterpolation.safeDivide(m_Values[i] - m_Values[i - 1], h[i - 1]));
      double l = 2 * (m_Knots[i + 1] - m_Knots[i - 1]) - h[i - 1] * u[i - 1];
      u[i] = ClampedCubicSplineInterpolation.safeDivide(h[i], l);
      z[i] = ClampedCubicSplineInterpolation.safeDivide(alpha - h[i - 1] * z[i - 1], l);
    }
    for (int j = n - 1; j >= 0; j--) {
      c[j] = z[j] - u[j] * c[j + 1];
      m_Coefficients[j][0] = m_Values[j];
      m_Coefficients[j][1] = ClampedCubicSplineInterpolation.safeDivide(m_Values[j + 1] - m_Values[j], h[j]) - h[j] * (c[j + 1] + 2 * c[j]) / 3;
      m_Coefficients[j][2] = c[j];
      m_Coefficients[j][3] = ClampedCubicSplineInterpolation.safeDivide(c[j + 1] - c[j], 3 * h[j]);
    }
  }
}
