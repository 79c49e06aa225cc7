/*
 * Checks the search for the lowest-energy ordering of a disordered rocksalt site shared half Li+
 * and half Fe3+, next to an oxide site, in supercells given by diagonal integer matrices. In a
 * 2x2x2 supercell every ordering with equal numbers of each cation is scored by brute force over
 * bitmasks, and getMinDecoration must return a charge-neutral ordering with that lowest value.
 * Counts that cannot be neutral must give null, including in a larger cell under a hard time
 * limit.
 */
package quadenor.potential.functions.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.PartiallyOccupiedStructure;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class RadialSigmaDecoratorTest {

  private static final Species LI = Species.get("Li+");
  private static final Species FE = Species.get("Fe3+");

  /** Rocksalt LiFeO2 with the cation site shared half and half */
  private static PartiallyOccupiedStructure disorderedRocksalt() {
    double a = 4.16;
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {0, a / 2, a / 2}),
        new Vector(new double[] {a / 2, 0, a / 2}), new Vector(new double[] {a / 2, a / 2, 0})});
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, CartesianBasis.getInstance()), LI);
    builder.addSite(new Coordinates(new double[] {a / 2, 0, 0}, CartesianBasis.getInstance()), Species.get("O2-"));
    // One row of species and one of occupancies per defining site: cations shared 0.5 and 0.5,
    // oxide fully occupied.
    return new PartiallyOccupiedStructure(new Structure(builder), new Species[][] {{LI, FE}, {Species.get("O2-")}},
        new double[][] {{0.5, 0.5}, {1}});
  }

  @Test
  public void orderingIsChargeBalancedAndLowestOfAllOrderings() {
    // A 2x2x2 supercell of a one-cation primitive cell holds 8 cation sites, which numSigmaSites
    // is expected to report.
    RadialSigmaDecorator decorator = new RadialSigmaDecorator(disorderedRocksalt(), new int[][] {{2, 0, 0}, {0, 2, 0}, {0, 0, 2}});
    int numSites = decorator.numSigmaSites();
    assertEquals(8, numSites);
    double lowest = Double.POSITIVE_INFINITY;
    // 2^8 = 256 masks, of which C(8, 4) = 70 have four bits set.
    for (int mask = 0; mask < (1 << numSites); mask++) {
      if (Integer.bitCount(mask) == numSites / 2) { // Only equal numbers of Li+ and Fe3+ balance O2-
        int[] states = new int[numSites];
        for (int i = 0; i < numSites; i++) {
          // Bit i chooses state 0 or 1 for sigma site i.
          states[i] = (mask >> i) & 1;
        }
        lowest = Math.min(lowest, decorator.getValue(states, false));
      }
    }
    int[] numBySpecies = new int[2];
    numBySpecies[decorator.getSigmaSpecIndex(LI)] = 4;
    numBySpecies[decorator.getSigmaSpecIndex(FE)] = 4;
    int[] found = decorator.getMinDecoration(numBySpecies);
    // Each of the 8 cells has one O2-, so the anion charge is -16; four Li+ and four Fe3+ give 4 +
    // 12 = 16.
    double charge = -2 * numSites;
    for (int sigmaIndex = 0; sigmaIndex < numSites; sigmaIndex++) {
      charge += decorator.getAllowedSpecies(sigmaIndex, found[sigmaIndex]).getOxidationState();
    }
    assertEquals(0, charge, 1E-9);
    assertEquals(lowest, decorator.getValue(found, false), 1E-9);

    // 5 Li+ and 3 Fe3+ leave the cell charged
    numBySpecies[decorator.getSigmaSpecIndex(LI)] = 5;
    numBySpecies[decorator.getSigmaSpecIndex(FE)] = 3;
    // Five Li+ and three Fe3+ give 5 + 9 = 14, not 16, so no ordering exists.
    assertNull(decorator.getMinDecoration(numBySpecies));
  }

  @Test
  public void searchPastItsHardTimeLimitEndsWithoutOrdering() {
    // A 3x3x3 supercell has 27 cation sites and 27 oxide ions needing +54.
    RadialSigmaDecorator decorator = new RadialSigmaDecorator(disorderedRocksalt(), new int[][] {{3, 0, 0}, {0, 3, 0}, {0, 0, 3}});
    decorator.setHardTimeout(100);
    // No ordering of 14 Li+ and 13 Fe3+ is neutral, so the search would run through the whole cell
    int[] numBySpecies = new int[2];
    numBySpecies[decorator.getSigmaSpecIndex(LI)] = 14;
    // 14 + 3 * 13 = 53, one short of 54.
    numBySpecies[decorator.getSigmaSpecIndex(FE)] = 13;
    assertNull(decorator.getMinDecoration(numBySpecies));
  }
}
