package quadenor.io.clusterexpansion;

import java.io.IOException;

/**
 * A table of structures with their concentrations and energies (ener.clex, ener.orig, nener.*,
 * gsl.*).
 */
public class Ener {

  /**
   * @param concentrations the concentrations of the masked structures
   * @param energies the energies of the masked structures
   * @param mask which structures of the whole list the rows stand for
   */
  public Ener(double[][] concentrations, double[] energies, boolean[] mask) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
