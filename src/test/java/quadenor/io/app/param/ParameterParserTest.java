/*
 * Tests how Parameters reads a name = value file and how a ParameterParser subclass fills in
 * missing names from its defaults. As shown here, names match regardless of case, indented lines
 * extend the previous name, and repeated names append. A # starts a comment, and blank values
 * count as no value. A value line before any name raises IllegalArgumentException, and a missing
 * file raises FileNotFoundException.
 */
package quadenor.io.app.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParameterParserTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private static class TestParser extends ParameterParser {
    /**
     * Keyed by upper-case name. Each value is an array of lines, and the map is shared by every
     * TestParser.
     */
    private static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

    static {
      DEFAULT_PARAMS.put("SIZE", new String[] {"1"});
      DEFAULT_PARAMS.put("FLAG", new String[] {"TRUE"});
      DEFAULT_PARAMS.put("BLANK", new String[] {""});
      DEFAULT_PARAMS.put("SOURCES", new String[] {"FSPECS", "ENER_IN"});
      DEFAULT_PARAMS.put("MATRIX", new String[] {"3 0 0", "0 4 0", "0 0 6"});
    }

    TestParser(Parameters file) {
      super(file, "test");
    }

    @Override
    protected HashMap<String, String[]> getDefaultValues() {
      return DEFAULT_PARAMS;
    }
  }

  private Parameters read(String text) throws IOException {
    File file = m_Folder.newFile();
    Files.write(file.toPath(), text.getBytes());
    // The written file's path goes in after -v in the argument list.
    return new Parameters(new String[] {"-v", file.getPath()}, "unused.txt");
  }

  @Test
  public void missingNamesTakeTheParsersDefaults() throws IOException {
    TestParser parser = new TestParser(read("size = 5\n"));
    // The lower-case "size" in the file matches SIZE.
    assertEquals(5, parser.intValue("SIZE"));
    assertTrue(parser.isTrue("FLAG"));
    assertArrayEquals(new String[] {"FSPECS", "ENER_IN"}, parser.getParameter("SOURCES"));
    // Defaults live in the parser, so the Parameters object holds only what the file gave and has
    // nothing for FLAG.
    assertNull(parser.getParameters().getParameter("FLAG"));
    // With a null Parameters, every value comes from the defaults.
    TestParser noFile = new TestParser(null);
    assertEquals(1, noFile.intValue("SIZE"));
    assertEquals("", new TestParser(new Parameters(new String[0])).getSingleLineParameter("BLANK"));
  }

  @Test
  public void blankValuesAreNoValues() throws IOException {
    TestParser defaults = new TestParser(null);
    // Blank lines are dropped, leaving no values, while the single-line form still returns "".
    assertEquals(0, defaults.getParameter("BLANK").length);
    assertEquals("", defaults.getSingleLineParameter("BLANK"));
    Parameters file = read("SOURCES =   # no source at all\n\nBLANK = x\n");
    // The trailing comment is stripped, leaving SOURCES with no value.
    assertArrayEquals(new String[0], file.getParameter("SOURCES"));
    assertFalse(file.containsValueFor("SOURCES"));
    TestParser parser = new TestParser(file);
    // A name present with an empty value does not fall back to the two default SOURCES.
    assertEquals(0, parser.getParameter("SOURCES").length);
    assertEquals("x", parser.getSingleLineParameter("BLANK"));
  }

  @Test
  public void valueLinesFollowTheirNameAndRepeatedNamesAppend() throws IOException {
    Parameters file = read("# comment\nRUN = help\n   get_supercells\nmatrix =\n 1 0 0\n  0 1 0\n"
      + "Run = Get_Clust   # case and inner spaces kept\nmatrix = 0 0  2\n");
    TestParser parser = new TestParser(file);
    // The indented line joins RUN, and the later Run line appends with its case kept.
    assertArrayEquals(new String[] {"help", "get_supercells", "Get_Clust"}, parser.getParameter("RUN"));
    assertArrayEquals(new String[] {"1 0 0", "0 1 0", "0 0  2"}, parser.getParameter("MATRIX"));
    // All three matrix lines split into 9 ints, and the double space parses fine.
    assertArrayEquals(new int[] {1, 0, 0, 0, 1, 0, 0, 0, 2}, parser.intArrayValue("MATRIX"));
    assertTrue(file.containsValueFor("run"));
  }

  @Test
  public void unreadableFilesThrow() throws IOException {
    try {
      read("  stray value\nRUN = help\n");
      fail("a value line before any name was accepted");
    } catch (IllegalArgumentException e) {
      // The error message names the offending line.
      assertTrue(e.getMessage(), e.getMessage().contains("line 1"));
    }
    try {
      // With no arguments the default file name is read, and no such file exists here.
      new Parameters(new String[0], new File(m_Folder.getRoot(), "parameters.txt").getPath());
      fail("a missing file was accepted");
    } catch (FileNotFoundException e) {
      assertTrue(e.getMessage().contains("parameters.txt"));
    }
  }
}
