/*
 * Checks that an SCEL file written from integer matrices and their sizes reads back unchanged.
 */
package quadenor.io.structure;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCELTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void writtenFileReadsBack() throws Exception {
    // The matrices may differ in size, here 3 by 3 and 2 by 2; the sizes 1 and 2 equal their
    // determinants.
    int[][][] cells = {{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, {{2, 0}, {1, 1}}};
    String fileName = new File(m_Folder.getRoot(), "SCEL").getPath();
    new SCEL(cells, new int[] {1, 2}).writeFile(fileName);
    SCEL scel = new SCEL(fileName);
    assertArrayEquals(cells, scel.getSuperToDirects());
    assertArrayEquals(new int[] {1, 2}, scel.getSizes());
  }
}
