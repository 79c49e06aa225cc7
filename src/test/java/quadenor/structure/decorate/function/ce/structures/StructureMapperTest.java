/*
 * Checks StructureMapper.mapStructure, which returns a FastAppliedCE on the matching supercell
 * with the matching decoration. makeStructure generates test structures from a known supercell
 * matrix and state array, and the tests then distort, reorder, re-cell or break them. assertMapsTo
 * requires the result to reproduce the matrix, the states and the correlations of a directly built
 * FastAppliedCE. assertRefused requires an IllegalArgumentException whose message begins with the
 * given text.
 */
package quadenor.structure.decorate.function.ce.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.IStructureData;
import quadenor.structure.StructureBuilder;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

public class StructureMapperTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private static final String FCC = "fcc\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl\n1\nDirect\n0 0 0 ";

  private ClusterExpansion makeCE(String allowedSpecies) throws Exception {
    File file = m_Folder.newFile();
    Files.write(file.toPath(), (FCC + allowedSpecies + "\n").getBytes());
    ClusterExpansion ce = new ClusterExpansion(new PRIM(file.getPath(), true));
    // Point clusters and pairs up to 4.1 cover the fcc nearest (2.83) and second (4.0) neighbours.
    ce.appendClusters(1, 1);
    ce.appendClusters(2, 4.1);
    return ce;
  }

  /** The decorated supercell as get_vaspfiles writes it: compact cell, vacancies left out */
  private static StructureBuilder makeStructure(ClusterExpansion ce, int[][] superToDirect, int[] states) {
    FastAppliedCE appliedCE = new FastAppliedCE(ce, superToDirect);
    appliedCE.setSigmaStates(states);
    StructureBuilder builder = new StructureBuilder(appliedCE.getSuperStructure().getCompactStructure());
    // The copy keeps the compact cell but drops its sites, so only occupied sites are added back
    // and vacancy states show up as missing atoms.
    builder.removeAllSites();
    IStructureData compact = appliedCE.getSuperStructure().getCompactStructure();
    for (int siteNum = 0; siteNum < compact.numDefiningSites(); siteNum++) {
      if (compact.getSiteSpecies(siteNum) != Species.getVacancy()) {
        builder.addSite(compact.getSiteCoords(siteNum), compact.getSiteSpecies(siteNum));
      }
    }
    return builder;
  }

  private static void assertMapsTo(int[][] hnf, int[] states, FastAppliedCE mapped, ClusterExpansion ce) {
    // The matrix must equal the expected one exactly, not merely describe the same superlattice.
    assertArrayEquals(hnf, mapped.getSuperStructure().getSuperToDirect());
    assertArrayEquals(states, mapped.getQuickSigmaStates(null));
    FastAppliedCE expected = new FastAppliedCE(ce, hnf);
    expected.setSigmaStates(states);
    expected.activateAllGroups();
    mapped.activateAllGroups();
    // Equal correlations show the decoration is mapped consistently with the expansion, not just
    // the raw state array.
    assertArrayEquals(expected.getCorrelations(), mapped.getCorrelations());
  }

  @Test
  public void shiftedAndReorderedStructuresMapOntoTheirSupercellAndDecoration() throws Exception {
    ClusterExpansion ce = makeCE("Al Ni");
    // Determinant 4 gives four sites, decorated Ni, Al, Al, Ni.
    int[][] hnf = {{1, 0, 0}, {0, 2, 0}, {0, 1, 2}};
    int[] states = {1, 0, 0, 1};
    // Every atom moved by up to 0.2 Angstrom along each axis, and the cell strained by 2%
    StructureBuilder shifted = makeStructure(ce, hnf, states);
    Random random = new Random(5);
    for (int siteNum = 0; siteNum < shifted.numDefiningSites(); siteNum++) {
      double[] cart = shifted.getSiteCoords(siteNum).getCartesianArray();
      for (int k = 0; k < 3; k++) {
        // Each coordinate is scaled by 1.02 and then moved by a random amount in [-0.2, 0.2).
        cart[k] = 1.02 * cart[k] + 0.4 * (random.nextDouble() - 0.5);
      }
      shifted.setSiteCoordinates(siteNum, new Coordinates(cart, CartesianBasis.getInstance()));
    }
    Vector[] cell = shifted.getCellVectors();
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      // The cell is scaled by the same 2% as the positions, so atoms stay near their scaled
      // lattice sites.
      cell[vecNum] = cell[vecNum].multiply(1.02);
    }
    shifted.setCellVectors(cell);
    assertMapsTo(hnf, states, StructureMapper.mapStructure(ce, shifted), ce);

    // The sites listed backwards, in another cell of the same superlattice
    StructureBuilder original = makeStructure(ce, hnf, states);
    StructureBuilder reordered = new StructureBuilder(original);
    reordered.removeAllSites();
    for (int siteNum = original.numDefiningSites() - 1; siteNum >= 0; siteNum--) {
      reordered.addSite(original.getSiteCoords(siteNum), original.getSiteSpecies(siteNum));
    }
    cell = original.getCellVectors();
    // The new vectors are integer combinations of the original cell vectors, and the sites are
    // also listed in reverse order.
    reordered.setCellVectors(new Vector[] {cell[1].add(cell[2]), cell[2], cell[0].subtract(cell[2]).reverse()});
    assertMapsTo(hnf, states, StructureMapper.mapStructure(ce, reordered), ce);
  }

  @Test
  public void aMissingAtomIsAVacancyOnlyWhereTheLatticeAllowsOne() throws Exception {
    // Determinant 2 gives two sites. With allowed species Al, Ni, Vac, the states {2, 1} leave
    // site 0 vacant and put Ni on site 1.
    int[][] hnf = {{1, 0, 0}, {0, 1, 0}, {0, 0, 2}};
    ClusterExpansion withVacancies = makeCE("Al Ni Vac");
    int[] states = {2, 1};
    assertMapsTo(hnf, states, StructureMapper.mapStructure(withVacancies, makeStructure(withVacancies, hnf, states)), withVacancies);

    ClusterExpansion ce = makeCE("Al Ni");
    StructureBuilder structure = makeStructure(withVacancies, hnf, states);
    // The generated structure holds one Ni, and an expansion without Vac cannot leave the other
    // site empty.
    assertRefused(ce, structure, "No atom lies near the lattice site");
    // The Cu goes at the Ni position. The species is refused before the shared site is reported,
    // and the message numbers atoms from 1.
    structure.addSite(structure.getSiteCoords(0), Species.get("Cu"));
    assertRefused(ce, structure, "Atom 2 (Cu) is on a site of the parent lattice that allows only [Al, Ni]");
    // With Al replacing the Cu, the only remaining problem is the shared site.
    structure.setSiteSpecies(1, Species.get("Al"));
    assertRefused(ce, structure, "Atoms 1 and 2 lie on the same lattice site");
    // Halfway between two sites, and a cell vector 3/4 of a lattice vector
    structure.setSiteCoordinates(1, new Coordinates(new double[] {1, 1, 0}, CartesianBasis.getInstance()));
    assertRefused(ce, structure, "Atom 2 (Al) lies 1.414 Angstrom from the nearest lattice site, more than 0.707");
    Vector[] cell = structure.getCellVectors();
    cell[2] = cell[2].multiply(0.75);
    structure.setCellVectors(cell);
    assertRefused(ce, structure, "Cell vector 3");
  }

  private static void assertRefused(ClusterExpansion ce, IStructureData structure, String reason) {
    // The AssertionError from fail is not an IllegalArgumentException, so it is not caught and the
    // test fails. Any other exception type also propagates.
    try {
      StructureMapper.mapStructure(ce, structure);
      fail("mapped: " + reason);
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
    }
  }
}
