package quadenor.io.vasp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.IStructureData;

/**
 * A VASP POSCAR or CONTCAR file. Reads VASP 5 files (species-names line) and VASP 4 files (species
 * from a given order or from the comment line), with an optional "Selective dynamics" line, Direct
 * or Cartesian coordinates and a scale factor (negative: the cell volume). Writes VASP 5 files
 * with the sites grouped by species and scale factor 1. All cell vectors are periodic.
 */
public class POSCAR implements IStructureData {

  private String m_Description = "Unknown Structure";
  private Vector[] m_CellVectors;
  private Coordinates[] m_SiteCoords;
  private Species[] m_SiteSpecies;
  // One row of three flags (movable along x, y, z) per site, or null without selective dynamics.
  private boolean[][] m_SelectiveDynamics;
  private boolean m_UseDirectBasis = true;
  private boolean m_WriteSpeciesWithDescription = false;

  /**
   * Reads a file whose species come from its names line or, failing that, its comment line.
   *
   * @param fileName the path of the file
   * @throws FileNotFoundException if the file cannot be opened
   */
  public POSCAR(String fileName) throws FileNotFoundException {
    readFile(fileName, null);
  }

  /**
   * Reads a file. A VASP 5 names line wins; otherwise the species of the count groups come from
   * speciesOrder, if it names one species per group; otherwise from the comment line.
   *
   * @param fileName the path of the file
   * @param speciesOrder the species of the count groups, in order (entries with empty names mean
   *   "not given")
   */
  public POSCAR(String fileName, Species[] speciesOrder) {
    try {
      readFile(fileName, speciesOrder);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Error reading file " + fileName, e);
    }
  }

  /**
   * @param data the structure to write; sites are grouped by species in order of first
   *   appearance, and vacancies are left out
   */
  public POSCAR(IStructureData data) {
    this(data, null);
  }

  /**
   * @param data the structure to write; vacancies are left out
   * @param speciesOrder the order of the species groups (it must match the POTCAR); species not
   *   in it follow in order of first appearance, species absent from the structure are skipped
   */
  public POSCAR(IStructureData data, Species[] speciesOrder) {
    m_Description = data.getDescription();
    m_CellVectors = data.getCellVectors();

    ArrayList<Species> order = new ArrayList<Species>();
    if (speciesOrder != null) {
      for (Species species : speciesOrder) {
        if (isNamed(species) && !order.contains(species)) {order.add(species);}
      }
    }
    for (int siteNum = 0; siteNum < data.numDefiningSites(); siteNum++) {
      Species species = data.getSiteSpecies(siteNum);
      if (!order.contains(species)) {order.add(species);}
    }

    ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
    ArrayList<Species> siteSpecies = new ArrayList<Species>();
    for (Species species : order) {
      if (species == Species.getVacancy()) {continue;}
      for (int siteNum = 0; siteNum < data.numDefiningSites(); siteNum++) {
        if (data.getSiteSpecies(siteNum) != species) {continue;}
        coords.add(data.getSiteCoords(siteNum));
        siteSpecies.add(species);
      }
    }
    m_SiteCoords = coords.toArray(new Coordinates[0]);
    m_SiteSpecies = siteSpecies.toArray(new Species[0]);
  }

  private static boolean isNamed(Species species) {
    return species != null && species.toString() != null && species.toString().trim().length() > 0;
  }

  private void readFile(String fileName, Species[] speciesOrder) throws FileNotFoundException {
    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    try {
      read(reader, speciesOrder);
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading POSCAR file " + fileName, e);
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        throw new RuntimeException("Error closing file " + fileName, e);
      }
    }
  }

  private void read(BufferedReader reader, Species[] speciesOrder) throws IOException {
    m_Description = readLine(reader).trim();
    double scale = Double.parseDouble(new StringTokenizer(readLine(reader)).nextToken());

    double[][] cell = new double[3][];
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      cell[vecNum] = parseDoubles(readLine(reader), 3);
    }
    if (scale < 0) {
      double[] a = cell[0], b = cell[1], c = cell[2];
      double volume = Math.abs(a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
          + a[2] * (b[0] * c[1] - b[1] * c[0]));
      scale = Math.cbrt(-scale / volume);
    }
    m_CellVectors = new Vector[3];
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      for (int k = 0; k < 3; k++) {cell[vecNum][k] *= scale;}
      m_CellVectors[vecNum] = new Vector(cell[vecNum]);
    }

    // VASP 5: a names line before the counts, told apart by its non-numeric first token.
    String[] names = null;
    String line = readLine(reader);
    String[] tokens = line.trim().split("\\s+");
    if (!tokens[0].matches("[+-]?\\d+")) {
      names = tokens;
      line = readLine(reader);
      tokens = line.trim().split("\\s+");
    }
    int[] counts = new int[tokens.length];
    int numSites = 0;
    for (int groupNum = 0; groupNum < counts.length; groupNum++) {
      counts[groupNum] = Integer.parseInt(tokens[groupNum]);
      numSites += counts[groupNum];
    }
    Species[] groupSpecies = getGroupSpecies(names, speciesOrder, counts.length);

    line = readLine(reader).trim();
    boolean selectiveDynamics = line.startsWith("S") || line.startsWith("s");
    if (selectiveDynamics) {
      line = readLine(reader).trim();
    }
    boolean cartesian = line.startsWith("C") || line.startsWith("c") || line.startsWith("K") || line.startsWith("k");
    LinearBasis directBasis = new LinearBasis(m_CellVectors);

    m_SiteCoords = new Coordinates[numSites];
    m_SiteSpecies = new Species[numSites];
    m_SelectiveDynamics = selectiveDynamics ? new boolean[numSites][] : null;
    int siteNum = 0;
    for (int groupNum = 0; groupNum < counts.length; groupNum++) {
      for (int countNum = 0; countNum < counts[groupNum]; countNum++, siteNum++) {
        // Only numSites lines are read: a CONTCAR goes on with a blank line and velocities.
        line = readLine(reader);
        double[] coordArray = parseDoubles(line, 3);
        if (cartesian) {
          for (int k = 0; k < 3; k++) {coordArray[k] *= scale;}
          m_SiteCoords[siteNum] = new Coordinates(coordArray, CartesianBasis.getInstance());
        } else {
          m_SiteCoords[siteNum] = new Coordinates(coordArray, directBasis);
        }
        m_SiteSpecies[siteNum] = groupSpecies[groupNum];
        if (selectiveDynamics) {
          String[] flags = line.trim().split("\\s+");
          m_SelectiveDynamics[siteNum] = new boolean[3];
          for (int k = 0; k < 3; k++) {
            m_SelectiveDynamics[siteNum][k] = flags[3 + k].toUpperCase().startsWith("T");
          }
        }
      }
    }
  }

  private Species[] getGroupSpecies(String[] names, Species[] speciesOrder, int numGroups) {
    Species[] returnArray = new Species[numGroups];
    if (names != null && names.length >= numGroups) {
      for (int groupNum = 0; groupNum < numGroups; groupNum++) {
        // POTCAR labels such as "Au_pv" or "Au/1a2b" name the element before the '_' or '/'.
        returnArray[groupNum] = Species.get(names[groupNum].split("[_/]")[0]);
      }
      return returnArray;
    }

    boolean ordered = (speciesOrder != null && speciesOrder.length == numGroups);
    for (int groupNum = 0; ordered && groupNum < numGroups; groupNum++) {
      ordered = isNamed(speciesOrder[groupNum]);
    }
    if (ordered) {return speciesOrder.clone();}

    // VASP 4 style: the comment line starts with the element symbols.
    String[] comment = m_Description.split("\\s+");
    if (comment.length >= numGroups) {
      for (int groupNum = 0; groupNum < numGroups; groupNum++) {
        Element element = null;
        try {
          element = Element.getElement(comment[groupNum]);
        } catch (RuntimeException e) {
          element = null;
        }
        if (element == null) {
          returnArray = null;
          break;
        }
        returnArray[groupNum] = Species.get(comment[groupNum]);
      }
      if (returnArray != null) {return returnArray;}
    }
    throw new RuntimeException("The file names no species and no species order was given.");
  }

  private static String readLine(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    if (line == null) {throw new IOException("Unexpected end of file.");}
    return line;
  }

  private static double[] parseDoubles(String line, int number) {
    StringTokenizer tokenizer = new StringTokenizer(line);
    double[] returnArray = new double[number];
    for (int index = 0; index < number; index++) {
      returnArray[index] = Double.parseDouble(tokenizer.nextToken());
    }
    return returnArray;
  }

  /**
   * @param useDirect true to write Direct (fractional) coordinates, false to write Cartesian ones
   *   (the default is Direct)
   */
  public void useDirectBasis(boolean useDirect) {
    m_UseDirectBasis = useDirect;
  }

  /**
   * @param value true to put the species symbols at the start of the description line, VASP 4
   *   style (the default is false)
   */
  public void writeSpeciesWithDescription(boolean value) {
    m_WriteSpeciesWithDescription = value;
  }

  /**
   * @return true if selective-dynamics flags are read or written
   */
  public boolean usesSelectiveDynamics() {
    return m_SelectiveDynamics != null;
  }

  /**
   * Sets all three flags of one site and switches selective dynamics on; sites not set otherwise
   * are movable (T T T).
   *
   * @param siteIndex the site index, in file order
   * @param movable whether the site may move
   */
  public void setSelectiveDynamics(int siteIndex, boolean movable) {
    if (m_SelectiveDynamics == null) {
      m_SelectiveDynamics = new boolean[m_SiteCoords.length][];
      for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++) {
        m_SelectiveDynamics[siteNum] = new boolean[] {true, true, true};
      }
    }
    m_SelectiveDynamics[siteIndex] = new boolean[] {movable, movable, movable};
  }

  /**
   * Writes the file (VASP 5 layout).
   *
   * @param fileName the path to write
   */
  public void writeFile(String fileName) {
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
      ArrayList<Species> groupSpecies = new ArrayList<Species>();
      ArrayList<Integer> counts = new ArrayList<Integer>();
      for (Species species : m_SiteSpecies) {
        if (groupSpecies.isEmpty() || groupSpecies.get(groupSpecies.size() - 1) != species) {
          groupSpecies.add(species);
          counts.add(0);
        }
        counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
      }

      StringBuilder names = new StringBuilder();
      StringBuilder countLine = new StringBuilder();
      for (int groupNum = 0; groupNum < groupSpecies.size(); groupNum++) {
        names.append(String.format(Locale.ROOT, "%5s", groupSpecies.get(groupNum).toString()));
        countLine.append(String.format(Locale.ROOT, "%5d", counts.get(groupNum)));
      }

      String description = m_Description;
      if (m_WriteSpeciesWithDescription) {
        description = names.toString().trim() + " " + description;
      }
      writer.write(description.replace('\n', ' '));
      writer.newLine();
      writer.write("1.0");
      writer.newLine();
      for (Vector cellVector : m_CellVectors) {
        writer.write(formatTriple(cellVector.getCartesianDirection()));
        writer.newLine();
      }
      writer.write(names.toString());
      writer.newLine();
      writer.write(countLine.toString());
      writer.newLine();
      if (usesSelectiveDynamics()) {
        writer.write("Selective dynamics");
        writer.newLine();
      }
      writer.write(m_UseDirectBasis ? "Direct" : "Cartesian");
      writer.newLine();

      LinearBasis directBasis = new LinearBasis(m_CellVectors);
      for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++) {
        double[] coordArray = m_UseDirectBasis
            ? m_SiteCoords[siteNum].getCoordArray(directBasis)
            : m_SiteCoords[siteNum].getCartesianArray();
        writer.write(formatTriple(coordArray));
        if (usesSelectiveDynamics()) {
          for (boolean flag : m_SelectiveDynamics[siteNum]) {
            writer.write(flag ? " T" : " F");
          }
        }
        writer.newLine();
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to write POSCAR file " + fileName, e);
    }
  }

  private static String formatTriple(double[] values) {
    return String.format(Locale.ROOT, "%22.16f%22.16f%22.16f", values[0], values[1], values[2]);
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public Vector[] getCellVectors() {
    return m_CellVectors.clone();
  }

  /**
   * @return all true: a POSCAR cell repeats along every vector
   */
  @Override
  public boolean[] getVectorPeriodicity() {
    boolean[] returnArray = new boolean[m_CellVectors.length];
    java.util.Arrays.fill(returnArray, true);
    return returnArray;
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
