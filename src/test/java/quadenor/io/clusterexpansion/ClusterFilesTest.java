/*
 * Tests the cluster files of a cluster expansion built on a two-site hcp PRIM file. CLUST and
 * FCLUST files are written in both the direct and the Cartesian basis. Each file is merged into a
 * fresh expansion, which must give the same number of groups and rewrite to the same text. The
 * test also reads back the active flags of CLUST and the candidate, included and forced states of
 * eci.in.
 */
package quadenor.io.clusterexpansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.location.basis.CartesianBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;

public class ClusterFilesTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private String path(String name) {
    return new File(m_Folder.getRoot(), name).getPath();
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(m_Folder.getRoot(), name).toPath()));
  }

  private ClusterExpansion makeCE() throws Exception {
    // Two sites per cell (hcp), so the orbits hold clusters starting on either site
    Files.write(new File(m_Folder.getRoot(), "PRIM").toPath(), ("hcp\n1.0\n3 0 0\n-1.5 2.598076211 0\n0 0 5\nMg\n2\n"
        + "Direct\n0.333333333 0.666666667 0.25 Mg Cd Zn\n0.666666667 0.333333333 0.75 Mg Cd Zn\n").getBytes());
    // With the true flag, PRIM reads the species listed after each position as that site's allowed
    // species.
    return new ClusterExpansion(new PRIM(path("PRIM"), true));
  }

  @Test
  public void clusterFilesReadBackIntoTheSameGroups() throws Exception {
    ClusterExpansion ce = makeCE();
    ce.appendClusters(1, 0);
    ce.appendClusters(2, 3.2);
    ce.appendClusters(3, 3.2);
    new CLUST(ce).writeFile(path("CLUST"));
    new CLUST(ce).writeFile(path("cart_CLUST"), CartesianBasis.getInstance());
    new FCLUST(ce).writeFile(path("FCLUST"));
    new FCLUST(ce).writeFile(path("cart_FCLUST"), CartesianBasis.getInstance());

    // Each file, read into a new expansion, gives back the same groups and so the same files
    String[] names = {"CLUST", "cart_CLUST", "FCLUST", "cart_FCLUST"};
    for (String name : names) {
      ClusterExpansion copy = makeCE();
      boolean cartesian = name.startsWith("cart");
      if (name.endsWith("FCLUST")) {
        // Each file is read in the basis it was written in: Cartesian for the cart_ files,
        // otherwise the direct basis of the copy's base structure.
        copy.mergeClusterGroups(new FCLUST(path(name), cartesian ? CartesianBasis.getInstance() : copy.getBaseStructure().getDirectBasis()));
      } else {
        copy.mergeClusterGroups(new CLUST(path(name), cartesian ? CartesianBasis.getInstance() : copy.getBaseStructure().getDirectBasis()));
      }
      assertEquals(name, ce.numGroups(), copy.numGroups());
      // The copies are written in the default basis and compared as text with the first
      // default-basis files, so reading from the Cartesian files must recover exactly the same
      // clusters.
      new CLUST(copy).writeFile(path("CLUST.2"));
      new FCLUST(copy).writeFile(path("FCLUST.2"));
      assertEquals(name, read("CLUST"), read("CLUST.2"));
      assertEquals(name, read("FCLUST"), read("FCLUST.2"));
    }

    // The user's active flags are read back
    Files.write(new File(m_Folder.getRoot(), "CLUST").toPath(), read("CLUST").replace("mult 6 functions 3 active T",
        "mult 6 functions 3 active F").getBytes());
    // The replace sets to F every group written with multiplicity 6, three functions and active T;
    // after it, group 2 is expected to read inactive while group 1 stays active.
    CLUST clust = new CLUST(path("CLUST"), ce.getBaseStructure().getDirectBasis());
    assertTrue(clust.isGroupActive(1));
    assertFalse(clust.isGroupActive(2));
    // A group number with no entry in the file reads as inactive rather than failing.
    assertFalse(clust.isGroupActive(99));
  }

  @Test
  public void eciInReadsBackTheStates() throws Exception {
    ClusterExpansion ce = makeCE();
    ce.appendClusters(2, 3.2);
    ECIIn eciIn = new ECIIn(ce, ECIIn.IGNORE_ECI());
    eciIn.setCandidateGroup(1);
    eciIn.setIncludeGroup(2);
    eciIn.writeFile(path("eci.in"));
    // A line forcing group 7 is appended by hand to the written file.
    Files.write(new File(m_Folder.getRoot(), "eci.in").toPath(), (read("eci.in") + "7 force\n").getBytes());
    ECIIn copy = new ECIIn(path("eci.in"));
    // The counts show the states nest: forced group 7 also counts as included and as a candidate,
    // so the candidates are groups 1, 2 and 7 and the included groups are 2 and 7.
    assertEquals(3, copy.numCandidateGroups());
    assertEquals(2, copy.numIncludedGroups());
    assertEquals(1, copy.numForcedGroups());
    // Group 0 was never set and is not a candidate.
    assertFalse(copy.isGroupCandidate(0));
    assertTrue(copy.isGroupCandidate(1) && !copy.isGroupIncluded(1));
    assertTrue(copy.isGroupIncluded(2) && !copy.isGroupForced(2));
  }
}
