/*
 * Checks the search for the lowest-energy way to place a given number of Li+ ions on candidate
 * sites in an oxide host, using a field with a single screened Coulomb term. In a 2x2x1 supercell
 * with 16 sites every filling with 3, 4 or 8 ions is scored by brute force, and getMinDecoration
 * must reach the same lowest value with the asked number of ions. In a 2x2x2 supercell, too large
 * for masks, an orbit search and the 8-ion search must agree. A supercell recommended for a 7
 * Angstrom distance is checked to have no lattice images of the origin within that distance.
 */
package quadenor.potential.functions.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.potential.functions.radial.terms.ExpScreenedCoulombTerm;
import quadenor.potential.functions.radial.terms.IRadialTerm;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.structure.superstructure.SuperLattice;

public class RadialSiteDecoratorTest {

  private static Coordinates at(double x, double y, double z) {
    return new Coordinates(new double[] {x, y, z}, CartesianBasis.getInstance());
  }

  /** An O2- host with four candidate Li+ sites per tetragonal cell */
  private static Structure host() {
    double a = 4;
    StructureBuilder builder = new StructureBuilder();
    // Tetragonal cell: a by a by 1.2a.
    builder.setCellVectors(new Vector[] {new Vector(new double[] {a, 0, 0}), new Vector(new double[] {0, a, 0}),
        new Vector(new double[] {0, 0, 1.2 * a})});
    builder.addSite(at(0, 0, 0), Species.get("O2-"));
    Species li = Species.get("Li+");
    builder.addSite(at(a / 2, a / 2, 0.6 * a), li);
    builder.addSite(at(a / 2, 0, 0.6 * a), li);
    builder.addSite(at(0, a / 2, 0.6 * a), li);
    builder.addSite(at(a / 2, a / 2, 0), li);
    return new Structure(builder);
  }

  private static RadialFunctionField field(Structure structure, ExpScreenedCoulombTerm[] term) {
    // Charges are the species' oxidation states: -2 for the O2- site, +1 for each Li+ site.
    double[] charges = new double[structure.numDefiningSites()];
    for (int siteNum = 0; siteNum < charges.length; siteNum++) {
      charges[siteNum] = structure.getSiteSpecies(siteNum).getOxidationState();
    }
    // The new term is written into the caller's one-element array so the test can reach its radial
    // function afterwards.
    term[0] = new ExpScreenedCoulombTerm(8, 1.5, charges, 1.0);
    return new RadialFunctionField(structure, new IRadialTerm[] {term[0]});
  }

  @Test
  public void lowestEnergyFillingMatchesTryingEveryFilling() {
    ExpScreenedCoulombTerm[] term = new ExpScreenedCoulombTerm[1];
    RadialFunctionField field = field(host(), term);
    // Four candidate sites per cell times the 4 cells of a 2x2x1 supercell gives 16 sites.
    RadialSiteDecorator decorator = new RadialSiteDecorator(field, new int[][] {{2, 0, 0}, {0, 2, 0}, {0, 0, 1}},
        Species.get("Li+"), term[0].getRadialFunction(1, 1));
    int numSites = decorator.numSigmaSites();
    assertEquals(16, numSites);
    // 4 and 8 ions also repeat in smaller cells, which the factor decorators search
    for (int numIons : new int[] {3, 4, 8}) {
      double lowest = Double.POSITIVE_INFINITY;
      // 2^16 = 65536 masks, each kept only when its bit count equals the ion count.
      for (int mask = 0; mask < (1 << numSites); mask++) {
        if (Integer.bitCount(mask) == numIons) {
          int[] states = new int[numSites];
          for (int i = 0; i < numSites; i++) {
            states[i] = (mask >> i) & 1;
          }
          lowest = Math.min(lowest, decorator.getValue(states, false));
        }
      }
      int[] found = decorator.getMinDecoration(numIons);
      // Loading the found states lets numOccupiedSites confirm the search placed exactly numIons
      // ions.
      decorator.setSigmaStates(found);
      assertEquals(numIons, decorator.numOccupiedSites());
      assertEquals(lowest, decorator.getValue(found, false), 1E-9);
    }
  }

  @Test
  public void orbitSearchAndRecommendedSupercell() {
    ExpScreenedCoulombTerm[] term = new ExpScreenedCoulombTerm[1];
    RadialFunctionField field = field(host(), term);
    // 32 candidate sites: more states than an int counts
    RadialSiteDecorator decorator = new RadialSiteDecorator(field, new int[][] {{2, 0, 0}, {0, 2, 0}, {0, 0, 2}},
        Species.get("Li+"), term[0].getRadialFunction(1, 1));
    // At one ion per cell the lowest filling already fills a single orbit
    int[] orbit = decorator.getMinOrbitDecoration(1.0, 10.0);
    // Eight ions in a 2x2x2 supercell is one per primitive cell, the filling the orbit search is
    // compared with.
    assertEquals(decorator.getValue(decorator.getMinDecoration(8), false), decorator.getValue(orbit, false), 1E-9);
    assertNotNull(decorator.getMinDecoration(3)); // Only this cell holds 3 ions

    int[][] superToDirect = RadialSiteDecorator.recommendSuperToDirect(7.0, field.getSpaceGroup(), 16);
    BravaisLattice lattice = new SuperLattice(field.getStructure().getDefiningLattice(), superToDirect);
    // No image of the origin lies within just under 7.0, so every nonzero translation of the
    // recommended supercell is at least 7 long.
    assertEquals(0, lattice.getNearbyImages(at(0, 0, 0), at(0, 0, 0), 7.0 - 1E-6, false).length);
  }
}
