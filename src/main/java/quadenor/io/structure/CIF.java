/*
 * The constructor reads every line, tokenizes it, and parse fills two shared tables: single tag
 * values and loops. buildCell turns the cell parameters from the tag values into m_CellVectors.
 * buildSites needs those vectors for its direct basis, so it must run after buildCell. It expands
 * the site loop by the symmetry operations into the arrays the IStructureData getters return. Any
 * IOException or RuntimeException in these steps is rewrapped with the file name.
 */
package quadenor.io.structure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.IStructureData;

/**
 * Reads a structure from a CIF file, applying its symmetry operations to the listed sites. It reads
 * the first data block: the cell (_cell_length_a/b/c, _cell_angle_alpha/beta/gamma, in Angstroms
 * and degrees), the symmetry operations (_symmetry_equiv_pos_as_xyz or
 * _space_group_symop_operation_xyz, strings such as "-x+1/2, y, z"; the identity if none are
 * given) and the asymmetric unit (_atom_site_fract_x/y/z with _atom_site_type_symbol, or else
 * _atom_site_label, naming the species). Each site is mapped by every operation into the cell;
 * images within DUPLICATE_TOLERANCE of a site already listed are dropped. Occupancies are ignored.
 */
public class CIF implements IStructureData {

  /** Images of sites closer than this (in Angstroms) count as one site. */
  public static final double DUPLICATE_TOLERANCE = 1E-2;

  private static final String[] SYMOP_TAGS = {"_symmetry_equiv_pos_as_xyz", "_space_group_symop_operation_xyz"};
  /**
   * Group 1 is a capitalized element symbol and group 2 an optional charge such as 2+ or 1.5-. The
   * trailing .* lets labels such as Fe1 or O2a match, keeping only Fe or O, since a digit without
   * a sign is not a charge.
   */
  private static final Pattern SPECIES_NAME = Pattern.compile("([A-Z][a-z]?)(\\d*(?:\\.\\d+)?[+-])?.*");

  private String m_Description = "Unknown Structure";
  /**
   * Keys are lower-cased tag names. A tag given twice keeps its last value.
   */
  private final HashMap<String, String> m_Values = new HashMap<String, String>();
  private final ArrayList<Loop> m_Loops = new ArrayList<Loop>();

  private Vector[] m_CellVectors;
  private Coordinates[] m_SiteCoords;
  private Species[] m_SiteSpecies;

  /**
   * @param fileName the file to read
   */
  public CIF(String fileName) {
    try {
      parse(tokenize(Files.readAllLines(Paths.get(fileName))));
      buildCell();
      buildSites();
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading CIF file " + fileName + ": " + e.getMessage(), e);
    }
  }

  /** A token of the file; quoted values are never tags or keywords. */
  private static class Token {
    private final String m_Text;
    private final boolean m_Quoted;

    private Token(String text, boolean quoted) {
      m_Text = text;
      m_Quoted = quoted;
    }

    private boolean isKeyword(String prefix) {
      // The text is lower-cased first, so DATA_ and Loop_ match too. Callers must therefore pass
      // lower-case prefixes.
      return !m_Quoted && m_Text.toLowerCase().startsWith(prefix);
    }
  }

  /** A loop_: its tags and its values, row after row. */
  private static class Loop {
    private final ArrayList<String> m_Tags = new ArrayList<String>();
    private final ArrayList<String> m_Values = new ArrayList<String>();

    private int numRows() {
      // The division is exact because parse rejects any loop whose value count is not a multiple
      // of its tag count.
      return m_Values.size() / m_Tags.size();
    }

    private String get(int row, String tag) {
      int column = m_Tags.indexOf(tag);
      // Values are stored row by row, so column c of row r sits at r * tags + c. For example, with
      // 3 tags, row 2 column 1 is index 7. An unknown tag gives null rather than an exception.
      return (column < 0) ? null : m_Values.get(row * m_Tags.size() + column);
    }
  }

  private static List<Token> tokenize(List<String> lines) {
    ArrayList<Token> tokens = new ArrayList<Token>();
    for (int lineNum = 0; lineNum < lines.size(); lineNum++) {
      String line = lines.get(lineNum);
      // A text field opens only with ';' in the first column. The text after the closing ';' is
      // dropped, and the for loop's increment steps past that closing line.
      if (line.startsWith(";")) {
        // A text field runs to the next line starting with ';'
        StringBuilder text = new StringBuilder(line.substring(1));
        while (++lineNum < lines.size() && !lines.get(lineNum).startsWith(";")) {
          text.append('\n').append(lines.get(lineNum));
        }
        tokens.add(new Token(text.toString().trim(), true));
        continue;
      }
      int pos = 0;
      while (pos < line.length()) {
        char c = line.charAt(pos);
        if (Character.isWhitespace(c)) {
          pos++;
        } else if (c == '#') {
          // '#' starts a comment only where a token would begin. Inside a bare token the else
          // branch keeps it.
          break;
        } else if (c == '\'' || c == '"') {
          // A quote closes only when followed by whitespace or the end of the line
          int end = pos + 1;
          // For example, 'a'b c' gives the single token a'b c, because the middle quote is
          // followed by a letter.
          while (end < line.length() && !(line.charAt(end) == c
              && (end + 1 == line.length() || Character.isWhitespace(line.charAt(end + 1))))) {
            end++;
          }
          // If the quote never closes, end equals the line length, the token runs to the end of
          // the line, and pos = end + 1 ends the scan.
          tokens.add(new Token(line.substring(pos + 1, Math.min(end, line.length())), true));
          pos = end + 1;
        } else {
          int end = pos;
          while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
          }
          tokens.add(new Token(line.substring(pos, end), false));
          pos = end;
        }
      }
    }
    return tokens;
  }

  private void parse(List<Token> tokens) throws IOException {
    boolean inBlock = false;
    int index = 0;
    while (index < tokens.size()) {
      Token token = tokens.get(index);
      if (token.isKeyword("data_")) {
        if (inBlock) {
          break; // only the first data block
        }
        inBlock = true;
        // The block name after "data_" becomes the description.
        m_Description = token.m_Text.substring(5);
        index++;
      } else if (token.isKeyword("loop_")) {
        Loop loop = new Loop();
        index++;
        // Tags run until the first token that is not a tag. Values run until the next tag, loop_
        // or data_. A quoted value can never end a loop, because isKeyword is false for quoted
        // tokens.
        while (index < tokens.size() && tokens.get(index).isKeyword("_")) {
          loop.m_Tags.add(tokens.get(index++).m_Text.toLowerCase());
        }
        while (index < tokens.size() && !tokens.get(index).isKeyword("_") && !tokens.get(index).isKeyword("loop_")
            && !tokens.get(index).isKeyword("data_")) {
          loop.m_Values.add(tokens.get(index++).m_Text);
        }
        // For example, 4 tags with 10 values throw here, as does a loop_ followed directly by
        // values.
        if (loop.m_Tags.isEmpty() || loop.m_Values.size() % loop.m_Tags.size() != 0) {
          throw new IOException("A loop has " + loop.m_Values.size() + " values for " + loop.m_Tags.size() + " tags.");
        }
        m_Loops.add(loop);
      } else if (token.isKeyword("_")) {
        if (index + 1 >= tokens.size()) {
          throw new IOException("No value for " + token.m_Text);
        }
        // The next token is taken as the value whatever it is, including a quoted text field.
        m_Values.put(token.m_Text.toLowerCase(), tokens.get(index + 1).m_Text);
        index += 2;
      } else {
        index++; // global_, save frames and stray values are skipped
      }
    }
  }

  /**
   * Only the first loop that holds the tag is returned.
   */
  private Loop findLoop(String tag) {
    for (Loop loop : m_Loops) {
      if (loop.m_Tags.contains(tag)) {
        return loop;
      }
    }
    return null;
  }

  /** A number without its standard uncertainty: "5.431(2)" gives 5.431. */
  private static double parseNumber(String value) {
    int paren = value.indexOf('(');
    // A value such as "?" makes parseDouble throw, and the constructor reports that with the file
    // name.
    return Double.parseDouble(paren < 0 ? value : value.substring(0, paren));
  }

  private double getNumber(String tag) throws IOException {
    String value = m_Values.get(tag);
    if (value == null) {
      throw new IOException("Missing " + tag);
    }
    return parseNumber(value);
  }

  private void buildCell() throws IOException {
    double a = getNumber("_cell_length_a");
    double b = getNumber("_cell_length_b");
    double c = getNumber("_cell_length_c");
    double cosAlpha = Math.cos(Math.toRadians(getNumber("_cell_angle_alpha")));
    double cosBeta = Math.cos(Math.toRadians(getNumber("_cell_angle_beta")));
    double gamma = Math.toRadians(getNumber("_cell_angle_gamma"));
    // The vector a lies along x and b in the xy plane. The components of c follow from c·a = ac
    // cos(beta) and c·b = bc cos(alpha). For example, with all angles at 90 degrees, cx and cy are
    // about 0 and cz is c.
    double cx = c * cosBeta;
    double cy = c * (cosAlpha - cosBeta * Math.cos(gamma)) / Math.sin(gamma);
    // Angles that cannot form a cell make the argument negative, so cz becomes NaN.
    double cz = Math.sqrt(c * c - cx * cx - cy * cy);
    m_CellVectors = new Vector[] {
      new Vector(new double[] {a, 0, 0}),
      new Vector(new double[] {b * Math.cos(gamma), b * Math.sin(gamma), 0}),
      new Vector(new double[] {cx, cy, cz})};
  }

  private ArrayList<double[][]> getSymmetryOperations() {
    ArrayList<String> operations = new ArrayList<String>();
    // Both tags are gathered, so a file listing both contributes operations from each. Any
    // repeated operation only produces images that isListed drops later.
    for (String tag : SYMOP_TAGS) {
      Loop loop = findLoop(tag);
      if (loop != null) {
        for (int row = 0; row < loop.numRows(); row++) {
          operations.add(loop.get(row, tag));
        }
      } else if (m_Values.containsKey(tag)) {
        operations.add(m_Values.get(tag));
      }
    }
    if (operations.isEmpty()) {
      // With no operations, the identity keeps the listed sites as they are.
      operations.add("x,y,z");
    }
    ArrayList<double[][]> result = new ArrayList<double[][]>();
    for (String operation : operations) {
      result.add(parseOperation(operation));
    }
    return result;
  }

  /**
   * @param operation a string such as "-x+1/2, y-x, z+0.25"
   * @return the operation as four rows: the three rows of the rotation, then the translation
   */
  static double[][] parseOperation(String operation) {
    // Whitespace is removed and case is lowered, so "-X + 1/2" parses the same as "-x+1/2".
    String[] components = operation.toLowerCase().replaceAll("\\s", "").split(",");
    if (components.length != 3) {
      throw new IllegalArgumentException("Not a symmetry operation: " + operation);
    }
    double[][] result = new double[4][3];
    for (int row = 0; row < 3; row++) {
      String text = components[row];
      int pos = 0;
      // Each pass reads one signed term. Tracing "-x+1/2": the first term has sign -1, no number
      // and variable x, so result[row][0] becomes -1. The second has sign +1 and number 1/2 but no
      // variable, so result[3][row] gains 0.5. "2*x" is read through the '*' step.
      while (pos < text.length()) {
        double sign = 1;
        if (text.charAt(pos) == '+' || text.charAt(pos) == '-') {
          sign = (text.charAt(pos) == '-') ? -1 : 1;
          pos++;
        }
        double number = 1;
        boolean hasNumber = false;
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
          pos++;
        }
        if (pos > start) {
          hasNumber = true;
          number = Double.parseDouble(text.substring(start, pos));
          if (pos < text.length() && text.charAt(pos) == '/') {
            start = ++pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
              pos++;
            }
            number /= Double.parseDouble(text.substring(start, pos));
          }
          if (pos < text.length() && text.charAt(pos) == '*') {
            pos++;
          }
        }
        int variable = (pos < text.length()) ? "xyz".indexOf(text.charAt(pos)) : -1;
        if (variable >= 0) {
          result[row][variable] += sign * number;
          pos++;
        } else if (hasNumber) {
          result[3][row] += sign * number;
        } else {
          // A term with neither a number nor x, y or z throws. This also keeps the loop from
          // stalling on a stray character.
          throw new IllegalArgumentException("Not a symmetry operation: " + operation);
        }
      }
    }
    return result;
  }

  private static Species getSpecies(String name) {
    Matcher matcher = SPECIES_NAME.matcher(name);
    // Names that do not start with a capital letter, such as "fe", go to Species.get unchanged.
    if (!matcher.matches()) {
      return Species.get(name);
    }
    // "Cl1-" is the same species as "Cl-"
    String charge = (matcher.group(2) == null) ? "" : matcher.group(2).replaceFirst("^1([+-])$", "$1");
    return Species.get(matcher.group(1) + charge);
  }

  private void buildSites() throws IOException {
    Loop sites = findLoop("_atom_site_fract_x");
    if (sites == null) {
      throw new IOException("No _atom_site_fract_x loop");
    }
    // The label is used only as a fallback and is parsed by getSpecies in the same way.
    String nameTag = sites.m_Tags.contains("_atom_site_type_symbol") ? "_atom_site_type_symbol" : "_atom_site_label";
    ArrayList<double[][]> operations = getSymmetryOperations();
    LinearBasis directBasis = new LinearBasis(m_CellVectors);
    ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
    ArrayList<Species> species = new ArrayList<Species>();
    for (int row = 0; row < sites.numRows(); row++) {
      double[] position = {
        parseNumber(sites.get(row, "_atom_site_fract_x")),
        parseNumber(sites.get(row, "_atom_site_fract_y")),
        parseNumber(sites.get(row, "_atom_site_fract_z"))};
      Species siteSpecies = getSpecies(sites.get(row, nameTag));
      for (double[][] operation : operations) {
        double[] image = new double[3];
        for (int i = 0; i < 3; i++) {
          // Each component of the image is the translation plus the rotation row applied to the
          // fractional position.
          image[i] = operation[3][i];
          for (int j = 0; j < 3; j++) {
            image[i] += operation[i][j] * position[j];
          }
          // This wraps the image into [0, 1). For example, -0.25 becomes 0.75 and 1.0 becomes 0.0.
          image[i] -= Math.floor(image[i]);
        }
        // Images of one site under different operations, and of different sites, are checked
        // against the same list. The first species listed at a position wins.
        if (!isListed(image, coords, directBasis)) {
          coords.add(new Coordinates(image, directBasis));
          species.add(siteSpecies);
        }
      }
    }
    m_SiteCoords = coords.toArray(new Coordinates[0]);
    m_SiteSpecies = species.toArray(new Species[0]);
  }

  private boolean isListed(double[] image, ArrayList<Coordinates> coords, LinearBasis directBasis) {
    for (Coordinates listed : coords) {
      double[] delta = listed.getCoordArray(directBasis);
      for (int i = 0; i < 3; i++) {
        delta[i] -= image[i];
        // rint removes the nearest whole cell, so the gap is measured to the closest periodic
        // image. For example, with a = 5 Å, positions 0.9995 and 0.0005 give delta 0.999, then
        // -0.001, which is 0.005 Å, under the tolerance, so they count as one site.
        delta[i] -= Math.rint(delta[i]);
      }
      if (new Vector(delta, directBasis).length() < DUPLICATE_TOLERANCE) {
        return true;
      }
    }
    return false;
  }

  public String getDescription() {
    return m_Description;
  }

  public Vector[] getCellVectors() {
    // The array is new, but the Vector objects in it are shared with this reader.
    return m_CellVectors.clone();
  }

  /**
   * @return all true: a crystal repeats along every cell vector
   */
  public boolean[] getVectorPeriodicity() {
    return new boolean[] {true, true, true};
  }

  public int numDefiningSites() {
    // This counts sites after symmetry expansion, not the rows of the site loop.
    return m_SiteCoords.length;
  }

  public Coordinates getSiteCoords(int index) {
    return m_SiteCoords[index];
  }

  public Species getSiteSpecies(int index) {
    return m_SiteSpecies[index];
  }
}
