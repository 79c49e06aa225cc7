package quadenor.engine.minimizer;

import quadenor.engine.IContinuousFunctionState;

/**
 * Line minimizer that brackets a minimum with steps growing by the golden ratio (never beyond the
 * maximum allowed step) and then narrows the bracket with Brent's method (parabolic steps with a
 * golden-section fallback) until it is narrower than the minimum allowed step. Only values are
 * used, not gradients.
 */
public class BrentLinearMinimizer implements ILinearMinimizer {

  private static final double GOLD = 1.618033988749895;
  private static final double CGOLD = 0.3819660112501051;

  private double m_InitialStep = 0.1;
  private double m_MinAllowedStep = 1E-10;
  private double m_MaxAllowedStep = Double.POSITIVE_INFINITY;

  private IContinuousFunctionState m_Start;
  private double[] m_Origin;
  private double[] m_Direction;
  private IContinuousFunctionState m_MinState;
  private double m_MinPosition;

  public void setInitialStep(double step) { m_InitialStep = step; }

  public void setMinAllowedStep(double step) { m_MinAllowedStep = step; }

  public void setMaxAllowedStep(double step) { m_MaxAllowedStep = step; }

  /**
   * Returns the distance between the start and the minimum state of the last search.
   *
   * @return double step length
   */
  public double getLastStepLength() { return m_MinPosition; }

  public IContinuousFunctionState getMinimumState() { return m_MinState; }

  public IContinuousFunctionState minimize(IContinuousFunctionState start) {
    double[] direction = start.getUnboundedGradient(null);
    for (int i = 0; i < direction.length; i++) { direction[i] = -direction[i]; }
    return minimize(start, direction);
  }

  public IContinuousFunctionState minimize(IContinuousFunctionState start, double[] direction) {
    m_Start = start;
    m_MinState = start;
    m_MinPosition = 0;
    m_Origin = start.getUnboundedParameters(null);
    double norm = 0;
    for (int i = 0; i < direction.length; i++) { norm += direction[i] * direction[i]; }
    norm = Math.sqrt(norm);
    if (norm == 0 || Double.isNaN(norm) || !(m_MaxAllowedStep > 0)) { return start; }
    m_Direction = new double[direction.length];
    for (int i = 0; i < direction.length; i++) { m_Direction[i] = direction[i] / norm; }

    double tol = Math.max(m_MinAllowedStep, 1E-12) / 2;
    double f0 = start.getValue();

    // Bracket: a < b < c with f(b) below f(a) and not above f(c)
    double a = 0, fa = f0;
    double b = Math.min(Math.max(m_InitialStep, tol), m_MaxAllowedStep);
    double fb = valueAt(b);
    double c, fc;
    if (fb < fa) {
      while (true) {
        if (b >= m_MaxAllowedStep) { return m_MinState; }
        c = Math.min(b + GOLD * (b - a), m_MaxAllowedStep);
        fc = valueAt(c);
        if (!(fc < fb)) { break; }
        a = b; fa = fb;
        b = c; fb = fc;
      }
    } else {
      c = b; fc = fb;
      while (true) {
        b = c * CGOLD;
        if (b < tol) { return m_MinState; }
        fb = valueAt(b);
        if (fb < fa) { break; }
        c = b; fc = fb;
      }
    }

    // Brent's method on [a, c]
    double x = b, w = b, v = b;
    double fx = fb, fw = fb, fv = fb;
    double d = 0, e = 0;
    while (true) {
      double xm = 0.5 * (a + c);
      double tol2 = 2 * tol;
      if (Math.abs(x - xm) <= tol2 - 0.5 * (c - a)) { break; }
      boolean golden = true;
      if (Math.abs(e) > tol) {
        double r = (x - w) * (fx - fv);
        double q = (x - v) * (fx - fw);
        double p = (x - v) * q - (x - w) * r;
        q = 2 * (q - r);
        if (q > 0) { p = -p; }
        q = Math.abs(q);
        double eTemp = e;
        e = d;
        if (Math.abs(p) < Math.abs(0.5 * q * eTemp) && p > q * (a - x) && p < q * (c - x)) {
          d = p / q;
          double u = x + d;
          if (u - a < tol2 || c - u < tol2) { d = (xm >= x) ? tol : -tol; }
          golden = false;
        }
      }
      if (golden) {
        e = (x >= xm) ? a - x : c - x;
        d = CGOLD * e;
      }
      double u = (Math.abs(d) >= tol) ? x + d : x + ((d >= 0) ? tol : -tol);
      double fu = valueAt(u);
      if (fu <= fx) {
        if (u >= x) { a = x; } else { c = x; }
        v = w; fv = fw;
        w = x; fw = fx;
        x = u; fx = fu;
      } else {
        if (u < x) { a = u; } else { c = u; }
        if (fu <= fw || w == x) {
          v = w; fv = fw;
          w = u; fw = fu;
        } else if (fu <= fv || v == x || v == w) {
          v = u; fv = fu;
        }
      }
    }
    return m_MinState;
  }

  /**
   * Evaluates the function at the given distance along the line, keeping the lowest state seen.
   */
  private double valueAt(double position) {
    double[] params = new double[m_Origin.length];
    for (int i = 0; i < params.length; i++) { params[i] = m_Origin[i] + position * m_Direction[i]; }
    IContinuousFunctionState state = m_Start.setUnboundedParameters(params);
    double value = state.getValue();
    // NaN counts as higher than anything
    if (Double.isNaN(value)) { return Double.POSITIVE_INFINITY; }
    if (value < m_MinState.getValue()) {
      m_MinState = state;
      m_MinPosition = position;
    }
    return value;
  }
}
