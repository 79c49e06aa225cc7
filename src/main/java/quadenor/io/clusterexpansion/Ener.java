package quadenor.io.clusterexpansion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * A table of structures with their concentrations and energies (ener.clex, ener.orig, nener.*,
 * gsl.*). After a comment line, each row holds the structure's index in the structure list (from
 * 0, the order of con.cor or of the structure list file), the concentration of each sigma species
 * and the energy.
 */
public class Ener {

  private final int[] m_StructIndices;
  private final double[][] m_Concentrations;
  private final double[] m_Energies;

  /**
   * @param concentrations the concentrations of the masked structures
   * @param energies the energies of the masked structures
   * @param mask which structures of the whole list the rows stand for
   */
  public Ener(double[][] concentrations, double[] energies, boolean[] mask) {
    m_StructIndices = new int[energies.length];
    int rowNum = 0;
    for (int structNum = 0; structNum < mask.length; structNum++) {
      if (mask[structNum]) {
        m_StructIndices[rowNum++] = structNum;
      }
    }
    if (rowNum != energies.length || concentrations.length != energies.length) {
      throw new IllegalArgumentException("The mask selects " + rowNum + " structures, but " + concentrations.length + " concentrations and " + energies.length + " energies were given.");
    }
    m_Concentrations = new double[concentrations.length][];
    for (int row = 0; row < concentrations.length; row++) {
      m_Concentrations[row] = concentrations[row].clone();
    }
    m_Energies = energies.clone();
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# structure, concentration of each sigma species, energy");
      for (int row = 0; row < m_Energies.length; row++) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%6d", m_StructIndices[row]));
        for (double concentration : m_Concentrations[row]) {
          line.append(String.format(Locale.ROOT, " %10.6f", concentration));
        }
        line.append(String.format(Locale.ROOT, " %18.10f", m_Energies[row]));
        writer.println(line);
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }
}
