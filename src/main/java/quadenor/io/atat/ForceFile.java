/*
 * Writes a set of force vectors to a text file, one vector per line as space-separated Cartesian
 * components with twelve decimals. The constructor stores the result of ArrayUtils.copyArray on
 * the given array. writeFile opens the file, runs writeForces and flushes, turning any IOException
 * into a RuntimeException that names the file.
 */
package quadenor.io.atat;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quadenor.location.Vector;
import quadenor.util.arrays.ArrayUtils;

public class ForceFile {
  
  private Vector[] m_Forces;
  
  public ForceFile(Vector[] forces) {
    m_Forces = ArrayUtils.copyArray(forces);
  }
  
  public void writeFile(String fileName) {
    BufferedWriter bWriter;
    // try-with-resources closes the FileWriter after the explicit flush below, so the buffered
    // text reaches the file first.
    try (FileWriter fWriter = new FileWriter(fileName)) {
      bWriter = new BufferedWriter(fWriter);
      
      writeForces(bWriter);
      
      bWriter.flush();
    } catch (IOException exception) {
      throw new RuntimeException("Failed to write file " + fileName, exception);
    }
  }
  
  protected void newLine(BufferedWriter bWriter) throws IOException {
    bWriter.write("\n");
  }
  
  protected void writeForces(BufferedWriter bWriter) throws IOException {
    // Locale.ROOT keeps the dot as the decimal separator whatever the default locale is, so 1.5
    // prints as 1.500000000000.
    DecimalFormat forceFormat = new DecimalFormat("0.000000000000", new DecimalFormatSymbols(Locale.ROOT));
    double[] force;
    
    for (int i = 0; i < m_Forces.length; i++) {
      // Every component is written followed by a space, so each line ends with a trailing space
      // before its newline.
      force = m_Forces[i].getCartesianDirection();
      
      for (int c = 0; c < force.length; c++) {
        bWriter.write(forceFormat.format(force[c]) + " ");
      }
      
      newLine(bWriter);
    }
  }
}
