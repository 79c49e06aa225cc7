/*
 * Checks that SuperLatticeGenerator finds the symmetry-distinct supercells of fcc and simple cubic
 * lattices for sizes 1 to 8, and every Hermite normal form when duplicates are kept. It also
 * checks the most compact 4-site fcc cell and how a SuperLattice numbers its primitive cells. The
 * oneSite helper builds the parent structure for these tests and for SuperStructureTest.
 */
package quadenor.structure.superstructure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class SuperLatticeGeneratorTest {

  /**
   * Rows of cell become the three cell vectors, and a single Al site sits at the Cartesian origin,
   * so the space group comes from the lattice alone.
   */
  static Structure oneSite(double[][] cell) {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(cell[0]), new Vector(cell[1]), new Vector(cell[2])});
    builder.addSite(new Coordinates(new double[3], CartesianBasis.getInstance()), Species.get("Al"));
    return new Structure(builder);
  }

  /**
   * Index size - 1 holds the number of superlattices with size primitive cells, built with 3 as
   * the generator's second argument.
   */
  private static int[] counts(SpaceGroup group, boolean removeEquivalent) {
    int[] result = new int[8];
    for (int size = 1; size <= 8; size++) {
      result[size - 1] = new SuperLatticeGenerator(size, 3).generateSuperLattices(group, removeEquivalent).length;
    }
    return result;
  }

  @Test
  public void supercellCounts() {
    SpaceGroup fcc = oneSite(new double[][] {{0, 2, 2}, {2, 0, 2}, {2, 2, 0}}).getDefiningSpaceGroup();
    SpaceGroup sc = oneSite(new double[][] {{3, 0, 0}, {0, 3, 0}, {0, 0, 3}}).getDefiningSpaceGroup();
    // Fcc has more symmetry than simple cubic, so more of the same Hermite normal forms fall
    // together. At size 2 fcc keeps 2 of the 7 and simple cubic keeps 3.
    assertArrayEquals(new int[] {1, 2, 3, 7, 5, 10, 7, 20}, counts(fcc, true));
    assertArrayEquals(new int[] {1, 3, 3, 9, 5, 13, 7, 24}, counts(sc, true));
    // Without removal every Hermite normal form: 3-D counts, and sigma(n) in 2-D
    int[] all = {1, 7, 13, 35, 31, 91, 57, 155};
    // For size 2 the diagonals (2,1,1), (1,2,1) and (1,1,2) allow 1, 2 and 4 forms, giving 7.
    assertArrayEquals(all, counts(fcc, false));
    int[] sigma = {1, 3, 4, 7, 6, 12, 8, 15};
    for (int size = 1; size <= 8; size++) {
      assertEquals(all[size - 1], new SuperLatticeGenerator(size, 3).numTotalLattices());
      // With 2 as the second argument the counts are sigma(n): for size 4, 1 + 2 + 4 = 7.
      assertEquals(sigma[size - 1], new SuperLatticeGenerator(size, 2).getAllLattices().length);
    }
    // Size 0 yields an empty array rather than an exception.
    assertEquals(0, new SuperLatticeGenerator(0, 3).generateSuperLattices(fcc, true).length);
    // The most compact fcc cell of 4 sites is the cubic cell (shortest vector 4)
    int[][] compact = new SuperLatticeGenerator(4, 3).getMostCompactSuperToDirect(fcc);
    assertEquals(4, SuperLatticeGenerator.getSize(compact));
    // The primitive fcc vectors here have length 2*sqrt(2), about 2.83, while the cubic cell
    // vectors have length 4.
    assertEquals(4, new SuperLattice(fcc.getLattice(), compact).getCellVectors()[0].length(), 1E-9);
  }

  @Test
  public void hermiteNormalFormAndCellOrigins() {
    // The input has determinant 1*1 - 1*(-1) = 2, and the lower-triangular result keeps that
    // determinant (2*1*1).
    int[][] hnf = SuperLatticeGenerator.getHermiteNormalForm(new int[][] {{1, 1, 0}, {-1, 1, 0}, {0, 3, 1}});
    assertArrayEquals(new int[][] {{2, 0, 0}, {1, 1, 0}, {1, 0, 1}}, hnf);
    SuperLattice lattice = new SuperLattice(oneSite(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}})
        .getDefiningLattice(), new int[][] {{1, 1, 0}, {-1, 1, 0}, {0, 3, 1}});
    // The cell count equals the determinant, 2.
    assertEquals(2, lattice.numPrimCells());
    assertArrayEquals(new int[] {1, 0, 0}, lattice.getPrimCellOrigin(1));
    // In the lattice of the Hermite rows, subtracting 4 times (1,0,1) from (3,0,4) leaves
    // (-1,0,0), which is (1,0,0) modulo (2,0,0), so it is cell 1.
    assertEquals(1, lattice.getPrimCellNumber(new int[] {3, 0, 4}));
  }
}
