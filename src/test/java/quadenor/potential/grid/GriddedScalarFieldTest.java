/*
 * Checks a scalar field sampled on a grid, built once for the class from a Li+ field in rocksalt
 * NaCl. Grid values and squared gradient magnitudes are compared with direct evaluation at sampled
 * points. A greedy descent on the grid is checked, and the located minima and saddle points are
 * compared with the field's own gradient and Hessian. Minima must fall into orbits closed under
 * the space group, and site lists taken from a freshly combined field must return all the minima.
 */
package quadenor.potential.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.potential.functions.IScalarField;
import quadenor.potential.functions.radial.RadialFunctionField;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class GriddedScalarFieldTest {

  /**
   * Shared by every test and set once in makeField; the tests read them and build any combined
   * field they need as a new object.
   */
  private static RadialFunctionField s_Field;
  private static GriddedScalarField s_Gridded;

  /** A Li+ ion in rocksalt NaCl, with a 6 Angstrom cutoff, on a grid of at most 0.2 Angstrom spacing. */
  @BeforeClass
  public static void makeField() {
    double a = 5.64;
    StructureBuilder builder = new StructureBuilder();
    Vector[] vectors = {new Vector(new double[] {0, a / 2, a / 2}), new Vector(new double[] {a / 2, 0, a / 2}), new Vector(new double[] {a / 2, a / 2, 0})};
    builder.setCellVectors(vectors);
    LinearBasis direct = new LinearBasis(vectors);
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, direct), Species.get("Na"));
    builder.addSite(new Coordinates(new double[] {.5, .5, .5}, direct), Species.get("Cl"));
    Structure structure = new Structure(builder);
    s_Field = new RadialFunctionField(structure, Species.get("Li+"), new RadialFunctionField.Params(6.0), new OxidationAnalyzer.Params(null));
    s_Gridded = new GriddedScalarField(new GridTemplate(structure.getDefiningLattice(), 0.2), s_Field);
  }

  @Test
  public void gridsHoldTheFieldAndItsGradient() {
    GridTemplate template = s_Gridded.getTemplate();
    // The primitive vectors are a / sqrt(2) = 3.988 long; at most 0.2 spacing needs 20 points per
    // axis, and 20^3 = 8000.
    assertEquals(8000, template.numGridPoints());
    ScalarGrid values = s_Gridded.getFunctionGrid();
    ScalarGrid gradMagSq = s_Gridded.getGradMagSqGrid();
    // Every 311th index, 26 samples from 0 to 7775, spread over the grid.
    for (int index = 0; index < template.numGridPoints(); index += 311) {
      Coordinates coords = template.getCoordinates(index);
      double value = s_Field.getValue(coords);
      double[] gradient = s_Field.getGradient(coords);
      double magSq = MSMath.dotProduct(gradient, gradient);
      assertEquals(value, values.getValue(index), 1E-9 * (1 + Math.abs(value)));
      assertEquals(magSq, gradMagSq.getValue(index), 1E-9 * (1 + magSq));
    }
    // base - decrement + increment with all three the same gives the base back
    GriddedScalarField same = new GriddedScalarField(s_Gridded, s_Gridded, s_Gridded, s_Field);
    assertEquals(values.getValue(1234), same.getFunctionGrid().getValue(1234), 1E-9);
    // A greedy descent on the grid goes downhill to a grid minimum, across the cell boundary if need be
    int[][] path = values.findGreedyDescent(new int[] {-3, 25, 7});
    for (int step = 1; step < path.length; step++) { assertTrue(values.getValue(path[step]) < values.getValue(path[step - 1])); }
    // Maps the descent's end back to its index in the primitive grid for comparison with the
    // minima list.
    int end = template.getPrimGridIndex(path[path.length - 1]);
    assertTrue(java.util.Arrays.stream(values.getLocalMinimaIndices()).anyMatch(i -> i == end));
  }

  @Test
  public void localMinimaAreRefinedAndGroupedInSymmetryOrbits() {
    SpaceGroup spaceGroup = s_Field.getSpaceGroup();
    BravaisLattice lattice = spaceGroup.getLattice();
    int numMinima = s_Gridded.numLocalMinima();
    assertTrue(numMinima > 0);
    assertEquals(s_Gridded.getLocalMinimum(0).getValue(), s_Gridded.getGlobalMinimumValue(), 0);
    int numInOrbits = 0;
    for (int orbitNum = 0; orbitNum < s_Gridded.numLocalMinimaOrbits(); orbitNum++) {
      IScalarField.Point[] orbit = s_Gridded.getLocalMinimaOrbit(orbitNum);
      numInOrbits += orbit.length;
      for (int opNum = 0; opNum < spaceGroup.numOperations(); opNum++) {
        Coordinates image = spaceGroup.getOperation(opNum).operate(orbit[0].getCoordinates());
        // Every symmetry image of an orbit's first point must match some orbit member up to a
        // lattice translation, within 0.02.
        assertTrue(java.util.Arrays.stream(orbit).anyMatch(p -> lattice.areTranslationallyEquivalent(image, p.getCoordinates(), 0.02)));
      }
    }
    // The orbit sizes add up to the number of minima, and below each minimum is found in its own
    // orbit.
    assertEquals(numMinima, numInOrbits);
    for (int minNum = 0; minNum < numMinima; minNum++) {
      IScalarField.Point minimum = s_Gridded.getLocalMinimum(minNum);
      int orbitNum = s_Gridded.getOrbitForLocalMinimum(minNum);
      assertTrue(java.util.Arrays.asList(s_Gridded.getLocalMinimaOrbit(orbitNum)).contains(minimum));
      assertTrue(MSMath.magnitude(s_Field.getGradient(minimum.getCoordinates())) < 1E-3);
      // Three positive Hessian eigenvalues, so each refined point is a true minimum and not a
      // saddle.
      assertEquals(3, MSMath.numPosEigenvalues(s_Field.getHessian(minimum.getCoordinates())));
    }
  }

  @Test
  public void saddlePointsHaveOneNegativeCurvature() {
    assertTrue(s_Gridded.numSaddlePoints() > 0);
    for (int pointNum = 0; pointNum < s_Gridded.numSaddlePoints(); pointNum++) {
      Coordinates saddle = s_Gridded.getSaddlePoint(pointNum);
      assertTrue(MSMath.magnitude(s_Field.getGradient(saddle)) < s_Gridded.getParams().getSaddleGradMagCutoff());
      double[][] hessian = s_Field.getHessian(saddle);
      // Negating the Hessian turns its one negative eigenvalue into the only positive one.
      for (double[] row : hessian) { for (int col = 0; col < 3; col++) { row[col] = -row[col]; } }
      assertEquals(1, MSMath.numPosEigenvalues(hessian));
      // It lies above the lowest minimum
      assertTrue(s_Field.getValue(saddle) > s_Gridded.getGlobalMinimumValue());
    }
  }

  @Test
  public void siteListsOfAFreshFieldRunTheMinimaSearch() {
    GriddedScalarField fresh = new GriddedScalarField(s_Gridded, s_Gridded, s_Gridded, s_Field);
    // With 0 and infinity as the bounds, every local minimum is expected in the list.
    assertEquals(s_Gridded.numLocalMinima(), fresh.getMinimaNoNeighbors(0, Double.POSITIVE_INFINITY).length);
    // A new combined field again, so this method is also checked on a field with no search done
    // yet.
    fresh = new GriddedScalarField(s_Gridded, s_Gridded, s_Gridded, s_Field);
    assertEquals(s_Gridded.numLocalMinima(), fresh.getMinimaUntilNeighbors(0, Double.POSITIVE_INFINITY).length);
  }
}
