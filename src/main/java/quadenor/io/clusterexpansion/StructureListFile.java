package quadenor.io.clusterexpansion;

/**
 * The list of computed structures (in_files): a structure file name, its energy and an optional
 * weight per line.
 */
public class StructureListFile {

  /**
   * @param fileName the file to read
   */
  public StructureListFile(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }

  /**
   * @return the number of listed structures
   */
  public int numEntries() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }

  /**
   * @param entryNum the entry
   * @return the structure file name of the entry
   */
  public String getFileName(int entryNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }

  /**
   * @param entryNum the entry
   * @return the energy of the entry
   */
  public double getEnergy(int entryNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }

  /**
   * @return the weight of each entry
   */
  public double[] getWeights() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_correl maps computed structures onto the lattice'");
  }
}
