/*
 * Checks OxidationAnalyzer on small hand-built crystals: rock salt, rutile, antifluorite Li2S, a
 * cubic Li-Fe-P-O cell and mixed-valence Li-Fe-O cells. Each test builds a Structure with make,
 * wraps it with analyzer, and compares the per-site arrays from the state getters (formal,
 * bond-valence, average, polyion and likely integer states) in the order the sites were added. The
 * rutile and phosphate geometries depend on the oxygen parameters u and t, so changing those
 * values changes bond lengths and can change the expected states.
 */
package quadenor.potential.oxidation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class OxidationAnalyzerTest {

  /** A structure from cell vectors and pairs of species name and fractional coordinates. */
  private static Structure make(double[][] cell, Object... sites) {
    StructureBuilder builder = new StructureBuilder();
    Vector[] vectors = {new Vector(cell[0]), new Vector(cell[1]), new Vector(cell[2])};
    builder.setCellVectors(vectors);
    LinearBasis direct = new LinearBasis(vectors);
    // The sites array alternates species name and coordinate array, so its length must be even.
    // The coordinates are fractional because they are read in the direct basis of the cell
    // vectors.
    for (int i = 0; i < sites.length; i += 2) { builder.addSite(new Coordinates((double[]) sites[i + 1], direct), Species.get((String) sites[i])); }
    return new Structure(builder);
  }

  private static OxidationAnalyzer analyzer(Structure structure) {
    // Every test passes the same Params built from null, so all expected states come from that one
    // setting.
    return new OxidationAnalyzer(structure, new OxidationAnalyzer.Params(null));
  }

  private static double[][] cubic(double a) { return new double[][] {{a, 0, 0}, {0, a, 0}, {0, 0, a}}; }

  @Test
  public void simpleIonicCompounds() {
    // The primitive fcc vectors span a rock-salt cell whose conventional edge is 2h = 5.64. The Cl
    // at (.5, .5, .5) lies at Cartesian (h, h, h), and its nearest Na image is h = 2.82 away.
    double h = 2.82;
    Structure nacl = make(new double[][] {{0, h, h}, {h, 0, h}, {h, h, 0}}, "Na", new double[] {0, 0, 0}, "Cl", new double[] {.5, .5, .5});
    // A tolerance of 0 requires exact integer states.
    assertArrayEquals(new double[] {1, -1}, analyzer(nacl).getOxidationStates(), 0);
    double u = 0.305;
    Structure rutile = make(new double[][] {{4.594, 0, 0}, {0, 4.594, 0}, {0, 0, 2.959}}, "Ti", new double[] {0, 0, 0}, "Ti", new double[] {.5, .5, .5},
        "O", new double[] {u, u, 0}, "O", new double[] {1 - u, 1 - u, 0}, "O", new double[] {.5 + u, .5 - u, .5}, "O", new double[] {.5 - u, .5 + u, .5});
    assertArrayEquals(new double[] {4, 4, -2, -2, -2, -2}, analyzer(rutile).getOxidationStates(), 1E-12);
    // Bond-valence sums vary continuously with the geometry, so they are only checked to within
    // 0.3 and 0.2 of the formal values. Site 0 is a Ti and site 2 is an O.
    double[] bondValence = analyzer(rutile).getBondValenceStates();
    assertEquals(4, bondValence[0], 0.3);
    assertEquals(-2, bondValence[2], 0.2);
    // Sulfur bonded to lithium is an anion
    Structure li2s = make(new double[][] {{0, 2.85, 2.85}, {2.85, 0, 2.85}, {2.85, 2.85, 0}}, "S", new double[] {0, 0, 0},
        "Li", new double[] {.25, .25, .25}, "Li", new double[] {.75, .75, .75});
    assertArrayEquals(new double[] {-2, 1, 1}, analyzer(li2s).getAverageOxidationStates(), 0);
    // The R value must not depend on the order of the two elements; both orders give 1.466 for
    // Li-O.
    assertEquals(1.466, OxidationAnalyzer.getRValue(Element.oxygen, Element.getElement("Li")), 1E-12);
    assertEquals(1.466, OxidationAnalyzer.getRValue(Element.getElement("Li"), Element.oxygen), 1E-12);
  }

  @Test
  public void phosphateCentreTakesItsGroupStateAndIronBalances() {
    // Each O sits at (.5 +- t) on every axis, at a tetrahedron corner around the P. The P-O
    // distance is t * 5 * sqrt(3), about 1.54.
    double t = 0.178;
    Structure structure = make(cubic(5), "Li", new double[] {0, 0, 0}, "Fe", new double[] {.5, 0, 0}, "P", new double[] {.5, .5, .5},
        "O", new double[] {.5 + t, .5 + t, .5 + t}, "O", new double[] {.5 + t, .5 - t, .5 - t}, "O", new double[] {.5 - t, .5 + t, .5 - t}, "O", new double[] {.5 - t, .5 - t, .5 + t});
    OxidationAnalyzer analyzer = analyzer(structure);
    // The PO4 group is counted as -3, so P takes +5 and Fe must take +2 for neutrality: 1 + 2 + 5
    // - 8 = 0.
    assertArrayEquals(new double[] {1, 2, 5, -2, -2, -2, -2}, analyzer.getPolyionOxidationStates(), 1E-12);
    // Average: P and Fe share the charge the anions leave
    assertArrayEquals(new double[] {1, 3.5, 3.5, -2, -2, -2, -2}, analyzer.getAverageOxidationStates(), 1E-12);
    // Integer states: the only neutral choice
    assertArrayEquals(new double[] {1, 2, 5, -2, -2, -2, -2}, analyzer.getLikelyOxidationStates(false), 0);
  }

  @Test
  public void siliconNextToAnElementWithNoRadiusIsNoPolyionCentre() {
    // A Pu-Si pair in a 3 A cube; the polyion states must equal the average states exactly.
    Structure structure = make(cubic(3), "Pu", new double[] {0, 0, 0}, "Si", new double[] {.5, .5, .5});
    OxidationAnalyzer analyzer = analyzer(structure);
    assertArrayEquals(analyzer.getAverageOxidationStates(), analyzer.getPolyionOxidationStates(), 0);
  }

  @Test
  public void mixedValenceSitesAreRankedByBondValenceUnlessSymmetryTiesThem() {
    double[][] cell = cubic(4.3);
    Object[] cations = {"Li", new double[] {0, 0, 0}, "Fe", new double[] {0, .5, .5}, "Fe", new double[] {.5, 0, .5}, "Fe", new double[] {.5, .5, 0}};
    // Fe3+ + 2 Fe2+ balance Li+ and 4 O2-. Moving an O towards the second Fe raises its bond-valence sum.
    for (double shift : new double[] {0, 0.03}) {
      // copyOf pads the eight cation entries to 16 with nulls, and the four O name-coordinate
      // pairs fill indices 8 to 15.
      Object[] sites = java.util.Arrays.copyOf(cations, 16);
      // With shift 0.03 this O moves 0.129 A along z, from z = 0 towards the Fe at (.5, 0, .5),
      // which is site 2.
      sites[8] = "O"; sites[9] = new double[] {.5, 0, shift};
      sites[10] = "O"; sites[11] = new double[] {0, .5, 0};
      sites[12] = "O"; sites[13] = new double[] {0, 0, .5};
      sites[14] = "O"; sites[15] = new double[] {.5, .5, .5};
      OxidationAnalyzer analyzer = analyzer(make(cell, sites));
      double[] states = analyzer.getLikelyOxidationStates(true);
      // Both geometries must give an exactly neutral cell.
      assertEquals(0, java.util.Arrays.stream(states).sum(), 0);
      if (shift > 0) {
        // The Fe at site 2, now closest to the moved O, is the one that takes +3.
        assertArrayEquals(new double[] {1, 2, 3, 2}, java.util.Arrays.copyOf(states, 4), 0);
      } else {
        // The three Fe sites form one orbit, so with symmetry they cannot be told apart
        double[] withSymmetry = analyzer.getLikelyOxidationStates(false);
        assertTrue(withSymmetry[1] == withSymmetry[2] && withSymmetry[2] == withSymmetry[3]);
      }
    }
  }
}
