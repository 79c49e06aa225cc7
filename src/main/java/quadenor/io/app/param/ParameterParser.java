package quadenor.io.app.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import quadenor.io.app.log.Status;

/**
 * Reads typed values from a {@link Parameters} file, falling back to the subclass's defaults for
 * every name the file does not give. The file may be null: then every value is a default. Blank
 * value lines never count as values, so a default of {""} means "no value".
 * <p>
 * A value that cannot be read as the asked type is logged as an error and ends the program, as
 * the program's other input errors do.
 */
public abstract class ParameterParser {

  private Parameters m_Parameters;
  private HashMap<String, String[]> m_Defaults;

  /**
   * A parser without a file: every value is a default.
   */
  protected ParameterParser() {
    this(null);
  }

  /**
   * @param file the parameter file, or null to use only the defaults
   */
  protected ParameterParser(Parameters file) {
    m_Parameters = file;
  }

  /**
   * @param file the parameter file, or null to use only the defaults
   * @param description the name of this group of parameters, for the log
   */
  protected ParameterParser(Parameters file, String description) {
    this(file);
    Status.detail("Loading " + description + " parameters...");
  }

  /**
   * @return the default value lines of every parameter this parser reads
   */
  protected abstract HashMap<String, String[]> getDefaultValues();

  /**
   * Replaces the defaults that {@link #getDefaultValues()} gives.
   *
   * @param defaults the default value lines by name
   */
  protected void setDefaults(HashMap<String, String[]> defaults) {
    m_Defaults = defaults;
  }

  /**
   * @return the parameter file this parser reads, or null if it has none
   */
  public Parameters getParameters() {
    return m_Parameters;
  }

  /**
   * @param name the parameter name
   * @return the non-blank value lines from the file if it gives the name, otherwise from the
   *     defaults; an empty array if there are none
   * @throws IllegalArgumentException if neither the file nor the defaults know the name
   */
  public String[] getParameter(String name) {
    String[] lines = (m_Parameters == null) ? null : m_Parameters.getParameter(name);
    if (lines == null) {
      HashMap<String, String[]> defaults = (m_Defaults != null) ? m_Defaults : getDefaultValues();
      lines = defaults.get(name);
    }
    if (lines == null) {
      throw new IllegalArgumentException("No value and no default for parameter " + name);
    }
    ArrayList<String> nonBlank = new ArrayList<String>();
    for (String line : lines) {
      if (line.trim().length() > 0) {
        nonBlank.add(line.trim());
      }
    }
    return nonBlank.toArray(new String[0]);
  }

  /**
   * @param name the parameter name
   * @return the first value line, or "" if there is none
   */
  public String getSingleLineParameter(String name) {
    String[] lines = getParameter(name);
    if (lines.length > 1) {
      Status.warning("Parameter " + name + " has " + lines.length + " value lines; only the first, '"
        + lines[0] + "', is used.");
    }
    return (lines.length == 0) ? "" : lines[0];
  }

  /**
   * @param name the parameter name
   * @return the value as an int
   */
  public int intValue(String name) {
    String value = getValue(name);
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      badValue(name, value, "an integer");
      return 0;
    }
  }

  /**
   * @param name the parameter name
   * @return the value as a long
   */
  public long longValue(String name) {
    String value = getValue(name);
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      badValue(name, value, "an integer");
      return 0;
    }
  }

  /**
   * @param name the parameter name
   * @return the value as a double
   */
  public double doubleValue(String name) {
    String value = getValue(name);
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      badValue(name, value, "a number");
      return 0;
    }
  }

  /**
   * @param name the parameter name
   * @return true for TRUE, T, YES or 1 and false for FALSE, F, NO or 0, in any case
   */
  public boolean isTrue(String name) {
    String value = getValue(name);
    String lower = value.toLowerCase();
    if (lower.equals("true") || lower.equals("t") || lower.equals("yes") || lower.equals("1")) {
      return true;
    }
    if (lower.equals("false") || lower.equals("f") || lower.equals("no") || lower.equals("0")) {
      return false;
    }
    badValue(name, value, "TRUE or FALSE");
    return false;
  }

  /**
   * @param name the parameter name
   * @return every whitespace-separated token of every value line, as ints
   */
  public int[] intArrayValue(String name) {
    ArrayList<String> tokens = new ArrayList<String>();
    for (String line : getParameter(name)) {
      StringTokenizer st = new StringTokenizer(line);
      while (st.hasMoreTokens()) {
        tokens.add(st.nextToken());
      }
    }
    int[] returnArray = new int[tokens.size()];
    for (int tokenNum = 0; tokenNum < returnArray.length; tokenNum++) {
      try {
        returnArray[tokenNum] = Integer.parseInt(tokens.get(tokenNum));
      } catch (NumberFormatException e) {
        badValue(name, tokens.get(tokenNum), "integers");
      }
    }
    return returnArray;
  }

  private String getValue(String name) {
    String value = getSingleLineParameter(name);
    if (value.length() == 0) {
      Status.error("No value given for parameter " + name + ".");
      System.exit(-1);
    }
    return value;
  }

  private void badValue(String name, String value, String expected) {
    Status.error("Illegal value for parameter " + name + ": '" + value + "' (expected " + expected + ").");
    System.exit(-1);
  }
}
