/*
 * Checks that diffPOSCAR writes one tab-separated line per site. Each line holds numeric columns,
 * the species and the 1-based site number.
 */
package quadenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;

public class VASPUtilsTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /**
   * The cell is 4 x 4 x 5 with one Na and one Cl in Direct coordinates, so each test file differs
   * only in the site lines.
   */
  private String poscar(String name, String sites) throws Exception {
    File file = m_Folder.newFile(name);
    Files.write(file.toPath(), ("NaCl\n1.0\n4 0 0\n0 4 0\n0 0 5\nNa Cl\n1 1\nDirect\n" + sites).getBytes("UTF-8"));
    return file.getPath();
  }

  @Test
  public void writesTheDifferenceOfEachSite() throws Exception {
    String first = poscar("POSCAR", "0 0 0\n0.5 0.5 0.5\n");
    String second = poscar("CONTCAR", "0.25 0 0\n0.5 0.5 0.1\n");
    String out = m_Folder.getRoot() + "/diff.txt";
    VASPUtils.diffPOSCAR(first, second, out, new Species[] {Species.get("Na"), Species.get("Cl")});

    List<String> lines = Files.readAllLines(new File(out).toPath());
    assertEquals(2, lines.size());
    String[] na = lines.get(0).split("\t");
    String[] cl = lines.get(1).split("\t");
    assertArrayEquals(new String[] {"Na", "1"}, new String[] {na[4], na[5]});
    // Na moves 0.25 along the 4 A vector, 1 A. Column 0 is first minus second, 0 - 1 = -1, and
    // column 3 is 1, the size of that shift.
    assertEquals(-1, Double.parseDouble(na[0]), 1E-12);
    assertEquals(1, Double.parseDouble(na[3]), 1E-12);
    assertArrayEquals(new String[] {"Cl", "2"}, new String[] {cl[4], cl[5]});
    // Cl's third coordinate goes from 0.5 to 0.1 of 5 A, from 2.5 to 0.5, so column 2 is 2.
    assertEquals(2, Double.parseDouble(cl[2]), 1E-12);
  }
}
