package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import quadenor.util.IOUtils;

/**
 * The energies and weights of the structures of con.cor, as the user gives them (ener.in): one
 * line per row of con.cor, in the same order, "index energy weight c1 ... cn": the row's index
 * (from 0), the structure's energy per primitive cell (NaN if it was not computed), its fit weight
 * and the concentration of each sigma species (as listed in con). Blank lines and text after '#'
 * are ignored.
 */
public class EnerIn {

  private final double[] m_Energies;
  private final double[] m_Weights;
  private final double[][] m_Concentrations;

  /**
   * @param fileName the file to read
   */
  public EnerIn(String fileName) {
    ArrayList<double[]> rows = new ArrayList<double[]>();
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
        if (tokens.length < 3 || Integer.parseInt(tokens[0]) != rows.size()) {
          throw new NumberFormatException();
        }
        double[] row = new double[tokens.length - 1];
        for (int column = 0; column < row.length; column++) {
          row[column] = Double.parseDouble(tokens[column + 1]);
        }
        rows.add(row);
      }
    } catch (IOException e) {
      throw new RuntimeException("Error reading energies file " + fileName + ": " + e.getMessage(), e);
    } catch (NumberFormatException e) {
      throw new RuntimeException("Illegal entry in energies file " + fileName + ", line " + lineNum + ": '" + line
          + "' (expected: structure index " + rows.size() + ", energy, weight, concentrations)");
    }
    m_Energies = new double[rows.size()];
    m_Weights = new double[rows.size()];
    m_Concentrations = new double[rows.size()][];
    for (int entryNum = 0; entryNum < m_Energies.length; entryNum++) {
      double[] row = rows.get(entryNum);
      m_Energies[entryNum] = row[0];
      m_Weights[entryNum] = row[1];
      m_Concentrations[entryNum] = Arrays.copyOfRange(row, 2, row.length);
    }
  }

  /**
   * @return the number of structures
   */
  public int numEntries() {
    return m_Energies.length;
  }

  /**
   * @param entryNum the structure's index
   * @return its energy, NaN if unknown
   */
  public double getEnergy(int entryNum) {
    return m_Energies[entryNum];
  }

  /**
   * @param entryNum the structure's index
   * @return the concentration of each sigma species in the structure
   */
  public double[] getConcentrations(int entryNum) {
    return m_Concentrations[entryNum].clone();
  }

  /**
   * @return the weight of each structure, in file order
   */
  public double[] getWeights() {
    return m_Weights.clone();
  }
}
