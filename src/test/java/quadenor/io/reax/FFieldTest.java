/*
 * Tests reading, copying, changing and writing a force-field file made of sections for general
 * parameters, atoms, bonds, off-diagonal terms, angles, torsions and hydrogen bonds. Values are
 * addressed by section, entry and value index. The tests check that changes to a copy alter only
 * the copy and only two written lines, that a malformed number or an absent file fails, and that a
 * file written under a comma-decimal locale reads back.
 */
package quadenor.io.reax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FFieldTest {

  /**
   * Each section starts with a count line, and the atom and bond sections also have header lines;
   * one atom row spans four lines and one bond row spans two.
   */
  static final String FFIELD = "Test force field\n"
      + "  2       ! Number of general parameters\n"
      + "   50.0000 !Overcoordination parameter\n"
      + "    9.5469 !Overcoordination parameter\n"
      + "  1    ! Nr of atoms\n  header\n  header\n  header\n"
      + " C    1.3817   4.0000  12.0000   1.8903   0.1838   0.9000   1.1341   4.0000\n"
      + "      9.7559   2.1346   4.0000  34.9350  79.5548   5.9666   7.0000   0.0000\n"
      + "      1.2114   0.0000 202.5551   8.9539  34.9289  13.5366   0.8563   0.0000\n"
      + "     -2.8983   2.5000   1.0564   4.0000   2.9663   0.0000   0.0000   0.0000\n"
      + "  1      ! Nr of bonds\n  header\n"
      + "  1  1 158.2004  99.1897  78.0000  -0.7738  -0.4550   1.0000  37.6117   0.4147\n"
      + "         0.4590  -0.1000   9.1628   1.0000  -0.0777   6.7268   1.0000   0.0000\n"
      + "  1    ! Nr of off-diagonal terms\n"
      + "  1  1   0.1239   1.4004   9.8467   1.1210  -1.0000  -1.0000\n"
      + "  1    ! Nr of angles\n"
      + "  1  1  1  59.0573  30.7029   0.7606   0.0000   0.7180   6.2933   1.1244\n"
      + "  1    ! Nr of torsions\n"
      + "  1  1  1  1  -0.2500  34.7453   0.0288  -6.3507  -1.6000   0.0000   0.0000\n"
      + "  1    ! Nr of hydrogen bonds\n"
      + "  1  1  1   2.1200  -3.5800   1.4500  19.5000\n";

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private String write(String name, String content) throws Exception {
    File file = m_Folder.newFile(name);
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file.getPath();
  }

  @Test
  public void changedCopyWrittenReadsBackWithTheChangeOnly() throws Exception {
    FField original = new FField(write("ffield", FFIELD));
    // Changes are made on a copy, so the original must keep its values.
    FField copy = new FField(original);
    // In the general section the entry counts from 1 and the index from 0, so (1, 2, 0) is the
    // second general parameter, 9.5469.
    copy.setValue(1, 2, 0, 7.25);
    // Bond value indexes count from 1 after the two type columns: index 15 is the 1.0000 just
    // before the last value on the second bond line.
    copy.setValue(3, 1, 15, -0.5);
    String changed = m_Folder.getRoot() + "/changed";
    copy.writeFile(changed);
    FField readBack = new FField(changed);

    assertEquals(9.5469, original.getValue(1, 2, 0), 0);
    assertEquals(1.0, original.getValue(3, 1, 15), 0);
    assertEquals(7.25, readBack.getValue(1, 2, 0), 0);
    assertEquals(-0.5, readBack.getValue(3, 1, 15), 0);
    // Every other value is unchanged, in every section.
    assertEquals(50.0, readBack.getValue(1, 1, 0), 0);
    // 202.5551 is the nineteenth number after the atom symbol, on the third atom line.
    assertEquals(202.5551, readBack.getValue(2, 1, 19), 0);
    assertEquals(158.2004, readBack.getValue(3, 1, 1), 0);
    assertEquals(-1.0, readBack.getValue(4, 1, 6), 0);
    assertEquals(1.1244, readBack.getValue(5, 1, 7), 0);
    assertEquals(-6.3507, readBack.getValue(6, 1, 4), 0);
    assertEquals(19.5, readBack.getValue(7, 1, 4), 0);
    // The original is written over the same path and the two texts are compared line by line;
    // exactly the two changed lines must differ.
    String[] before = new String(Files.readAllBytes(new File(changed).toPath()), "UTF-8").split("\n");
    original.writeFile(changed);
    String[] after = new String(Files.readAllBytes(new File(changed).toPath()), "UTF-8").split("\n");
    int differing = 0;
    for (int line = 0; line < before.length; line++) {
      if (!before[line].equals(after[line])) { differing++; }
    }
    assertEquals(2, differing);
  }

  @Test
  public void malformedValueOrMissingFileFails() throws Exception {
    try {
      // Corrupting one bond value must raise a NumberFormatException.
      new FField(write("bad", FFIELD.replace("37.6117", "37.6x17")));
      fail();
    } catch (NumberFormatException expected) {
    }
    try {
      // A missing file surfaces as a RuntimeException wrapping the FileNotFoundException.
      new FField(m_Folder.getRoot() + "/absent");
      fail();
    } catch (RuntimeException expected) {
      assertTrue(expected.getCause() instanceof FileNotFoundException);
    }
  }

  @Test
  public void writtenFileReadsBackUnderACommaLocale() throws Exception {
    Locale locale = Locale.getDefault();
    // The German default locale uses a comma as its decimal separator, so the written file must
    // still parse back to -0.7738 under it.
    Locale.setDefault(Locale.GERMANY);
    try {
      String written = m_Folder.getRoot() + "/written";
      new FField(write("ffield", FFIELD)).writeFile(written);
      assertEquals(-0.7738, new FField(written).getValue(3, 1, 4), 0);
    } finally {
      // Restored in finally so that later tests run under the original locale.
      Locale.setDefault(locale);
    }
  }
}
