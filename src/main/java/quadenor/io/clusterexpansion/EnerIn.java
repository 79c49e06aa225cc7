package quadenor.io.clusterexpansion;

/**
 * The energies and weights of the structures of con.cor, as the user gives them (ener.in).
 */
public class EnerIn {

  /**
   * @param fileName the file to read
   */
  public EnerIn(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }

  /**
   * @return the weight of each structure
   */
  public double[] getWeights() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }
}
