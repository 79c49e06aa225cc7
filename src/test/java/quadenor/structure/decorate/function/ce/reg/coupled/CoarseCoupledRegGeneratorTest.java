package quadenor.structure.decorate.function.ce.reg.coupled;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.clusterexpansion.PRIM;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.reg.DummyCERegGenerator;

public class CoarseCoupledRegGeneratorTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /**
   * Simple cubic 3 A lattice of ternary sites with an O at (1/2, 0, 0): the O makes x special, so
   * the 3 A pairs along x and along y, z are different groups of the same shape, and so are the
   * 4.24 A pairs in the xy/xz and yz planes. Each pair group has three function groups; only the
   * same function group of congruent groups is coupled.
   */
  @Test
  public void couplesExactlyTheCongruentFunctionGroups() throws Exception {
    File file = m_Folder.newFile("PRIM");
    Files.write(file.toPath(), ("tetragonal\n1.0\n3 0 0\n0 3 0\n0 0 3\nAu O\n1 1\nDirect\n"
        + "0 0 0 Au Cu Ag\n0.5 0 0 O\n").getBytes());
    ClusterExpansion expansion = new ClusterExpansion(new PRIM(file.getPath(), true));
    expansion.appendClusters(1, 1);
    expansion.appendClusters(2, 4.5);
    ClusterGroup[] groups = expansion.getAllGroups(true);
    assertEquals(6, groups.length);

    CoarseCoupledRegGenerator generator = new CoarseCoupledRegGenerator(new DummyCERegGenerator(groups), groups);
    double[][] regularizer = generator.getRegularizer(new double[0], null);
    // Variables: empty 1, point 2, then four pair groups of 3 function groups each.
    assertEquals(1 + 2 + 4 * 3, regularizer.length);
    for (int var1 = 0; var1 < regularizer.length; var1++) {
      for (int var2 = 0; var2 < regularizer.length; var2++) {
        int group1 = generator.getGroupForVar(var1);
        int group2 = generator.getGroupForVar(var2);
        double lengthKey1 = groups[group1].getMaxDistance();
        double lengthKey2 = groups[group2].getMaxDistance();
        boolean coupled = var1 != var2 && group1 >= 2 && group2 >= 2 && Math.abs(lengthKey1 - lengthKey2) < 1E-6
            && generator.getFunctGroupForVar(var1) == generator.getFunctGroupForVar(var2);
        double expected = var1 == var2 ? (group1 >= 2 ? 1E7 : 0) : (coupled ? -1E7 : 0);
        assertEquals("entry " + var1 + ", " + var2, expected, regularizer[var1][var2], 1E-3);
      }
    }
  }
}
