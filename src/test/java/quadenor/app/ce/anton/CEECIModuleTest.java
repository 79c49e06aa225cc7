/*
 * Fits ECI with get_eci in a child process started through AntonEmulatorTest.runEmulator. Before
 * each test, getConfig runs get_clust, get_supercells and get_config, then reads the con.cor
 * correlations and the con concentrations into lists in the same structure order. writeEnergies
 * builds ener.in from ECI, those correlations and seeded Gaussian noise, and writes eci.in with
 * one state per group. The tests read the scores from stdout and rows from eci.out, ener.clex,
 * nener.orig, gsl.orig and eci.update.
 */
package quadenor.app.ce.anton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs get_eci in its own process, as a user would, on energies made from chosen ECI on the
 * structures of get_config (fcc binary, supercells up to 4 cells; groups: 0 empty, 1 point,
 * 2-4 the first three pairs, 5 the nearest-neighbour triangle).
 */
public class CEECIModuleTest {

  /** ECI of groups 0 to 3 */
  private static final double[] ECI = {-0.5, 0.2, 0.05, -0.02};

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private String m_Out;
  private String m_Err;
  /**
   * Row i holds the correlations of structure i without the empty cluster, and m_Concentrations
   * row i holds its two concentrations.
   */
  private List<double[]> m_Correlations = new ArrayList<double[]>();
  private List<String> m_Concentrations = new ArrayList<String>();

  private int run(String parameters) throws IOException, InterruptedException {
    write("parameters.txt", parameters);
    // No argument is passed, so the child reads the parameters.txt written just above.
    int exitCode = AntonEmulatorTest.runEmulator(m_Folder.getRoot());
    m_Out = new String(Files.readAllBytes(new File(m_Folder.getRoot(), "stdout").toPath()));
    m_Err = new String(Files.readAllBytes(new File(m_Folder.getRoot(), "stderr").toPath()));
    return exitCode;
  }

  private void write(String fileName, String text) throws IOException {
    Files.write(new File(m_Folder.getRoot(), fileName).toPath(), text.getBytes());
  }

  /** The data lines of a file, split into tokens */
  private List<String[]> read(String fileName) throws IOException {
    List<String[]> rows = new ArrayList<String[]>();
    for (String line : Files.readAllLines(new File(m_Folder.getRoot(), fileName).toPath())) {
      // Comment lines starting with # and blank lines are skipped.
      if (!line.startsWith("#") && line.trim().length() > 0) {
        rows.add(line.trim().split("\\s+"));
      }
    }
    return rows;
  }

  @Before
  public void getConfig() throws Exception {
    write("PRIM", "fcc binary\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl\n1\nDirect\n0 0 0 Al Ni\n");
    write("CSPECS", "1 0\n2 5.0\n3 3.0\n");
    assertEquals(m_Err, 0, run("RUN = get_clust\n get_supercells\n get_config\nMAX_SUPERCELL_SIZE = 4\n"));
    for (String[] row : read("con.cor")) {
      m_Correlations.add(Arrays.stream(row).mapToDouble(Double::parseDouble).toArray());
    }
    for (String[] row : read("con")) {
      // Concentration rows are the ones with four tokens and a decimal point in the third; their
      // last two tokens are kept.
      if (row.length == 4 && row[2].contains(".")) {
        m_Concentrations.add(row[2] + " " + row[3]);
      }
    }
    assertEquals(m_Correlations.size(), m_Concentrations.size());
  }

  /** Writes ener.in with E = ECI . (1, correlations) + noise and an eci.in with the given states */
  private double[] writeEnergies(double noise, String... states) throws IOException {
    // The fixed seed makes repeated calls write the same noise, so the runs in the loop below see
    // identical energies.
    Random random = new Random(2);
    StringBuilder ener = new StringBuilder();
    double[] energies = new double[m_Correlations.size()];
    for (int structNum = 0; structNum < energies.length; structNum++) {
      energies[structNum] = ECI[0] + noise * random.nextGaussian();
      for (int groupNum = 1; groupNum < ECI.length; groupNum++) {
        // Correlation rows lack the empty cluster, hence groupNum - 1: E = -0.5 + 0.2·point +
        // 0.05·pair1 - 0.02·pair2, with groups 4 and 5 contributing nothing.
        energies[structNum] += ECI[groupNum] * m_Correlations.get(structNum)[groupNum - 1];
      }
      ener.append(structNum + " " + energies[structNum] + " 1 " + m_Concentrations.get(structNum) + "\n");
    }
    write("ener.in", ener.toString());
    StringBuilder eciIn = new StringBuilder();
    for (int groupNum = 0; groupNum < states.length; groupNum++) {
      // Each eci.in row is a group number and its state.
      eciIn.append(groupNum + " " + states[groupNum] + "\n");
    }
    write("eci.in", eciIn.toString());
    return energies;
  }

  private static double score(String output, String name) {
    // Parses the number after "name: " up to the end of that line.
    int start = output.indexOf(name + ": ") + name.length() + 2;
    return Double.parseDouble(output.substring(start, output.indexOf('\n', start)));
  }

  private static final String GET_ECI = "RUN = get_eci\nSTRUCTURE_VALUE_SOURCE = ener_in\nWEIGHT_SOURCE = ener_in\n";

  @Test
  public void givenGroupsGetTheirECIBackAndGslListsTheHull() throws Exception {
    // With zero noise and exactly the generating groups included, the fit is exact.
    double[] energies = writeEnergies(0, "include", "include", "include", "include", "candidate", "candidate");
    assertEquals(m_Err, 0, run(GET_ECI));
    assertTrue(m_Out, score(m_Out, "RMS") < 1E-12 && score(m_Out, "Leave-one-out CV") < 1E-12);
    List<String[]> eciOut = read("eci.out");
    assertEquals(4, eciOut.size());
    for (int groupNum = 0; groupNum < 4; groupNum++) {
      assertEquals(groupNum, Integer.parseInt(eciOut.get(groupNum)[0]));
      // The ECI is read from the third column of eci.out.
      assertEquals(ECI[groupNum], Double.parseDouble(eciOut.get(groupNum)[2]), 1E-12);
    }
    assertEquals(energies.length, read("ener.clex").size());
    assertEquals(0, read("nener.orig").size());

    // the lower hull over x(Ni), found by brute force over pairs of structures
    StringBuilder expected = new StringBuilder();
    for (int i = 0; i < energies.length; i++) {
      double x = Double.parseDouble(m_Concentrations.get(i).split(" ")[1]);
      boolean onHull = true;
      for (int j = 0; j < energies.length; j++) {
        for (int k = 0; k < energies.length; k++) {
          double xj = Double.parseDouble(m_Concentrations.get(j).split(" ")[1]);
          double xk = Double.parseDouble(m_Concentrations.get(k).split(" ")[1]);
          // Structure i is off the hull if, for some j and k with xj < x < xk, the chord at x lies
          // at or below E_i; a structure at the same x that comes earlier or lies lower also
          // removes it.
          boolean between = (xj < x && x < xk)
            || (xj == x && xk == x && j != i && (j < i || energies[j] < energies[i] - 1E-9));
          double line = (xj == xk) ? energies[j] : energies[j] + (energies[k] - energies[j]) * (x - xj) / (xk - xj);
          onHull &= !(between && line <= energies[i] + 1E-9);
        }
      }
      expected.append(onHull ? i + " " : "");
    }
    StringBuilder gsl = new StringBuilder();
    for (String[] row : read("gsl.orig")) {
      gsl.append(row[0] + " ");
    }
    assertEquals(expected.toString(), gsl.toString());
    // Structures 0 and 1 end the hull first.
    assertTrue(gsl.toString(), gsl.toString().startsWith("0 1 "));
  }

  @Test
  public void noiseShowsInTheScoresAndTheSelectionsPickTheGroups() throws Exception {
    writeEnergies(0.002, "include", "include", "include", "include", "candidate", "candidate");
    assertEquals(m_Err, 0, run(GET_ECI));
    double rms = score(m_Out, "RMS");
    double cv = score(m_Out, "Leave-one-out CV");
    // With a noise σ of 0.002, the RMS must lie above 0.001 and below the CV, and the CV below
    // 0.004.
    assertTrue(m_Out, 0.001 < rms && rms < cv && cv < 0.004);

    for (String method : new String[] {"greedy_add_remove", "metropolis"}) {
      // Every group starts as a candidate, so the selection has to find groups 0 to 3 by itself.
      writeEnergies(0.002, "candidate", "candidate", "candidate", "candidate", "candidate", "candidate");
      assertEquals(m_Err, 0, run(GET_ECI + "CLUSTER_SELECTION_METHOD = " + method + "\n"));
      assertTrue(method + m_Out, m_Out.contains("Final clusters included: 0, 1, 2, 3\n"));
      String[] states = new String[6];
      for (String[] row : read("eci.update")) {
        // The state is the last token of each eci.update row.
        states[Integer.parseInt(row[0])] = row[row.length - 1];
      }
      assertEquals(method, "[include, include, include, include, candidate, candidate]", Arrays.toString(states));
    }
  }

  @Test
  public void anECIInputSelectingNothingIsReported() throws Exception {
    writeEnergies(0, "ignore", "ignore", "ignore", "ignore", "ignore", "ignore");
    assertEquals(m_Err, 0, run(GET_ECI));
    // Selecting nothing still exits with 0, warns on stderr and writes no eci.out rows.
    assertTrue(m_Err, m_Err.contains("WARNING: There are no candidate clusters!  Check the ECI In file."));
    assertEquals(0, read("eci.out").size());
  }
}
