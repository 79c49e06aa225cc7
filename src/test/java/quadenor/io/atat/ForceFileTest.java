/*
 * Checks the text a force file writes for an array of force vectors: one line per vector, giving
 * its three Cartesian components to twelve decimals.
 */
package quadenor.io.atat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.location.Vector;

public class ForceFileTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void writesOneLineOfCartesianComponentsPerForce() throws Exception {
    File file = new File(m_Folder.getRoot(), "force.out");
    new ForceFile(new Vector[] {new Vector(new double[] {0.125, -0.5, 1E-3}), new Vector(new double[] {0, 2, -3})}).writeFile(file.getPath());

    // Each number is followed by one space, so every line ends in a space before its newline; 1E-3
    // prints as 0.001000000000.
    assertEquals("0.125000000000 -0.500000000000 0.001000000000 \n0.000000000000 2.000000000000 -3.000000000000 \n",
        new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }
}
