package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.IStructureData;

/**
 * The parent lattice of a cluster expansion, in the VASP POSCAR layout: a comment line, a scale
 * factor, three cell vectors, an optional line of species names, the counts, an optional
 * "Selective dynamics" line, "Direct" or "Cartesian", and one line per site. When allowed species
 * are read, the tokens after a site's coordinates (and after its T/F flags, with selective
 * dynamics) list the species allowed on that site, the first of which occupies it; for example
 * "0 0 0 Al Ni Vac". A site line without such tokens allows only its own species.
 */
public class PRIM implements IStructureData {

  private String m_Description;
  private Vector[] m_CellVectors;
  private boolean[] m_IsVectorPeriodic = {true, true, true};
  private Coordinates[] m_SiteCoords;
  private Species[] m_SiteSpecies;
  private Species[][] m_AllowedSpecies;

  /**
   * Reads a POSCAR or CONTCAR file; tokens after the coordinates of a site are ignored.
   *
   * @param fileName the file to read
   */
  public PRIM(String fileName) {
    this(fileName, false);
  }

  /**
   * @param fileName the file to read
   * @param readAllowedSpecies whether the tokens after the coordinates of a site list the species
   *        allowed on it
   */
  public PRIM(String fileName, boolean readAllowedSpecies) {
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      read(reader, readAllowedSpecies);
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading PRIM file " + fileName + ": " + e.getMessage(), e);
    }
  }

  private void read(BufferedReader reader, boolean readAllowedSpecies) throws IOException {
    m_Description = readLine(reader).trim();
    double scale = Double.parseDouble(readLine(reader).trim().split("\\s+")[0]);
    double[][] cell = new double[3][];
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      cell[vecNum] = parseDoubles(readLine(reader).trim().split("\\s+"));
    }
    if (scale < 0) {
      double[] a = cell[0], b = cell[1], c = cell[2];
      double volume = Math.abs(a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
          + a[2] * (b[0] * c[1] - b[1] * c[0]));
      scale = Math.cbrt(-scale / volume);
    }
    m_CellVectors = new Vector[3];
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      for (int k = 0; k < 3; k++) {
        cell[vecNum][k] *= scale;
      }
      m_CellVectors[vecNum] = new Vector(cell[vecNum]);
    }

    // VASP 5 names line: its first token is not a number
    String[] names = null;
    String[] tokens = readLine(reader).trim().split("\\s+");
    if (!tokens[0].matches("[+-]?\\d+")) {
      names = tokens;
      tokens = readLine(reader).trim().split("\\s+");
    }
    int[] counts = new int[tokens.length];
    for (int groupNum = 0; groupNum < counts.length; groupNum++) {
      counts[groupNum] = Integer.parseInt(tokens[groupNum]);
    }
    if (names == null) {
      // VASP 4: element symbols may start the comment line
      String[] comment = m_Description.split("\\s+");
      if (comment.length >= counts.length) {
        names = comment;
        for (int groupNum = 0; groupNum < counts.length; groupNum++) {
          if (Element.getElement(comment[groupNum]) == null) {
            names = null;
            break;
          }
        }
      }
    }

    String line = readLine(reader).trim();
    boolean selective = line.startsWith("S") || line.startsWith("s");
    if (selective) {
      line = readLine(reader).trim();
    }
    boolean cartesian = line.startsWith("C") || line.startsWith("c") || line.startsWith("K") || line.startsWith("k");
    LinearBasis directBasis = new LinearBasis(m_CellVectors);

    ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
    ArrayList<Species> species = new ArrayList<Species>();
    ArrayList<Species[]> allowed = new ArrayList<Species[]>();
    for (int groupNum = 0; groupNum < counts.length; groupNum++) {
      for (int countNum = 0; countNum < counts[groupNum]; countNum++) {
        tokens = readLine(reader).trim().split("\\s+");
        double[] coordArray = parseDoubles(tokens);
        if (cartesian) {
          for (int k = 0; k < 3; k++) {
            coordArray[k] *= scale;
          }
          coords.add(new Coordinates(coordArray, CartesianBasis.getInstance()));
        } else {
          coords.add(new Coordinates(coordArray, directBasis));
        }
        ArrayList<Species> siteAllowed = new ArrayList<Species>();
        // the selective-dynamics flags stand right after the coordinates
        for (int tokenNum = selective ? 6 : 3; readAllowedSpecies && tokenNum < tokens.length; tokenNum++) {
          String token = tokens[tokenNum];
          if (token.startsWith("#") || token.startsWith("!")) {
            break;
          }
          Species allowedSpecies = Species.get(token);
          if (!siteAllowed.contains(allowedSpecies)) {
            siteAllowed.add(allowedSpecies);
          }
        }
        if (siteAllowed.isEmpty()) {
          if (names == null || names.length < counts.length) {
            throw new RuntimeException("No species given for site " + (coords.size() - 1) + ".");
          }
          // POTCAR labels such as "Au_pv" name the element before the '_' or '/'
          siteAllowed.add(Species.get(names[groupNum].split("[_/]")[0]));
        }
        species.add(siteAllowed.get(0));
        allowed.add(siteAllowed.toArray(new Species[0]));
      }
    }
    m_SiteCoords = coords.toArray(new Coordinates[0]);
    m_SiteSpecies = species.toArray(new Species[0]);
    m_AllowedSpecies = allowed.toArray(new Species[0][]);
  }

  private static String readLine(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    if (line == null) {
      throw new IOException("Unexpected end of file.");
    }
    return line;
  }

  private static double[] parseDoubles(String[] tokens) {
    double[] result = new double[3];
    for (int k = 0; k < 3; k++) {
      result[k] = Double.parseDouble(tokens[k]);
    }
    return result;
  }

  /**
   * @param vecNum the index of a cell vector
   * @param isPeriodic whether the structure repeats along it
   */
  public void setVectorPeriodicity(int vecNum, boolean isPeriodic) {
    m_IsVectorPeriodic[vecNum] = isPeriodic;
  }

  /**
   * @return for each site, the species allowed on it (the occupying species first)
   */
  public Species[][] getAllowedSpecies() {
    Species[][] result = new Species[m_AllowedSpecies.length][];
    for (int siteNum = 0; siteNum < result.length; siteNum++) {
      result[siteNum] = m_AllowedSpecies[siteNum].clone();
    }
    return result;
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public Vector[] getCellVectors() {
    return m_CellVectors.clone();
  }

  @Override
  public boolean[] getVectorPeriodicity() {
    return m_IsVectorPeriodic.clone();
  }

  @Override
  public int numDefiningSites() {
    return m_SiteCoords.length;
  }

  @Override
  public Coordinates getSiteCoords(int index) {
    return m_SiteCoords[index];
  }

  @Override
  public Species getSiteSpecies(int index) {
    return m_SiteSpecies[index];
  }
}
