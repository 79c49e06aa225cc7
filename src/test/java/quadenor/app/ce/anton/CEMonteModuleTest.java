/*
 * Runs the run_monte module end to end through AntonEmulatorTest.runEmulator in a temporary folder
 * that holds PRIM, eci.out, parameters.txt and, in one test, a starting POSCAR. It then reads
 * MONTE_OUTPUT and the written structure files. One test anneals a canonical Au-Cu supercell and
 * checks that the table's columns agree with each other; the other checks that both grids end on
 * their final values despite floating-point steps.
 */
package quadenor.app.ce.anton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * run_monte as a user runs it, in its own process (the program ends with System.exit and keeps
 * its modules in static fields).
 */
public class CEMonteModuleTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private void write(String fileName, String text) throws Exception {
    Files.write(new File(m_Folder.getRoot(), fileName).toPath(), text.getBytes());
  }

  private List<String> read(String fileName) throws Exception {
    return Files.readAllLines(new File(m_Folder.getRoot(), fileName).toPath());
  }

  @Test
  public void canonicalRunOrdersWhenCooledAndWritesTheAverages() throws Exception {
    // Simple cubic Au-Cu with a repulsive nearest-neighbour pair: rock-salt order, -0.03 per cell
    write("PRIM", "sc\n3.0\n1 0 0\n0 1 0\n0 0 1\nAu\n1\nDirect\n0 0 0 Au Cu\n");
    write("eci.out", "# group, function group, ECI\n2 0 0.03\n");
    write("POSCAR.init", "(100) layers\n3.0\n2 0 0\n0 1 0\n0 0 1\nAu Cu\n1 1\nDirect\n0 0 0\n0.5 0 0\n");
    write("parameters.txt", "RUN = get_clust\n  run_monte\nCSPECS = 1 0\n  2 3.5\nRUN_TYPE = canonical\n"
      + "SUPERCELL_LATTICE = 2 0 0\n  0 2 0\n  0 0 2\nINITIAL_DECORATION = structure_file\n"
      + "INITIAL_STRUCTURE_FILE = POSCAR.init\nCE_MONTE_PASSES = 400\nCE_MONTE_INITIAL_TEMPERATURE = 2000\n"
      + "CE_MONTE_FINAL_TEMPERATURE = 100\nCE_MONTE_TEMPERATURE_INCREMENT = -950\n");
    assertEquals(0, AntonEmulatorTest.runEmulator(m_Folder.getRoot()));

    List<String> rows = read("MONTE_OUTPUT");
    // Starting at 2000 and stepping by -950 down to 100 gives 2000, 1050 and 100, so there are
    // three data rows under one header row.
    assertEquals(4, rows.size());
    for (String row : rows.subList(1, 4)) {
      // T, mu(Au), mu(Cu), trigger ratio, <E>/N, <E^2>/N^2, C/N, final tracked/N, final recalculated/N
      double[] v = new double[9];
      String[] tokens = row.trim().split("\\s+");
      for (int column = 0; column < 9; column++) {
        v[column] = Double.parseDouble(tokens[column]);
      }
      // C/N must equal N (<E^2>/N^2 - (<E>/N)^2) / (k T^2). Here N = 8 sites of the 2 x 2 x 2
      // supercell and k is the Boltzmann constant in eV/K.
      assertEquals(row, 8 * (v[5] - v[4] * v[4]) / (8.6173E-5 * v[0] * v[0]), v[6], 1E-9);
      // The energy tracked through accepted moves must match a full recalculation of the final
      // state.
      assertEquals(row, v[8], v[7], 1E-12);
    }
    // At 2000 K the average energy per site stays above -0.02, well short of the ordered -0.03.
    assertTrue(rows.get(1), rows.get(1).startsWith("  2000.000") && Double.parseDouble(rows.get(1).trim().split("\\s+")[4]) > -0.02);
    // At 100 K, <E>/N is -0.03 and <E^2>/N^2 is exactly its square, 9e-4, so there are no
    // fluctuations; both final energies are also -0.03.
    assertTrue(rows.get(3), rows.get(3).matches(" +100.000 .* -3.00000000e-02 +9.00000000e-04 .* -3.00000000e-02 +-3.00000000e-02"));
    // The composition of the initial structure is kept
    for (String structure : new String[] {"FINAL_STRUCTURE_0.000_0.000_2000.0", "GS_STRUCTURE_0.000_0.000_100.0"}) {
      // Line index 6 is the species-count line. The 1 Au + 1 Cu starting cell tiled onto 8 sites
      // gives 4 of each.
      assertEquals(structure, "4 4", read(structure).get(6).trim().replaceAll("\\s+", " "));
    }
  }

  @Test
  public void gridsKeepTheirFinalPoints() throws Exception {
    // Potentials 0 to 0.7 (8) and temperatures 0.1 to 0.7 (7) by 0.1, though (0.7 + 0.1) / 0.1 is 7.999...
    write("PRIM", "sc\n3.0\n1 0 0\n0 1 0\n0 0 1\nAu\n1\nDirect\n0 0 0 Au Cu\n");
    write("eci.out", "2 0 0.03\n");
    write("parameters.txt", "RUN = get_clust\n  run_monte\nCSPECS = 1 0\n  2 3.5\nSUPERCELL_LATTICE = 2 0 0\n  0 2 0\n"
      + "  0 0 2\nCE_MONTE_PASSES = 2\nCE_MONTE_INITIAL_CHEMPOTS = Cu 0\nCE_MONTE_FINAL_CHEMPOTS = Cu 0.7\n"
      + "CE_MONTE_CHEMPOT_INCREMENTS = Cu 0.1\nCE_MONTE_INITIAL_TEMPERATURE = 0.1\nCE_MONTE_FINAL_TEMPERATURE = 0.7\n"
      + "CE_MONTE_TEMPERATURE_INCREMENT = 0.1\nTEMP_UNITS_TO_VALUE_UNITS = 1\n");
    assertEquals(0, AntonEmulatorTest.runEmulator(m_Folder.getRoot()));
    List<String> rows = read("MONTE_OUTPUT");
    // 8 potentials times 7 temperatures give 56 data rows, plus the header.
    assertEquals(1 + 8 * 7, rows.size());
    // The last row must carry both final grid values: T = 0.700, mu(Au) = 0 and mu(Cu) = 0.7.
    assertTrue(rows.get(56), rows.get(56).matches(" +0.700 +0.0+e\\+00 +7.0+e-01 .*"));
  }
}
