/*
 * Checks FastAppliedCE correlations in two ways. The first compares them with values counted by
 * hand for an ordered fcc supercell. The second applies random single-site changes and compares
 * the incrementally updated correlations with those of a new FastAppliedCE evaluated from the same
 * states.
 */
package quadenor.structure.decorate.function.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.clusterexpansion.PRIM;

public class FastAppliedCETest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private ClusterExpansion makeCE(String prim) throws Exception {
    File file = m_Folder.newFile();
    Files.write(file.toPath(), prim.getBytes());
    return new ClusterExpansion(new PRIM(file.getPath(), true));
  }

  @Test
  public void l12InTheCubicCellHasTheCorrelationsCountedByHand() throws Exception {
    ClusterExpansion ce = makeCE("fcc\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl\n1\nDirect\n0 0 0 Al Ni\n");
    ce.appendClusters(1, 1);
    ce.appendClusters(2, 4.1); // nearest (2.83) and second (4) neighbours
    // This matrix has determinant 4, so the supercell is the 4-site conventional cube.
    FastAppliedCE appliedCE = new FastAppliedCE(ce, new int[][] {{-1, 1, 1}, {1, -1, 1}, {1, 1, -1}});
    appliedCE.activateGroups(ce.getAllGroups(false));
    // Al3Ni, with Al -1 and Ni +1: point (-3 + 1) / 4; of the 24 nearest-neighbour bonds per cell,
    // 12 are Al-Al and 12 Al-Ni; second neighbours join sites of one simple-cubic sublattice.
    appliedCE.setSigmaStates(new int[] {1, 0, 0, 0});
    double[][] correlations = appliedCE.getCorrelations();
    assertNull(correlations[0]);
    assertArrayEquals(new double[] {-0.5}, correlations[1], 1E-12);
    // The nearest-neighbour pairs give (12 * (+1) + 12 * (-1)) / 24 = 0.
    assertArrayEquals(new double[] {0}, correlations[2], 1E-12);
    // Second neighbours join like sites only, so every product is (-1)(-1) or (+1)(+1), which
    // gives 1.
    assertArrayEquals(new double[] {1}, correlations[3], 1E-12);
    assertArrayEquals(new double[] {0.75, 0.25}, appliedCE.getSigmaConcentations(), 1E-12);
  }

  @Test
  public void siteChangesUpdateTheCorrelationsAsAFreshComputation() throws Exception {
    // Ternary cations and a fixed O; in the 1 x 1 x 3 cell some pairs join a site to its own image
    ClusterExpansion ce = makeCE("rock salt\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl O\n1 1\nDirect\n"
        + "0 0 0 Al Ni Cu\n0.5 0.5 0.5\n");
    ce.appendClusters(1, 1);
    ce.appendClusters(2, 4.5);
    ce.appendClusters(3, 3);
    // The supercell has determinant 3, which gives three cation sites; O is fixed and has no sigma
    // state.
    int[][] superToDirect = {{1, 0, 0}, {0, 1, 0}, {0, 0, 3}};
    FastAppliedCE appliedCE = new FastAppliedCE(ce, superToDirect);
    appliedCE.activateAllGroups();
    assertEquals(3, appliedCE.numSigmaSites());
    Random random = new Random(7);
    for (int step = 0; step < 30; step++) {
      // A random state 0 to 2 goes on a random one of the three sites; the change is then
      // reflected in the correlations of appliedCE by incremental update.
      appliedCE.setSigmaState(random.nextInt(3), random.nextInt(3));
      FastAppliedCE fresh = new FastAppliedCE(ce, superToDirect);
      // The states are set before the groups are activated, so the correlations of fresh are
      // summed entirely from the final states.
      fresh.setSigmaStates(appliedCE.getQuickSigmaStates(null));
      fresh.activateAllGroups();
      double[][] expected = fresh.getCorrelations();
      double[][] correlations = appliedCE.getCorrelations();
      for (int groupNum = 0; groupNum < expected.length; groupNum++) {
        assertArrayEquals("step " + step + ", group " + groupNum, expected[groupNum], correlations[groupNum], 1E-12);
      }
    }
  }
}
