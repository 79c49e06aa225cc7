/*
 * Tests whether a CoordSetMapper finds a point set congruent to its own under rotation, reflection
 * and translation, within the Cartesian precision.
 */
package quadenor.location.symmetry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

public class CoordSetMapperTest {

  private static Coordinates[] points(double[][] cart) {
    Coordinates[] result = new Coordinates[cart.length];
    for (int i = 0; i < cart.length; i++) {
      result[i] = new Coordinates(cart[i], CartesianBasis.getInstance());
    }
    return result;
  }

  @Test
  public void congruenceUpToRotationReflectionAndPrecision() {
    // A chiral tetrahedron, its mirror image rotated and shifted, and a distorted copy
    double[][] small = {{0, 0, 0}, {1, 0, 0}, {0, 2, 0}, {0, 0, 3}};
    // From the first point, legs of 1, 2 and 3 run along -y, -x and z, the opposite handedness of
    // the small set; the extra fifth point still allows a match.
    double[][] mirrored = {{5, 5, 5}, {5, 4, 5}, {3, 5, 5}, {5, 5, 8}, {9, 9, 9}};
    double[][] distorted = {{0, 0, 0}, {1, 0, 0}, {0, 2, 0}, {0, 0, 3.01}};
    CoordSetMapper mapper = new CoordSetMapper(points(small));
    assertTrue(mapper.areCongruent(points(mirrored)));
    // One leg 0.01 longer fails at the default precision.
    assertFalse(mapper.areCongruent(points(distorted)));
    double oldPrecision = CartesianBasis.getPrecision();
    // A precision of 0.02 covers the 0.01 change; it is shared static state, so finally restores
    // it.
    CartesianBasis.setPrecision(0.02);
    try {
      assertTrue(mapper.areCongruent(points(distorted)));
    } finally {
      CartesianBasis.setPrecision(oldPrecision);
    }
  }
}
