package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import quadenor.util.IOUtils;

/**
 * The list of computed structures (in_files): one line per structure, "fileName energy [weight]",
 * the structure file (relative to the structure directory), its energy per primitive cell and its
 * fit weight (default 1). Blank lines and text after '#' are ignored.
 */
public class StructureListFile {

  private final String[] m_FileNames;
  private final double[] m_Energies;
  private final double[] m_Weights;

  /**
   * @param fileName the file to read
   */
  public StructureListFile(String fileName) {
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<double[]> values = new ArrayList<double[]>();
    int lineNum = 0;
    String line = null;
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      while ((line = reader.readLine()) != null) {
        lineNum++;
        String entry = IOUtils.stripComment(line);
        if (entry.length() == 0) {
          continue;
        }
        String[] tokens = entry.split("\\s+");
        if (tokens.length < 2 || tokens.length > 3) {
          throw new NumberFormatException();
        }
        names.add(tokens[0]);
        values.add(new double[] {Double.parseDouble(tokens[1]), (tokens.length > 2) ? Double.parseDouble(tokens[2]) : 1});
      }
    } catch (IOException e) {
      throw new RuntimeException("Error reading structure list file " + fileName + ": " + e.getMessage(), e);
    } catch (NumberFormatException e) {
      throw new RuntimeException("Illegal entry in structure list file " + fileName + ", line " + lineNum + ": '" + line
          + "' (expected: structure file, energy, optional weight)");
    }
    m_FileNames = names.toArray(new String[0]);
    m_Energies = new double[m_FileNames.length];
    m_Weights = new double[m_FileNames.length];
    for (int entryNum = 0; entryNum < m_FileNames.length; entryNum++) {
      m_Energies[entryNum] = values.get(entryNum)[0];
      m_Weights[entryNum] = values.get(entryNum)[1];
    }
  }

  /**
   * @return the number of listed structures
   */
  public int numEntries() {
    return m_FileNames.length;
  }

  /**
   * @param entryNum the entry
   * @return the structure file name of the entry, relative to the structure directory
   */
  public String getFileName(int entryNum) {
    return m_FileNames[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the energy of the entry
   */
  public double getEnergy(int entryNum) {
    return m_Energies[entryNum];
  }

  /**
   * @return the weight of each entry, in file order
   */
  public double[] getWeights() {
    return m_Weights.clone();
  }
}
