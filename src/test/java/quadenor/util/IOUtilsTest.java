/*
 * Checks that readVASPEnergy takes the value from the last ionic-step line: F= by default, E0=
 * when the flag is true. Output with no such line must throw an IOException that names the file.
 */
package quadenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class IOUtilsTest {

  @Test
  public void readsTheLastIonicStepOfVASPOutput() throws IOException {
    File file = File.createTempFile("stdout", "");
    file.deleteOnExit();
    Files.write(file.toPath(), ("DAV:   1     0.123E+02    0.123E+02   -0.456E+03   120   0.1E+02\n"
        + "   1 F= -.96500000E+01 E0= -.96500000E+01  d E =-.1E+00\n"
        + "   2 F= -.97000000E+01 E0= -.96990000E+01  d E =-.5E-01\n"
        + " reached required accuracy - stopping structural energy minimisation\n").getBytes());
    // The last step line is step 2: F= -.97E+01 is -9.7 and E0= -.9699E+01 is -9.699.
    assertEquals(-9.7, IOUtils.readVASPEnergy(file.getPath(), false), 1E-12);
    assertEquals(-9.699, IOUtils.readVASPEnergy(file.getPath(), true), 1E-12);

    // A run that never finished an ionic step has no energy
    Files.write(file.toPath(), "DAV:   1     0.123E+02    0.123E+02   -0.456E+03   120   0.1E+02\n".getBytes());
    // Only the DAV line remains, so there is no F= to read.
    try {
      IOUtils.readVASPEnergy(file.getPath(), false);
      fail();
    } catch (IOException e) {
      assertEquals("No energy (F=) found in VASP output " + file.getPath(), e.getMessage());
    }
  }
}
