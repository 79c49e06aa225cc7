package quadenor.io.app.param;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import quadenor.util.IOUtils;

/**
 * The parameter file: each parameter NAME maps to its value lines, in file order. Names are not
 * case-sensitive; values keep their case and inner spaces. The format is given by
 * {@link #getHelpString()}. Defaults are not kept here: each {@link ParameterParser} supplies its
 * own for the names the file does not give.
 */
public class Parameters {

  private final LinkedHashMap<String, ArrayList<String>> m_Values = new LinkedHashMap<String, ArrayList<String>>();

  /**
   * Reads the parameter file named on the command line, or else the default file. Arguments that
   * start with '-' are switches read by the log and are skipped.
   *
   * @param args the command-line arguments; at most one of them names a file
   * @param defaultFileName the file read when the command line names none
   * @throws FileNotFoundException if the file does not exist
   * @throws IOException if the file cannot be read
   * @throws IllegalArgumentException if the command line names several files or a line of the file
   *     cannot be read
   */
  public Parameters(String[] args, String defaultFileName) throws IOException {
    String fileName = getFileName(args);
    readFile(fileName == null ? defaultFileName : fileName);
  }

  /**
   * Reads the parameter file named on the command line, if any; without one the set is empty and
   * every parser uses its defaults.
   *
   * @param args the command-line arguments
   * @throws UncheckedIOException if the named file cannot be read
   */
  public Parameters(String[] args) {
    String fileName = getFileName(args);
    if (fileName == null) {
      return;
    }
    try {
      readFile(fileName);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String getFileName(String[] args) {
    String fileName = null;
    for (String arg : args) {
      if (arg.startsWith("-")) {
        continue;
      }
      if (fileName != null) {
        throw new IllegalArgumentException("More than one parameter file given: " + fileName + ", " + arg);
      }
      fileName = arg;
    }
    return fileName;
  }

  private void readFile(String fileName) throws IOException {
    if (!new File(fileName).isFile()) {
      throw new FileNotFoundException("Parameter file not found: " + fileName);
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      ArrayList<String> lastValues = null;
      int lineNum = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        lineNum++;
        line = IOUtils.stripComment(line);
        if (line.length() == 0) {
          continue;
        }
        int equalsIndex = line.indexOf('=');
        if (equalsIndex < 0) {
          if (lastValues == null) {
            throw new IllegalArgumentException(fileName + ", line " + lineNum
              + ": value before any parameter name: " + line);
          }
          lastValues.add(line);
          continue;
        }
        String name = line.substring(0, equalsIndex).trim().toUpperCase();
        if (name.length() == 0 || name.matches(".*\\s.*")) {
          throw new IllegalArgumentException(fileName + ", line " + lineNum
            + ": expected 'NAME = value', found: " + line);
        }
        lastValues = m_Values.get(name);
        if (lastValues == null) {
          lastValues = new ArrayList<String>();
          m_Values.put(name, lastValues);
        }
        String value = line.substring(equalsIndex + 1).trim();
        if (value.length() > 0) {
          lastValues.add(value);
        }
      }
    }
  }

  /**
   * @param name the parameter name, in any case
   * @return a copy of the value lines, an empty array if the file gives the name with no value,
   *     or null if the file does not give the name
   */
  public String[] getParameter(String name) {
    ArrayList<String> values = m_Values.get(name.toUpperCase());
    return (values == null) ? null : values.toArray(new String[0]);
  }

  /**
   * @param name the parameter name, in any case
   * @return true if the file gives the name with at least one value line
   */
  public boolean containsValueFor(String name) {
    ArrayList<String> values = m_Values.get(name.toUpperCase());
    return (values != null) && !values.isEmpty();
  }

  /**
   * @return the text describing the command line and the parameter file format
   */
  public static String getHelpString() {
    return "Parameters are read from the file named on the command line, or else from parameters.txt\n"
      + "in the current directory.\n"
      + "Parameter file format:\n"
      + "  NAME = value      gives NAME its first value line (names are not case-sensitive)\n"
      + "      more value    a line without '=' is one more value line of the name above\n"
      + "  NAME = value      a name given again adds its lines to the ones before\n"
      + "  NAME =            a name with no value: an empty list or empty text\n"
      + "  # comment         text after '#' is ignored, as are blank lines and surrounding spaces\n"
      + "A parameter missing from the file takes its default value.";
  }
}
