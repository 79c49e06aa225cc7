/*
 * Checks how Structure and BravaisLattice handle periodic images: neighbour searches,
 * nearest-image distances and wrapping coordinates back into the cell. The first two tests share a
 * 4 A cubic cell whose two sites are 0.3 A apart only across the x = 0 face. Any result that
 * counts that pair therefore proves images are used, and making x non-periodic must remove it. The
 * third test compares the lattice's nearest-image distance in a skewed cell with a brute-force
 * search over image shifts.
 */
package quadenor.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Random;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;

public class StructureTest {

  private static Coordinates cart(double x, double y, double z) {
    return new Coordinates(new double[] {x, y, z}, CartesianBasis.getInstance());
  }

  /** Cubic 4 A cell; site 0 near the x = 0 face, site 1 near the x = 4 face. */
  private static Structure makeStructure(boolean[] periodicity) {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {4, 0, 0}),
        new Vector(new double[] {0, 4, 0}), new Vector(new double[] {0, 0, 4})});
    builder.setVectorPeriodicity(periodicity);
    builder.addSite(cart(0.2, 2, 2), Species.get("Au"));
    builder.addSite(cart(3.9, 2, 2), Species.get("Cu"));
    return new Structure(builder);
  }

  @Test
  public void neighbourIsFoundThroughThePeriodicImage() {
    Structure structure = makeStructure(new boolean[] {true, true, true});
    Structure.Site site = structure.getDefiningSite(0);

    // Within 1.0 of site 0, only the image of Cu at x = 3.9 - 4 = -0.1 qualifies, at a distance of
    // 0.3.
    Structure.Site[] nearby = structure.getNearbySites(site.getCoords(), 1.0, false);
    assertEquals(1, nearby.length);
    assertEquals(1, nearby[0].getIndex());
    assertSame(Species.get("Cu"), nearby[0].getSpecies());
    // The coordinates returned are those of the image, not the defining position at x = 3.9.
    assertArrayEquals(new double[] {-0.1, 2, 2}, nearby[0].getCoords().getCartesianArray(), 1E-12);
    // Passing true adds one site. The only other site within 1.0 is site 0 itself, at distance 0.
    assertEquals(2, structure.getNearbySites(site.getCoords(), 1.0, true).length);

    Structure.Site[] nearest = structure.getNearestNeighbors(site);
    assertEquals(1, nearest.length);
    assertEquals(0.3, site.distanceFrom(nearest[0]), 1E-12);

    // The image of site 1 nearest the given coordinates is again the one at x = -0.1.
    assertArrayEquals(new double[] {-0.1, 2, 2},
        structure.getNearbySite(site.getCoords(), 1).getCoords().getCartesianArray(), 1E-12);
    assertEquals(0.3, structure.getDefiningLattice().getNearestImageDistance(
        site.getCoords(), structure.getSiteCoords(1)), 1E-12);
    // Wrapping adds 4 to x and subtracts 4 from y, which brings the point back inside the cell.
    assertArrayEquals(new double[] {3.9, 2, 2},
        structure.getDefiningLattice().hardRemainder(cart(-0.1, 6, 2)).getCartesianArray(), 1E-12);
    // getSite matches site 1 through an image shifted by whole cell vectors; a point matching no
    // site gives null.
    assertEquals(1, structure.getSite(cart(-0.1, 6, -2)).getIndex());
    assertNull(structure.getSite(cart(1, 1, 1)));
  }

  @Test
  public void noImagesAlongANonPeriodicVector() {
    Structure structure = makeStructure(new boolean[] {false, true, true});
    Structure.Site site = structure.getDefiningSite(0);
    // With no images along x, the Cu at 3.7 is outside the 1.0 radius, so the nearest neighbour is
    // the defining site 1 itself.
    assertEquals(0, structure.getNearbySites(site.getCoords(), 1.0, false).length);
    Structure.Site[] nearest = structure.getNearestNeighbors(site);
    assertEquals(1, nearest.length);
    assertSame(structure.getDefiningSite(1), nearest[0]);
    assertEquals(3.7, structure.getDefiningLattice().getNearestImageDistance(
        site.getCoords(), structure.getSiteCoords(1)), 1E-12);
  }

  @Test
  public void nearestImageInASkewedCellMatchesBruteForce() {
    // The strongly skewed vectors can put the nearest image at a shift far from (0, 0, 0), which
    // is why the brute force below is used.
    Vector[] cell = {new Vector(new double[] {1, 0, 0}), new Vector(new double[] {3.7, 1, 0}),
        new Vector(new double[] {-2.2, 1.6, 0.8})};
    BravaisLattice lattice = new BravaisLattice(cell, new boolean[] {true, true, true});
    Random random = new Random(7);
    for (int trial = 0; trial < 4; trial++) {
      Coordinates a = cart(5 * random.nextDouble(), 5 * random.nextDouble(), 5 * random.nextDouble());
      Coordinates b = cart(5 * random.nextDouble(), 5 * random.nextDouble(), 5 * random.nextDouble());
      double best = Double.POSITIVE_INFINITY;
      // The search covers 81^3 integer shifts, taking the minimum Cartesian distance from a to
      // each image of b.
      for (int i = -40; i <= 40; i++) {
        for (int j = -40; j <= 40; j++) {
          for (int k = -40; k <= 40; k++) {
            double[] image = b.getCartesianArray();
            for (int x = 0; x < 3; x++) {
              image[x] += i * cell[0].getCartesianDirection()[x] + j * cell[1].getCartesianDirection()[x]
                  + k * cell[2].getCartesianDirection()[x];
            }
            best = Math.min(best, a.distanceFrom(cart(image[0], image[1], image[2])));
          }
        }
      }
      assertEquals(best, lattice.getNearestImageDistance(a, b), 1E-12);
      // Exactly one image lies within best + 1E-9; the small margin absorbs rounding in the
      // computed distance.
      assertEquals(1, lattice.getNearbyImages(a, b, best + 1E-9, true).length);
    }
  }
}
