/*
 * Checks a potential field for a mobile ion in a crystal, built from radial terms around each
 * site. Rocksalt NaCl and rutile TiO2 are built from their cell vectors, with sites given as
 * fractions of those vectors. Values, gradients and Hessians of this field and of
 * RadialFunctionField2 are compared through the shared IScalarField interface with central finite
 * differences and with the combined value-and-derivatives call. Other tests check that the field
 * stays bounded close to an oxide ion, that a screened Coulomb term and its derivatives are 0 past
 * its cutoff, and that the field is continuous at a pseudodistance cutoff read from a parameter
 * file.
 */
package quadenor.potential.functions.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.potential.functions.IScalarField;
import quadenor.potential.functions.radial.terms.ExpScreenedCoulombTerm;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class RadialFunctionFieldTest {

  static Structure rocksalt(double a) {
    StructureBuilder builder = new StructureBuilder();
    // Primitive face-centred cubic vectors for cubic edge a; the fraction (1/2, 1/2, 1/2) below is
    // the Cartesian point (a/2, a/2, a/2).
    Vector[] vectors = {new Vector(new double[] {0, a / 2, a / 2}), new Vector(new double[] {a / 2, 0, a / 2}), new Vector(new double[] {a / 2, a / 2, 0})};
    builder.setCellVectors(vectors);
    LinearBasis direct = new LinearBasis(vectors);
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, direct), Species.get("Na"));
    builder.addSite(new Coordinates(new double[] {.5, .5, .5}, direct), Species.get("Cl"));
    return new Structure(builder);
  }

  static Structure rutile(double a, double c, double u) {
    StructureBuilder builder = new StructureBuilder();
    Vector[] vectors = {new Vector(new double[] {a, 0, 0}), new Vector(new double[] {0, a, 0}), new Vector(new double[] {0, 0, c})};
    builder.setCellVectors(vectors);
    LinearBasis direct = new LinearBasis(vectors);
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, direct), Species.get("Ti"));
    builder.addSite(new Coordinates(new double[] {.5, .5, .5}, direct), Species.get("Ti"));
    // Two Ti sit at the corner and the body centre, and four O at (u, u, 0), (1-u, 1-u, 0) and
    // (1/2 +- u, 1/2 -+ u, 1/2), all as fractions of the cell vectors.
    builder.addSite(new Coordinates(new double[] {u, u, 0}, direct), Species.get("O"));
    builder.addSite(new Coordinates(new double[] {1 - u, 1 - u, 0}, direct), Species.get("O"));
    builder.addSite(new Coordinates(new double[] {.5 + u, .5 - u, .5}, direct), Species.get("O"));
    builder.addSite(new Coordinates(new double[] {.5 - u, .5 + u, .5}, direct), Species.get("O"));
    return new Structure(builder);
  }

  @Test
  public void derivativesOfTheDefaultChainAgreeWithFiniteDifferences() {
    Structure structure = rocksalt(5.64);
    Species ion = Species.get("Li+");
    RadialFunctionField field = new RadialFunctionField(structure, ion);
    // Charges from the oxidation analysis (Na +1, Cl -1), scaled by 0.7 like the ion's
    ExpScreenedCoulombTerm coulomb = field.getExpScreenedCoulombTerms()[0];
    // Expected term at r = 2 for unit charges: the prefactor times exp(-r / 0.52) / r; 0.49 is the
    // site charge scale 0.7 times the ion's 0.7, with the sign of the Na or Cl charge.
    double unscaled = 14.39964388 * Math.exp(-2 / 0.52) / 2;
    assertEquals(0.49 * unscaled, coulomb.getValue(0, 2.0), 1E-5);
    assertEquals(-0.49 * unscaled, coulomb.getValue(1, 2.0), 1E-5);
    // Rocksalt has the full cubic point group, whose 48 operations are all expected here.
    assertEquals(48, field.getSpaceGroup().numOperations());

    IScalarField[] fields = {field,
        new RadialFunctionField2(structure, ion, new RadialFunctionField2.Params(5.0), new OxidationAnalyzer.Params(null))};
    Random random = new Random(3);
    double h = 1E-5;
    for (IScalarField testField : fields) {
      for (int pointNum = 0; pointNum < 5; pointNum++) {
        // Random Cartesian points in [0, 5) along each axis, seeded so the same points are used on
        // each run.
        Coordinates coords = new Coordinates(new double[] {5 * random.nextDouble(), 5 * random.nextDouble(), 5 * random.nextDouble()}, CartesianBasis.getInstance());
        double[] gradient = testField.getGradient(coords);
        double[][] hessian = testField.getHessian(coords);
        double[] gradient2 = new double[3];
        double[][] hessian2 = new double[3][3];
        double value = testField.getValue(coords);
        // addValueAndDerivatives fills gradient2 and hessian2 and returns the value; the tolerance
        // is relative for large values.
        assertEquals(value, testField.addValueAndDerivatives(coords, gradient2, hessian2), 1E-12 * (1 + Math.abs(value)));
        for (int dim = 0; dim < 3; dim++) {
          double[] step = new double[3];
          step[dim] = h;
          Coordinates plus = coords.translateBy(new Vector(step));
          Coordinates minus = coords.translateBy(new Vector(step).multiply(-1));
          double tolerance = 1E-6 * (1 + Math.abs(gradient[dim]));
          // A central difference with h = 1E-5 has error of order h squared, well inside a 1E-6
          // relative tolerance.
          assertEquals(gradient[dim], (testField.getValue(plus) - testField.getValue(minus)) / (2 * h), tolerance);
          assertEquals(gradient[dim], gradient2[dim], tolerance);
          double[] gradientPlus = testField.getGradient(plus);
          double[] gradientMinus = testField.getGradient(minus);
          for (int dim2 = 0; dim2 < 3; dim2++) {
            tolerance = 1E-6 * (1 + Math.abs(hessian[dim2][dim]));
            // Column dim of the Hessian is the change of the whole gradient along dim.
            assertEquals(hessian[dim2][dim], (gradientPlus[dim2] - gradientMinus[dim2]) / (2 * h), tolerance);
            assertEquals(hessian[dim2][dim], hessian2[dim2][dim], tolerance);
          }
        }
      }
    }
  }

  @Test
  public void defaultFieldOnAnOxideStaysBoundedWhereTheOxideIonRelaxesOntoTheIon() {
    // Rutile TiO2 with Li+: about 1.1 Angstrom from an oxide ion the relaxation offset is close to
    // minus the distance, and the relaxed distance, like any distance, must keep its pseudodistance.
    double a = 4.594;
    double c = 2.959;
    double u = 0.305;
    RadialFunctionField field = new RadialFunctionField(rutile(a, c, u), Species.get("Li+"));
    // From the oxide ion at (u, u, 0) towards the empty channel at (1/2, 0, 0)
    double[] oxygen = {u * a, u * a, 0};
    // Unit vector from the oxide ion towards (a/2, 0, 0), taken in the plane z = 0.
    Vector direction = new Vector(new double[] {a / 2 - oxygen[0], -oxygen[1], 0});
    direction = direction.multiply(1 / direction.length());
    double lowest = Double.POSITIVE_INFINITY;
    for (int step = 0; step <= 90; step++) {
      // 91 points from 0.6 to 1.5 along that direction in steps of 0.01.
      Coordinates point = new Coordinates(oxygen, CartesianBasis.getInstance()).translateBy(direction.multiply(0.6 + 0.01 * step));
      double value = field.getValue(point);
      assertTrue(value + " eV", Math.abs(value) < 50);
      lowest = Math.min(lowest, value);
    }
    // The ion is bound near the oxide ion by a few eV
    assertTrue(lowest < -1);
  }

  @Test
  public void secondFieldTakesThePseudodistanceOfTheRelaxedDistance() {
    // 1.15 Angstroms from the oxide ion at (u, u, 0) of rutile towards the channel at (1/2, 0, 0),
    // relaxation takes the distance to -0.25 Angstroms, which must keep its pseudodistance
    RadialFunctionField2 field = new RadialFunctionField2(rutile(4.594, 2.959, 0.305), Species.get("Li+"));
    // This point is (0.6194, -0.9689, 0) from the oxide ion at (1.4012, 1.4012, 0), a distance of
    // 1.15.
    double value = field.getValue(new Coordinates(new double[] {2.0206, 0.4323, 0}, CartesianBasis.getInstance()));
    assertTrue(value + " eV", Math.abs(value) < 50);
  }

  @Test
  public void screenedCoulombDerivativesAreZeroPastTheCutoffLikeItsValue() {
    // Site 1 is the Cl site of the rocksalt cell.
    Structure.Site site = rocksalt(5.64).getDefiningSite(1);
    ExpScreenedCoulombTerm term = new ExpScreenedCoulombTerm(3, 0.52, new double[] {1, -1}, 0.7);
    // Distance 3.5 lies past the cutoff 3, so the value and each derivative must be exactly 0
    // (tolerance 0).
    assertEquals(0, term.getValue(site, 3.5), 0);
    assertEquals(0, term.getRadialDerivative(site, 0, 3.5), 0);
    assertEquals(0, term.getRadialSecondDerivative(site, 0, 0, 3.5), 0);
    assertEquals(0, term.getRadialThirdDerivative(site, 0, 0, 0, 3.5), 0);
  }

  /**
   * JUnit makes a new temporary folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void pseudoDistanceJoinsTheTrueDistanceAtACutoffFromTheParameterFile() throws Exception {
    File file = m_Folder.newFile("potential.params");
    // The parameter file holds key = value lines; relaxation is switched off for this field.
    Files.write(file.toPath(), "POTENTIAL_PSEUDO_CUTOFF = 1.5\nPOTENTIAL_RELAX_FLAG = false\n".getBytes());
    Parameters parameters = new Parameters(new String[] {file.getPath()});
    RadialFunctionField field = new RadialFunctionField(rocksalt(5.64), Species.get("Li+"), new RadialFunctionField.Params(parameters),
        new OxidationAnalyzer.Params(parameters));
    // The value is continuous across the cutoff, 1.5 Angstroms from the Na site
    double below = field.getValue(new Coordinates(new double[] {1.5 - 1E-9, 0, 0}, CartesianBasis.getInstance()));
    double above = field.getValue(new Coordinates(new double[] {1.5 + 1E-9, 0, 0}, CartesianBasis.getInstance()));
    assertEquals(below, above, 1E-6);
  }
}
