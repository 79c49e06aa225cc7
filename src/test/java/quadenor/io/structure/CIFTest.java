/*
 * Tests building a structure from a CIF file whose text carries uncertainties, charges and
 * comments, with symmetry operations applied to the listed sites. It also tests parsing a single
 * operation string into a rotation and a translation.
 */
package quadenor.io.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.location.basis.LinearBasis;

public class CIFTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void symmetryOperationsExpandTheAsymmetricUnitWithoutDuplicates() throws Exception {
    // Rock salt from the four face-centring translations and the inversion, which maps both
    // listed sites onto themselves; the positions carry uncertainties and the species charges.
    String text = "data_NaCl\n_cell_length_a 5.64(1)\n_cell_length_b 5.64\n_cell_length_c 5.64\n"
      + "_cell_angle_alpha 90\n_cell_angle_beta 90\n_cell_angle_gamma 90.0\n"
      + "loop_\n_symmetry_equiv_pos_as_xyz\n'x, y, z'\n'x, 1/2+y, z+1/2'\n'x+1/2,y,z+0.5'\n"
      + "'x+1/2, y+1/2, z'\n'-x,-y,-z'\n"
      + "loop_\n_atom_site_label\n_atom_site_type_symbol\n_atom_site_fract_x\n_atom_site_fract_y\n"
      + "_atom_site_fract_z\nNa1 Na1+ 0 0 0\nCl1 Cl1- 0.5000(2) 0.5 0.5 # comment\n";
    File file = m_Folder.newFile("NaCl.cif");
    Files.write(file.toPath(), text.getBytes());
    CIF cif = new CIF(file.getPath());

    // The description is the name after data_.
    assertEquals("NaCl", cif.getDescription());
    // Five operations on two listed sites give ten images; the inversion images coincide with the
    // identity ones, leaving eight.
    assertEquals(8, cif.numDefiningSites());
    // The type symbols Na1+ and Cl1- are read as the ions Na+ and Cl-.
    assertSame(Species.get("Na+"), cif.getSiteSpecies(0));
    assertSame(Species.get("Cl-"), cif.getSiteSpecies(7));
    LinearBasis direct = new LinearBasis(cif.getCellVectors());
    // Sites run by listed atom, then by operation: site 1 is the Na under x, 1/2+y, z+1/2.
    assertArrayEquals(new double[] {0, 0.5, 0.5}, cif.getSiteCoords(1).getCoordArray(direct), 1E-9);
    // Site 5 is the Cl at 0.5 0.5 0.5 under x, 1/2+y, z+1/2, which gives 0.5 1 1, wrapped into the
    // cell as 0.5 0 0.
    assertArrayEquals(new double[] {0.5, 0, 0}, cif.getSiteCoords(5).getCoordArray(direct), 1E-9);
  }

  @Test
  public void operationStringsGiveRotationAndTranslation() {
    // Rows 0 to 2 hold the coefficients of x, y and z for each output coordinate and row 3 holds
    // the constants; spaces, fractions and a * are accepted.
    double[][] operation = CIF.parseOperation("-y+1/2, x-y, 0.25 + 2*z");
    assertArrayEquals(new double[] {0, -1, 0}, operation[0], 0);
    assertArrayEquals(new double[] {1, -1, 0}, operation[1], 0);
    assertArrayEquals(new double[] {0, 0, 2}, operation[2], 0);
    assertArrayEquals(new double[] {0.5, 0, 0.25}, operation[3], 0);
  }
}
