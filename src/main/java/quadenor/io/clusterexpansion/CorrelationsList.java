package quadenor.io.clusterexpansion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import quadenor.util.IOUtils;

/**
 * The correlations of each structure, one row per structure (con.cor): the correlations of the
 * cluster groups in order of group number, each group's function groups in order. Blank lines and
 * text after '#' are ignored.
 */
public class CorrelationsList {

  private final double[][] m_Correlations;

  /**
   * @param correlations one row of correlations per structure
   */
  public CorrelationsList(double[][] correlations) {
    m_Correlations = new double[correlations.length][];
    for (int structNum = 0; structNum < correlations.length; structNum++) {
      m_Correlations[structNum] = correlations[structNum].clone();
    }
  }

  /**
   * @param correlations per structure, the correlations by group and function group; groups
   *     without correlations (null or empty) are left out of the rows
   */
  public CorrelationsList(double[][][] correlations) {
    m_Correlations = new double[correlations.length][];
    for (int structNum = 0; structNum < correlations.length; structNum++) {
      ArrayList<Double> row = new ArrayList<Double>();
      for (double[] groupCorrelations : correlations[structNum]) {
        if (groupCorrelations == null) {
          continue;
        }
        for (double correlation : groupCorrelations) {
          row.add(correlation);
        }
      }
      m_Correlations[structNum] = new double[row.size()];
      for (int colNum = 0; colNum < row.size(); colNum++) {
        m_Correlations[structNum][colNum] = row.get(colNum);
      }
    }
  }

  /**
   * @param fileName the file to read
   */
  public CorrelationsList(String fileName) {
    ArrayList<double[]> rows = new ArrayList<double[]>();
    try {
      for (String line : IOUtils.readDataLines(fileName)) {
        String[] tokens = line.split("\\s+");
        double[] row = new double[tokens.length];
        for (int colNum = 0; colNum < tokens.length; colNum++) {
          row[colNum] = Double.parseDouble(tokens[colNum]);
        }
        rows.add(row);
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading correlations file " + fileName + ": " + e.getMessage(), e);
    }
    m_Correlations = rows.toArray(new double[0][]);
  }

  /**
   * @return the number of structures
   */
  public int numStructures() {
    return m_Correlations.length;
  }

  /**
   * @param structNum the structure number, in file order from 0
   * @return the correlations of that structure
   */
  public double[] getCorrelations(int structNum) {
    return m_Correlations[structNum].clone();
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeCorrelations(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# " + m_Correlations.length + " structures, one row of correlations each");
      for (double[] row : m_Correlations) {
        StringBuilder line = new StringBuilder();
        for (double correlation : row) {
          line.append(String.format(Locale.ROOT, " %13.10f", correlation));
        }
        writer.println(line);
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }
}
