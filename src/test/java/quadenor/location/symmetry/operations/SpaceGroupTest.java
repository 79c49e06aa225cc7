/*
 * Tests space-group detection by the operation counts of known structures, and checks the
 * primitive group and the site orbits of an ordered fcc-based structure.
 */
package quadenor.location.symmetry.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class SpaceGroupTest {

  private static final double[][] FCC_PRIM = {{0, 2, 2}, {2, 0, 2}, {2, 2, 0}};
  private static final double[][] CUBE = {{4, 0, 0}, {0, 4, 0}, {0, 0, 4}};
  private static final double[][] FCC_IN_CUBE = {{0, 0, 0}, {0, .5, .5}, {.5, 0, .5}, {.5, .5, 0}};

  /** A structure from cell rows, direct site coordinates and species symbols. */
  static Structure structure(double[][] cell, double[][] direct, String... species) {
    Vector[] vectors = new Vector[3];
    for (int i = 0; i < 3; i++) {
      vectors[i] = new Vector(cell[i]);
    }
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(vectors);
    for (int siteNum = 0; siteNum < direct.length; siteNum++) {
      // Direct coordinates are taken in the basis of the cell rows.
      builder.addSite(new Coordinates(direct[siteNum], new LinearBasis(vectors)), Species.get(species[siteNum]));
    }
    return new Structure(builder);
  }

  @Test
  public void operationCountsOfKnownStructures() {
    // One fcc site gives the full cubic 48, and the Na Cl pair keeps it.
    assertEquals(48, structure(FCC_PRIM, new double[][] {{0, 0, 0}}, "Al").getDefiningSpaceGroup().numOperations());
    assertEquals(48, structure(FCC_PRIM, new double[][] {{0, 0, 0}, {.5, .5, .5}}, "Na", "Cl")
        .getDefiningSpaceGroup().numOperations());
    // The conventional cube holds four fcc lattice points and each of their translations counts as
    // an operation: 48 times 4 is 192.
    assertEquals(192, structure(CUBE, FCC_IN_CUBE, "Al", "Al", "Al", "Al").getDefiningSpaceGroup().numOperations());
    // Au on one of the four sites removes those extra translations, leaving 48.
    assertEquals(48, structure(CUBE, FCC_IN_CUBE, "Au", "Cu", "Cu", "Cu").getDefiningSpaceGroup().numOperations());
    double a = 2.9, c = 1.633 * a;
    double[][] hexagonal = {{a, 0, 0}, {-a / 2, a * Math.sqrt(3) / 2, 0}, {0, 0, c}};
    // Two Mg sites in an hcp cell give 24 operations.
    assertEquals(24, structure(hexagonal, new double[][] {{1 / 3., 2 / 3., .25}, {2 / 3., 1 / 3., .75}}, "Mg", "Mg")
        .getDefiningSpaceGroup().numOperations());
    double t = 4 / Math.sqrt(2);
    double[][] tetragonal = {{t, 0, 0}, {0, t, 0}, {0, 0, 4}};
    // The two-site tetragonal Au Cu cell gives 16.
    assertEquals(16, structure(tetragonal, new double[][] {{0, 0, 0}, {.5, .5, .5}}, "Au", "Cu")
        .getDefiningSpaceGroup().numOperations());
    // A skewed basis of the fcc lattice finds the same group
    double[][] skewed = {{0, 2, 2}, {2, 4, 4}, {2, 2, 0}};
    assertEquals(48, structure(skewed, new double[][] {{0, 0, 0}}, "Al").getDefiningSpaceGroup().numOperations());
  }

  @Test
  public void primitiveGroupAndEquivalentSites() {
    Structure l10 = structure(CUBE, FCC_IN_CUBE, "Au", "Cu", "Cu", "Au");
    SpaceGroup group = l10.getDefiningSpaceGroup();
    // Au on sites 0 and 3 makes the translation (0.5, 0.5, 0) a symmetry, so 32 is 16 times 2.
    assertEquals(32, group.numOperations());
    SpaceGroup primitive = group.getPrimitiveSpaceGroup();
    assertEquals(16, primitive.numOperations());
    Vector[] cell = primitive.getLattice().getCellVectors();
    // The primitive cell volume, the absolute triple product, is 32, half the cube's 64.
    assertEquals(32, Math.abs(cell[0].innerProductCartesian(cell[1].crossProductCartesian(cell[2]))), 1E-9);

    Structure.Site[][] orbits = l10.groupEquivalentSites();
    // There are two orbits, and the first holds two sites.
    assertEquals(2, orbits.length);
    assertEquals(2, orbits[0].length);
    // Both Cu sites are equivalent within 1E-3; the Au at the origin and a Cu are not.
    assertTrue(group.areSymmetricallyEquivalent(l10.getSiteCoords(1), l10.getSiteCoords(2), 1E-3));
    assertFalse(group.areSymmetricallyEquivalent(l10.getSiteCoords(0), l10.getSiteCoords(1), 1E-3));
  }
}
