package quadenor.io.clusterexpansion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import quadenor.Species;
import quadenor.engine.monte.BasicRecorder;

/**
 * The table of Monte Carlo results: one row per temperature and chemical-potential point, in the
 * order the points were run. After a header line starting with '#', each row holds the
 * temperature, the chemical potential of each sigma species, the trigger ratio (accepted moves
 * per step), and per primitive cell: the average value &lt;E&gt;/N, the average squared value
 * &lt;E^2&gt;/N^2, the heat capacity (&lt;E^2&gt; - &lt;E&gt;^2) / (N k T^2), and the final value
 * as tracked through the moves and as computed afresh. E is the value of the whole supercell (the
 * energy less the chemical-potential terms), N the number of primitive cells and k the factor from
 * temperature to value units.
 */
public class MonteOutput {

  private final Species[] m_SigmaSpecies;
  private final double m_TempUnitsConverter;
  private final int m_NumPrimCells;
  private final ArrayList<double[]> m_Rows = new ArrayList<double[]>();

  /**
   * @param sigmaSpecies the species whose chemical potentials head the columns
   * @param tempUnitsConverter the factor from temperature to value units (k_B)
   * @param numPrimCells the supercell size, in primitive cells
   */
  public MonteOutput(Species[] sigmaSpecies, double tempUnitsConverter, int numPrimCells) {
    m_SigmaSpecies = sigmaSpecies.clone();
    m_TempUnitsConverter = tempUnitsConverter;
    m_NumPrimCells = numPrimCells;
  }

  /**
   * Adds the row of one point.
   *
   * @param temp the temperature
   * @param recorder the recorder of the sampling run
   * @param trackedFinalValue the final value tracked through the moves
   * @param recalculatedFinalValue the final value computed afresh
   * @param chemPots the chemical potentials
   */
  public void addMonteOuput(double temp, BasicRecorder recorder, double trackedFinalValue,
      double recalculatedFinalValue, double[] chemPots) {
    double n = m_NumPrimCells;
    double average = recorder.getAverageValue();
    double averageSquared = recorder.getAverageSquaredValue();
    double heatCapacity = (averageSquared - average * average) / (n * m_TempUnitsConverter * temp * temp);
    double[] row = new double[chemPots.length + 7];
    row[0] = temp;
    System.arraycopy(chemPots, 0, row, 1, chemPots.length);
    int column = chemPots.length + 1;
    row[column++] = recorder.getTriggerRatio();
    row[column++] = average / n;
    row[column++] = averageSquared / (n * n);
    row[column++] = heatCapacity;
    row[column++] = trackedFinalValue / n;
    row[column] = recalculatedFinalValue / n;
    m_Rows.add(row);
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      StringBuilder header = new StringBuilder("# T");
      for (Species species : m_SigmaSpecies) {
        header.append(" mu(").append(species.getSymbol()).append(')');
      }
      header.append(" trigger_ratio <E>/N <E^2>/N^2 C/N final_tracked/N final_recalculated/N   (N = ");
      header.append(m_NumPrimCells).append(" primitive cells)");
      writer.println(header);
      for (double[] row : m_Rows) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%10.3f", row[0]));
        for (int column = 1; column < row.length; column++) {
          line.append(String.format(Locale.ROOT, " %16.8e", row[column]));
        }
        writer.println(line);
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }
}
