/*
 * Builds ClusterExpansions from PRIM text written to temporary files and checks the orbits that
 * appendClusters generates. It checks their multiplicities per primitive cell, the distances
 * within an orbit, and how site functions are split into function groups when a ternary sublattice
 * sits beside a fixed site.
 */
package quadenor.structure.decorate.function.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;

public class ClusterExpansionTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /**
   * PRIM reads from a file path, so the text is written first; the rule supplies a new file for
   * each call and deletes it after the test.
   */
  private ClusterExpansion makeCE(String prim) throws Exception {
    File file = m_Folder.newFile();
    Files.write(file.toPath(), prim.getBytes());
    return new ClusterExpansion(new PRIM(file.getPath(), true));
  }

  private static int[] getMultiplicities(ClusterExpansion ce) {
    ClusterGroup[] groups = ce.getAllGroups(true);
    int[] result = new int[groups.length];
    for (int groupNum = 0; groupNum < groups.length; groupNum++) {
      result[groupNum] = groups[groupNum].getMultiplicity();
    }
    return result;
  }

  @Test
  public void hcpOrbitsCountTheClustersPerPrimitiveCell() throws Exception {
    // Ideal-ish hcp, a = 3, c = 5: in-plane pairs at 3.000, out-of-plane pairs at 3.041
    ClusterExpansion ce = makeCE("hcp\n1.0\n3 0 0\n-1.5 2.598076211 0\n0 0 5\nMg\n2\nDirect\n"
        + "0.333333333 0.666666667 0.25 Mg Cd\n0.666666667 0.333333333 0.75 Mg Cd\n");
    ce.appendClusters(1, 0);
    ce.appendClusters(2, 3.2);
    ce.appendClusters(2, 3.2); // Known orbits are not added twice
    // Each hcp site has 6 in-plane and 6 out-of-plane neighbours, and each pair is shared by its
    // two sites, so each pair orbit has 6 * 2 / 2 = 6 pairs per cell. The out-of-plane distance is
    // sqrt(a^2 / 3 + c^2 / 4) = sqrt(9.25), about 3.041.
    assertArrayEquals(new int[] {1, 2, 6, 6}, getMultiplicities(ce));
    ClusterGroup outOfPlane = ce.getClusterGroup(3);
    for (int clusterNum = 0; clusterNum < outOfPlane.numPrimClusters(); clusterNum++) {
      Coordinates[] cluster = outOfPlane.getPrimClusterCoords(clusterNum);
      assertEquals(3.041, cluster[0].distanceFrom(cluster[1]), 1E-3);
    }
  }

  @Test
  public void ternarySublatticeWithSpectatorGetsSeveralFunctionGroups() throws Exception {
    // Rock salt: Al/Ni/Cu on the fcc cation sites, O fixed; the O sites are in no cluster
    ClusterExpansion ce = makeCE("rock salt\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl O\n1 1\nDirect\n"
        + "0 0 0 Al Ni Cu\n0.5 0.5 0.5\n");
    ce.appendClusters(1, 0);
    ce.appendClusters(2, 4.5);
    ce.appendClusters(3, 3);
    // The cation fcc sublattice has conventional edge 4. Nearest pairs at 2.83 give 6 per cell and
    // second pairs at 4.0 give 3. Each site lies in 24 nearest-neighbour triangles, which gives 24
    // / 3 = 8 per cell.
    assertArrayEquals(new int[] {1, 1, 6, 3, 8}, getMultiplicities(ce));
    assertEquals(2, ce.getClusterGroup(1).numFunctionGroups());
    ClusterGroup pair = ce.getClusterGroup(2);
    assertEquals(3, pair.numFunctionGroups());
    assertArrayEquals(new int[] {1, 2}, pair.getFunctionsForFunctionGroup(1));
    assertArrayEquals(new int[] {1, 0}, pair.getSiteFunctions(1));
    // Triangle functions grouped by the number of second site functions: 0, 1, 2 or 3
    assertEquals(4, ce.getClusterGroup(4).numFunctionGroups());
    assertEquals(3, ce.getClusterGroup(4).getFunctionsForFunctionGroup(1).length);
  }
}
