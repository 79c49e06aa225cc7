package quadenor.io.clusterexpansion;

import java.io.IOException;

import quadenor.Species;
import quadenor.engine.monte.BasicRecorder;

/**
 * The table of Monte Carlo results: one row per temperature and chemical-potential point.
 */
public class MonteOutput {

  /**
   * @param sigmaSpecies the species whose chemical potentials head the columns
   * @param tempUnitsConverter the factor from temperature to value units (k_B)
   * @param numPrimCells the supercell size, in primitive cells
   */
  public MonteOutput(Species[] sigmaSpecies, double tempUnitsConverter, int numPrimCells) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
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
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }
}
