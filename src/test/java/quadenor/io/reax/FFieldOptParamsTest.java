/*
 * Tests reading a parameter list whose rows hold three integer keys followed by up to three
 * values, with optional bounds that are sorted into a minimum and a maximum.
 */
package quadenor.io.reax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFieldOptParamsTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void readsEntriesAndOrdersBoundsUpToTheFirstBlankLine() throws Exception {
    File file = m_Folder.newFile("ffield_opt.par");
    Files.write(file.toPath(), ("  2  1  1  0.0010  1.3000  1.4500\n"
        + "  2  1  4  0.0100  1.5000  1.2000  swapped\n"
        + "  1  2  1  0.0500\n"
        + "\n"
        + "  4  1  1  0.0100  0.0  1.0\n").getBytes("UTF-8"));
    FFieldOptParams params = new FFieldOptParams(file.getPath());

    // Only the three rows before the blank line are read; the row keyed 4 1 1 after it is not.
    assertEquals(3, params.numEntries());
    assertArrayEquals(new double[] {2, 1, 1, 0.001, 1.3, 1.45}, params.getEntry(0), 0);
    // The third key column is the parameter number: 4 for the second row.
    assertEquals(4, params.getParamNum(1));
    // Bounds written as 1.5 then 1.2 come back with the smaller as the minimum; the trailing word
    // does not stop the read.
    assertEquals(1.2, params.getMinimum(1), 0);
    assertEquals(1.5, params.getMaximum(1), 0);
    // A row without bounds gets infinite limits.
    assertEquals(Double.NEGATIVE_INFINITY, params.getMinimum(2), 0);
    assertEquals(Double.POSITIVE_INFINITY, params.getMaximum(2), 0);
    // getEntryValues returns the values as written, unsorted; the unread row keyed 4 1 1 gives
    // zeros.
    assertArrayEquals(new double[] {0.01, 1.5, 1.2}, params.getEntryValues(2, 1, 4), 0);
    assertArrayEquals(new double[] {0, 0, 0}, params.getEntryValues(4, 1, 1), 0);
  }
}
