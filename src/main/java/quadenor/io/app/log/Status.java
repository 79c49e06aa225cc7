package quadenor.io.app.log;

/**
 * The program log. Every line goes through one of five levels, from the most to the least
 * important: error, warning, flow, basic and detail. By default everything but detail is printed;
 * errors and warnings go to standard error, the rest to standard output.
 * <p>
 * The defaults work before {@link #initFromArgs(String[])} is called, so library classes can log
 * without any set-up. Logging never ends the program: callers decide what follows an error.
 */
public final class Status {

  /** Errors: the program cannot go on as asked. */
  public static final int ERROR = 0;

  /** Warnings: something odd that the program works around. */
  public static final int WARNING = 1;

  /** Program flow: what is being read, built or written. */
  public static final int FLOW = 2;

  /** Results: counts, scores and other normal output. */
  public static final int BASIC = 3;

  /** Details: one line per item. */
  public static final int DETAIL = 4;

  private static int m_Level = BASIC;
  private static boolean m_HelpMode = false;

  private Status() {
  }

  /**
   * Reads the logging and help switches from the command line. Arguments that do not start with
   * '-' belong to the parameter file reader and are skipped here.
   *
   * @param args the command-line arguments
   * @throws IllegalArgumentException for a switch this class does not know
   */
  public static void initFromArgs(String[] args) {
    m_Level = BASIC;
    m_HelpMode = false;
    for (String arg : args) {
      if (!arg.startsWith("-")) {
        continue;
      }
      String lower = arg.toLowerCase();
      if (lower.equals("-h") || lower.equals("-help") || lower.equals("--help")) {
        m_HelpMode = true;
      } else if (lower.equals("-v") || lower.equals("-verbose")) {
        m_Level = DETAIL;
      } else if (lower.equals("-q") || lower.equals("-quiet")) {
        m_Level = WARNING;
      } else {
        throw new IllegalArgumentException("Unknown command line switch: " + arg);
      }
    }
  }

  /**
   * @return true if the help switch was given
   */
  public static boolean helpMode() {
    return m_HelpMode;
  }

  /**
   * @return the text describing the switches this class reads
   */
  public static String getHelpString() {
    return "Command line switches:\n"
      + "  -h, -help      print this help and stop\n"
      + "  -v, -verbose   also print the detail lines (one line per item)\n"
      + "  -q, -quiet     print only warnings and errors\n"
      + "Errors and warnings go to standard error, everything else to standard output.";
  }

  /**
   * Logs an error. It does not end the program.
   *
   * @param message the text; null is printed as "null"
   */
  public static void error(String message) {
    print(ERROR, "ERROR: " + message);
  }

  /**
   * Logs a warning.
   *
   * @param message the text
   */
  public static void warning(String message) {
    print(WARNING, "WARNING: " + message);
  }

  /**
   * Logs a line of program flow.
   *
   * @param message the text
   */
  public static void flow(String message) {
    print(FLOW, message);
  }

  /**
   * Logs a result line.
   *
   * @param message the text
   */
  public static void basic(String message) {
    print(BASIC, message);
  }

  /**
   * Logs a detail line, printed only with the verbose switch.
   *
   * @param message the text
   */
  public static void detail(String message) {
    print(DETAIL, message);
  }

  private static void print(int level, String message) {
    if (level > m_Level) {
      return;
    }
    if (level <= WARNING) {
      System.err.println(message);
    } else {
      System.out.println(message);
    }
  }
}
