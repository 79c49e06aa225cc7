/*
 * Checks cubic spline interpolation on uneven knots whose values come from the cubic p(x) = 2x^3 -
 * 3x^2 + x - 1, with p's first and second derivatives written out by hand. A clamped spline given
 * p's own end slopes must match p, p' and p'' everywhere between the ends, find the two roots of
 * p', and read 0 past the last knot. A natural spline must interpolate, have zero curvature at
 * both ends and a continuous first and second derivative across interior knots. A two-knot clamped
 * spline of a parabola checks that a segment with no cubic term still reports its stationary
 * point.
 */
package quadenor.model.spline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CubicSplineInterpolationTest {

  /**
   * Spacings of 1, 0.5, 1.5 and 1 check that nothing relies on even knots.
   */
  private static final double[] KNOTS = {-1, 0, 0.5, 2, 3};

  private static double p(double x) { return 2 * x * x * x - 3 * x * x + x - 1; }
  private static double dp(double x) { return 6 * x * x - 6 * x + 1; }
  private static double d2p(double x) { return 12 * x - 6; }

  private static double[] values(double[] knots) {
    double[] values = new double[knots.length];
    for (int i = 0; i < knots.length; i++) { values[i] = p(knots[i]); }
    return values;
  }

  @Test
  public void clampedSplineWithTheCubicsEndSlopesReproducesIt() {
    ClampedCubicSplineInterpolation spline = new ClampedCubicSplineInterpolation(KNOTS, values(KNOTS), dp(-1), dp(3));
    for (double x = -1; x <= 3; x += 0.05) {
      assertEquals(p(x), spline.getValue(x), 1E-10);
      assertEquals(dp(x), spline.getFirstDerivative(x), 1E-10);
      // The second derivative gets a looser tolerance than value and slope.
      assertEquals(d2p(x), spline.getSecondDerivative(x), 1E-9);
    }
    // p' = 0 at 0.5 -+ sqrt(3)/6
    assertArrayEquals(new double[] {0.5 - Math.sqrt(3) / 6, 0.5 + Math.sqrt(3) / 6}, spline.getStationaryPoints(), 1E-10);
    // 3.5 lies past the last knot at 3, where the value is expected to be exactly 0.
    assertEquals(0, spline.getValue(3.5), 0);
  }

  @Test
  public void naturalSplineInterpolatesWithFreeEndsAndContinuousCurvature() {
    NaturalCubicSplineInterpolation spline = new NaturalCubicSplineInterpolation(KNOTS, values(KNOTS));
    for (int i = 0; i < KNOTS.length; i++) { assertEquals(p(KNOTS[i]), spline.getValue(KNOTS[i]), 1E-12); }
    assertEquals(0, spline.getSecondDerivative(-1), 1E-12);
    assertEquals(0, spline.getSecondDerivative(3), 1E-12);
    // Derivatives 1E-7 to either side of each interior knot must agree to 1E-5, so neither the
    // first nor the second derivative jumps there.
    double h = 1E-7;
    for (int i = 1; i < KNOTS.length - 1; i++) {
      assertEquals(spline.getFirstDerivative(KNOTS[i] - h), spline.getFirstDerivative(KNOTS[i] + h), 1E-5);
      assertEquals(spline.getSecondDerivative(KNOTS[i] - h), spline.getSecondDerivative(KNOTS[i] + h), 1E-5);
    }
    // A cubic with no curvature at the ends is a line, which the natural spline reproduces
    double[] line = {-4, -1, 0.5, 5, 8};
    // These are 3x - 1 at the knots, so the spline should give 3 * 1.7 - 1 = 4.1 at x = 1.7.
    NaturalCubicSplineInterpolation linear = new NaturalCubicSplineInterpolation(KNOTS, line);
    assertEquals(3 * 1.7 - 1, linear.getValue(1.7), 1E-12);
  }

  @Test
  public void aSegmentWithNoCubicTermKeepsItsStationaryPoint() {
    // The clamped spline of x^2 - 2x on [0, 2] is that parabola, whose minimum is at 1
    ClampedCubicSplineInterpolation spline = new ClampedCubicSplineInterpolation(new double[] {0, 2}, new double[] {0, 0}, -2, 2);
    assertArrayEquals(new double[] {1}, spline.getStationaryPoints(), 1E-12);
    // The parabola's minimum, value -1 at x = 1, is also the spline's lowest point on [0, 2].
    assertEquals(1, spline.getGlobalMinimumPoint(), 1E-12);
  }
}
