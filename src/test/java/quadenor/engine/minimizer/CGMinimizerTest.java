/*
 * Drives CGMinimizer on two small IContinuousFunctionState implementations with known minima. One
 * is a 4-dimensional quadratic whose minimum solves A x = b; the other is the Rosenbrock function
 * from (-1.2, 1). Both states are immutable: setUnboundedParameters returns a new object, so
 * recorded steps can be compared by identity. A third test runs the line minimizer obtained from
 * the CG minimizer, to check that the step cap reaches it.
 */
package quadenor.engine.minimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.engine.IContinuousFunctionState;

public class CGMinimizerTest {

  /** f(x, y) = (1 - x)^2 + c (y - x^2)^2: a quadratic bowl for c = 0 along y, Rosenbrock for c = 100. */
  private static class Banana implements IContinuousFunctionState {
    final double[] m_X;
    final double m_C;
    Banana(double c, double... x) { m_C = c; m_X = x; }
    public int numParameters() { return 2; }
    /**
     * The argument is ignored, and a copy is returned so callers cannot alter the state's own
     * array.
     */
    public double[] getUnboundedParameters(double[] t) { return m_X.clone(); }
    public double[] getUnboundedGradient(double[] t) {
      double x = m_X[0], y = m_X[1];
      // The partial derivatives are d/dx = -2(1 - x) - 4 c x (y - x^2) and d/dy = 2 c (y - x^2).
      return new double[] {-2 * (1 - x) - 4 * m_C * x * (y - x * x), 2 * m_C * (y - x * x)};
    }
    public IContinuousFunctionState setUnboundedParameters(double[] p) { return new Banana(m_C, p.clone()); }
    public double getValue() { double x = m_X[0], y = m_X[1]; return (1 - x) * (1 - x) + m_C * (y - x * x) * (y - x * x); }
  }

  /** Anisotropic quadratic 0.5 x^T A x - b^T x in 4 dimensions. */
  private static class Quadratic implements IContinuousFunctionState {
    static final double[][] A = {{4, 1, 0, 0}, {1, 3, 0.5, 0}, {0, 0.5, 2, 0}, {0, 0, 0, 10}};
    static final double[] B = {1, -2, 0.5, 3};
    final double[] m_X;
    Quadratic(double[] x) { m_X = x; }
    public int numParameters() { return 4; }
    public double[] getUnboundedParameters(double[] t) { return m_X.clone(); }
    public double[] getUnboundedGradient(double[] t) {
      double[] g = new double[4];
      // The gradient is A x - b, which is zero exactly where A x = b; A is symmetric, so this
      // matches getValue.
      for (int i = 0; i < 4; i++) { g[i] = -B[i]; for (int j = 0; j < 4; j++) { g[i] += A[i][j] * m_X[j]; } }
      return g;
    }
    public IContinuousFunctionState setUnboundedParameters(double[] p) { return new Quadratic(p.clone()); }
    public double getValue() {
      double v = 0;
      for (int i = 0; i < 4; i++) { v -= B[i] * m_X[i]; for (int j = 0; j < 4; j++) { v += 0.5 * m_X[i] * A[i][j] * m_X[j]; } }
      return v;
    }
  }

  @Test
  public void quadraticReachesSolutionOfLinearSystem() {
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setGradMagConvergence(1E-9);
    minimizer.recordSteps(true);
    Quadratic start = new Quadratic(new double[] {3, 3, -3, 1});
    minimizer.minimize(start);
    Quadratic min = (Quadratic) minimizer.getMinimumState();
    // A x = b at the minimum
    double[] g = min.getUnboundedGradient(null);
    for (int i = 0; i < 4; i++) { assertEquals(0, g[i], 1E-7); }
    IContinuousFunctionState[] steps = minimizer.getSteps();
    // The recorded steps start with the very start object and end with the returned minimum, and
    // each step strictly lowers the value.
    assertTrue(steps[0] == start && steps[steps.length - 1] == min);
    for (int i = 1; i < steps.length; i++) { assertTrue(steps[i].getValue() < steps[i - 1].getValue()); }
  }

  @Test
  public void rosenbrockValleyIsFollowedToItsMinimum() {
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setInitialStep(0.01);
    minimizer.setGradMagConvergence(1E-8);
    minimizer.minimize(new Banana(100, -1.2, 1));
    assertArrayEquals(new double[] {1, 1}, minimizer.getMinimumState().getUnboundedParameters(null), 1E-5);
  }

  @Test
  public void maxStepLimitsTheLineSearch() {
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setMaxAllowedStep(0.2);
    ILinearMinimizer line = minimizer.getLinearMinimizer();
    // With c = 0 the function is (1 - x)^2. At x = -3 the gradient is (-8, 0), so the search moves
    // along +x toward a minimum 4 away.
    line.minimize(new Banana(0, -3, 0));
    // Along -gradient (+x) the minimum at x = 1 is out of reach, so the search stops at the cap
    assertEquals(-2.8, line.getMinimumState().getUnboundedParameters(null)[0], 1E-12);
    line.setMaxAllowedStep(10);
    line.minimize(new Banana(0, -3, 0));
    // A cap of 10 exceeds the distance of 4, so the search reaches x = 1.
    assertEquals(1, line.getMinimumState().getUnboundedParameters(null)[0], 1E-6);
  }
}
