package quadenor.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * File helpers: copying files, reading text files with '#' comments and reading results out of
 * VASP output.
 */
public class IOUtils {

  /**
   * @param line a line of a text file
   * @return the line without its comment (any text from the first '#') and outer whitespace
   */
  public static String stripComment(String line) {
    int commentStart = line.indexOf('#');
    return (commentStart < 0 ? line : line.substring(0, commentStart)).trim();
  }

  /**
   * @param fileName the text file to read
   * @return its lines without comments (see stripComment), leaving out those then blank
   * @throws IOException if the file cannot be read
   */
  public static ArrayList<String> readDataLines(String fileName) throws IOException {
    ArrayList<String> result = new ArrayList<String>();
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = stripComment(line);
        if (line.length() > 0) {
          result.add(line);
        }
      }
    }
    return result;
  }

  /**
   * Copies a file.
   *
   * @param from the path of the file to copy
   * @param to the path of the copy
   * @param overwrite true to replace a file already at the destination; if false and the
   *        destination exists, an IOException is thrown
   * @throws IOException if the source cannot be read or the copy cannot be written
   */
  public static void copy(String from, String to, boolean overwrite) throws IOException {
    if (overwrite) {
      Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    } else {
      Files.copy(Paths.get(from), Paths.get(to));
    }
  }

  /**
   * Reads the final energy from the console output (stdout) of a VASP run.  VASP writes one line
   * per ionic step, such as <code>   3 F= -.35123456E+02 E0= -.35120000E+02  d E =-.1E-02</code>;
   * the energy of the last such line is returned.
   *
   * @param stdoutPath the path of the file holding VASP's console output
   * @param useE0 true to return the energy extrapolated to zero smearing (E0), false to return
   *        the free energy (F)
   * @return the energy in eV
   * @throws IOException if the file cannot be read or holds no ionic-step energy
   */
  public static double readVASPEnergy(String stdoutPath, boolean useE0) throws IOException {
    String key = useE0 ? "E0=" : "F=";
    String lastValue = null;
    try (BufferedReader reader = new BufferedReader(new FileReader(stdoutPath))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Only ionic-step lines carry both labels.
        if (line.indexOf("F=") < 0 || line.indexOf("E0=") < 0) {
          continue;
        }
        String rest = line.substring(line.indexOf(key) + key.length()).trim();
        String[] tokens = rest.split("\\s+");
        lastValue = tokens[0];
      }
    }
    if (lastValue == null) {
      throw new IOException("No energy (" + key + ") found in VASP output " + stdoutPath);
    }
    try {
      return Double.parseDouble(lastValue);
    } catch (NumberFormatException e) {
      throw new IOException("Could not read energy '" + lastValue + "' in VASP output " + stdoutPath, e);
    }
  }
}
