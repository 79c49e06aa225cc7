/*
 * Checks LowerConvexHull, built from compositions and values. It tests which points are hull
 * vertices, how far each point lies above the hull, and the hull value at a composition outside
 * the given points.
 */
package quadenor.structure.decorate.function.ce.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LowerConvexHullTest {

  @Test
  public void binaryHullHasTheBreakingPointsAsVertices() {
    // x_B:           0     .25   .5    .75   1    .5 (again)  .375 (on an edge)  .6 (unknown)
    double[] values = {0, -0.3, -0.5, -0.2, 0, -0.5, -0.4, Double.NaN};
    double[] xB = {0, 0.25, 0.5, 0.75, 1, 0.5, 0.375, 0.6};
    double[][] compositions = new double[xB.length][];
    for (int i = 0; i < xB.length; i++) {
      compositions[i] = new double[] {1 - xB[i], xB[i]};
    }
    LowerConvexHull hull = new LowerConvexHull(compositions, values);
    boolean[] expected = {true, true, true, false, true, false, false, false};
    for (int i = 0; i < values.length; i++) {
      assertEquals("point " + i, expected[i], hull.isVertex(i));
    }
    // Between (.5, -0.5) and (1, 0), the hull at .75 is -0.25, so point 3 at -0.2 lies 0.05 above
    // it.
    assertEquals(0.05, hull.getDistance(3), 1E-12);
    assertEquals(0, hull.getDistance(5), 1E-12);
    // The hull edge from (.25, -0.3) to (.5, -0.5) passes -0.4 at .375, so point 6 is on the hull
    // without being a vertex.
    assertEquals(0, hull.getDistance(6), 1E-12);
    // A NaN value gives a NaN distance and does not shape the hull.
    assertTrue(Double.isNaN(hull.getDistance(7)));
  }

  @Test
  public void ternaryHullUsesMixturesOfThreeComponents() {
    double t = 1.0 / 3;
    double[][] compositions = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {t, t, t}, {0.5, 0.5, 0}, {0.4, 0.4, 0.2}};
    double[] values = {0, 0, 0, -0.6, -0.1, -0.3};
    LowerConvexHull hull = new LowerConvexHull(compositions, values);
    for (int i = 0; i < 5; i++) {
      assertTrue("point " + i, hull.isVertex(i));
    }
    assertFalse(hull.isVertex(5));
    // 0.6 of the centre and 0.4 of the AB point: -0.4
    assertEquals(0.1, hull.getDistance(5), 1E-12);
    // outside the compositions of the points
    assertEquals(Double.POSITIVE_INFINITY, hull.getHullValue(new double[] {1.5, -0.5, 0}, new boolean[6]), 0);
  }
}
