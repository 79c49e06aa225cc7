/*
 * Runs AntonEmulator in a separate Java process inside a temporary folder where the tests write
 * parameter files, PRIM and CSPECS. Each test checks the exit code, the captured stdout and
 * stderr, and the files the program writes. Run steps such as get_clust, get_supercells,
 * get_config, get_vaspfiles and get_correl are chained, either in one parameter file or over
 * several runs in the same folder, so later steps read files that earlier ones wrote. run stores
 * the output of the latest process in m_Out and m_Err for the assertions that follow.
 */
package quadenor.app.ce.anton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.atat.MAPSLattice;
import quadenor.io.clusterexpansion.ConFile;
import quadenor.io.clusterexpansion.CorrelationsList;
import quadenor.io.structure.SCEL;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

/**
 * Runs the program in its own process, as a user would: it ends with System.exit and keeps its
 * modules in static fields.
 */
public class AntonEmulatorTest {

  /**
   * A fresh folder per test keeps output files from leaking between tests.
   */
  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private String m_Out;
  private String m_Err;

  /** Runs the program in folder, its output in the files stdout and stderr there; returns its exit code. */
  static int runEmulator(File folder, String... args) throws IOException, InterruptedException {
    // The child uses the current JVM and class path so it runs the same compiled classes, with
    // AntonEmulator as its main class and args appended after it.
    ArrayList<String> command = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      AntonEmulator.class.getName()));
    command.addAll(Arrays.asList(args));
    // Setting the working directory makes relative file names resolve in folder, and sending
    // output to files means the child never blocks on unread pipes while waitFor runs.
    Process process = new ProcessBuilder(command).directory(folder)
      .redirectOutput(new File(folder, "stdout")).redirectError(new File(folder, "stderr")).start();
    // waitFor blocks until the child ends and returns its exit code.
    return process.waitFor();
  }

  private int run(String... args) throws IOException, InterruptedException {
    int exitCode = runEmulator(m_Folder.getRoot(), args);
    // The files are read only after the process has ended, so they hold all of its output.
    m_Out = new String(Files.readAllBytes(new File(m_Folder.getRoot(), "stdout").toPath()));
    m_Err = new String(Files.readAllBytes(new File(m_Folder.getRoot(), "stderr").toPath()));
    return exitCode;
  }

  private void write(String fileName, String text) throws IOException {
    Files.write(new File(m_Folder.getRoot(), fileName).toPath(), text.getBytes());
  }

  private void writeFccPRIM() throws IOException {
    // An fcc lattice with cubic edge 4 (nearest neighbours 2.83 apart) and one site that holds Al
    // or Ni.
    write("PRIM", "fcc binary\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl\n1\nDirect\n0 0 0 Al Ni\n");
  }

  @Test
  public void helpSwitchAndHelpStepPrintTheHelp() throws Exception {
    assertEquals(0, run("-h"));
    assertTrue(m_Out, m_Out.contains("Parameter file format") && m_Out.contains("-verbose"));
    // With no argument the program reads parameters.txt from its working directory.
    write("parameters.txt", "RUN = help\n");
    assertEquals(0, run());
    assertTrue(m_Out, m_Out.contains("Parameter file format") && m_Out.contains("Run completed."));
  }

  @Test
  public void missingFileAndBadValueEndInTheProgramsMessage() throws Exception {
    // A named parameter file that does not exist gives a nonzero exit and the message on stderr.
    assertFalse(run("my_parameters.txt") == 0);
    assertTrue(m_Err, m_Err.startsWith("ERROR: Error in initialization")
      && m_Err.contains("Parameter file not found: my_parameters.txt"));
    writeFccPRIM();
    // A non-numeric size is rejected, and the message quotes the parameter and its value.
    write("parameters.txt", "RUN = get_supercells\nMAX_SUPERCELL_SIZE = four\n");
    assertFalse(run() == 0);
    assertTrue(m_Err, m_Err.contains("ERROR: Illegal value for parameter MAX_SUPERCELL_SIZE: 'four'"));
  }

  @Test
  public void getSupercellsWritesOneCellPerInequivalentSupercell() throws Exception {
    writeFccPRIM();
    write("params", "RUN = get_supercells\nMAX_SUPERCELL_SIZE = 4\nSCEL_FILE = fcc.scel\n");
    assertEquals(0, run("params"));
    // 1, 2, 3 and 7 fcc supercells of sizes 1 to 4
    SCEL scel = new SCEL(new File(m_Folder.getRoot(), "fcc.scel").getPath());
    // 1 + 2 + 3 + 7 = 13 supercells, listed by size, so the last has size 4.
    assertEquals(13, scel.getSuperToDirects().length);
    assertEquals(4, scel.getSizes()[12]);
  }

  @Test
  public void getClustWritesTheClusterOrbitsAndTheECIInput() throws Exception {
    writeFccPRIM();
    // Pairs up to the third neighbours (2.83, 4.00 and 4.90 Å) and nearest-neighbour triangles
    write("CSPECS", "# sites radius\n1 0\n2 5.0\n3 3.0\n");
    write("parameters.txt", "RUN = get_clust\n");
    assertEquals(m_Err, 0, run());
    StringBuilder groups = new StringBuilder();
    for (String line : Files.readAllLines(new File(m_Folder.getRoot(), "CLUST").toPath())) {
      if (line.startsWith("group")) {
        String[] tokens = line.split(" ");
        // From each group line, the 4th and 8th tokens are kept as sites:clusters.
        groups.append(tokens[3]).append(':').append(tokens[7]).append(' ');
      }
    }
    // sites:clusters per primitive cell of the empty cluster, the point, 3 pairs and the triangle
    assertEquals("0:1 1:1 2:6 2:3 2:12 3:8 ", groups.toString());
    for (String name : new String[] {"cart_CLUST", "FCLUST", "cart_FCLUST"}) {
      assertTrue(name, new File(m_Folder.getRoot(), name).exists());
    }
    // eci.in has seven lines for the six groups listed above.
    assertEquals(7, Files.readAllLines(new File(m_Folder.getRoot(), "eci.in").toPath()).size());

    write("CSPECS", "1 0\n2 five\n");
    assertFalse(run() == 0);
    // The message names the file, the line and its text.
    assertTrue(m_Err, m_Err.contains("Illegal CSPECS entry in CSPECS, line 2: '2 five'"));
  }

  @Test
  public void getConfigKeepsTheStructuresTheClustersTellApartAndGetVaspfilesWritesThem() throws Exception {
    writeFccPRIM();
    File root = m_Folder.getRoot();
    // Lines that start with a space continue the value above, so RUN lists three steps and CSPECS
    // two lines; the radius of 3.0 keeps only nearest-neighbour pairs.
    write("params", "RUN = get_clust\n get_supercells\n get_config\nMAX_SUPERCELL_SIZE = 4\nCSPECS = 1 0\n 2 3.0\n");
    assertEquals(m_Err, 0, run("params"));
    // Point and nearest-neighbour pair (Al -1, Ni +1) of pure Al, pure Ni, then L1_1 and L1_0
    CorrelationsList correlations = new CorrelationsList(new File(root, "con.cor").getPath());
    // With only the point and nearest pair, the 29 structures of up to four sites collapse to 21
    // kept structures.
    assertEquals(21, correlations.numStructures());
    // For L1_0 each site has 4 like and 8 unlike nearest neighbours, giving (4 - 8) / 12 = -1/3;
    // for L1_1 the count is 6 and 6, giving 0.
    double[][] byHand = {{-1, 1}, {1, 1}, {0, 0}, {0, -1.0 / 3}};
    for (int structNum = 0; structNum < byHand.length; structNum++) {
      assertArrayEquals(byHand[structNum], correlations.getCorrelations(structNum), 1E-9);
    }
    // Pairs to the third neighbours tell all 29 structures of up to four sites apart
    write("params", "RUN = get_clust\n get_supercells\n get_config\nMAX_SUPERCELL_SIZE = 4\nCSPECS = 1 0\n 2 5.0\n");
    assertEquals(m_Err, 0, run("params"));
    assertEquals(29, new CorrelationsList(new File(root, "con.cor").getPath()).numStructures());

    ConFile con = new ConFile(new File(root, "con").getPath());
    for (String type : new String[] {"poscar", "abinit", "maps", "sys"}) {
      write("params", "RUN = get_vaspfiles\nSTRUCTURE_DIRECTORY = " + type + "\nSTRUCTURE_FILE_TYPE = " + type + "\n");
      assertEquals(m_Err, 0, run("params"));
      // Each file type goes to its own directory, one file per structure.
      assertEquals(type, 29, new File(root, type).list().length);
    }
    for (int cellNum = 0; cellNum < con.numSuperCellsConsidered(); cellNum++) {
      for (int structNum = 0; structNum < con.numStructuresForCell(cellNum); structNum++) {
        // Files are named POSCAR.<cell>.<structure>, both counted from 1.
        String name = "POSCAR." + (cellNum + 1) + "." + (structNum + 1);
        POSCAR poscar = new POSCAR(new File(root, "poscar/" + name).getPath());
        int numNi = 0;
        for (int siteNum = 0; siteNum < poscar.numDefiningSites(); siteNum++) {
          numNi += (poscar.getSiteSpecies(siteNum) == Species.get("Ni")) ? 1 : 0;
        }
        // The second concentration in con is the Ni fraction of the sites.
        assertEquals(name, con.getConcentrations(cellNum, structNum)[1], numNi / (double) poscar.numDefiningSites(), 1E-6);
        assertEquals(name, poscar.numDefiningSites(), new MAPSLattice(new File(root, "maps/" + name).getPath()).numDefiningSites());
      }
    }
  }

  @Test
  public void getCorrelGivesGetConfigsCorrelationsFromTheStructureFilesAndFromEnerIn() throws Exception {
    writeFccPRIM();
    File root = m_Folder.getRoot();
    write("params", "RUN = get_clust\n get_supercells\n get_config\n get_vaspfiles\nMAX_SUPERCELL_SIZE = 3\n"
      + "CSPECS = 1 0\n 2 5.0\nSTRUCTURE_DIRECTORY = vasp\n");
    assertEquals(m_Err, 0, run("params"));
    // The raw bytes are kept so con.cor can be compared exactly after the ener.in run below.
    byte[] configCorrelations = Files.readAllBytes(new File(root, "con.cor").toPath());
    CorrelationsList config = new CorrelationsList(new File(root, "con.cor").getPath());
    ConFile con = new ConFile(new File(root, "con").getPath());
    // Every structure in con order, every other one with its atoms moved by up to 0.1 Angstrom, and
    // after the first a cell with an atom on no site of the lattice
    write("vasp/misfit", "misfit\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl Ni\n1 1\nDirect\n0 0 0\n0.25 0.25 0.25\n");
    StringBuilder list = new StringBuilder();
    StringBuilder ener = new StringBuilder();
    int structNum = 0;
    for (int cellNum = 0; cellNum < con.numSuperCellsConsidered(); cellNum++) {
      for (int conNum = 0; conNum < con.numStructuresForCell(cellNum); conNum++, structNum++) {
        String name = "POSCAR." + (cellNum + 1) + "." + (conNum + 1);
        if (structNum % 2 == 1) {
          StructureBuilder shifted = new StructureBuilder(new POSCAR(new File(root, "vasp/" + name).getPath()));
          for (int siteNum = 0; siteNum < shifted.numDefiningSites(); siteNum++) {
            double[] cart = shifted.getSiteCoords(siteNum).getCartesianArray();
            // Site n moves by 0.1 along axis n % 3, upward for even n and downward for odd n.
            cart[siteNum % 3] += (siteNum % 2 == 0) ? 0.1 : -0.1;
            shifted.setSiteCoordinates(siteNum, new Coordinates(cart, CartesianBasis.getInstance()));
          }
          new POSCAR(shifted).writeFile(new File(root, "vasp/" + name).getPath());
        }
        // misfit is listed right after the first structure, so config row r > 0 appears as listed
        // row r + 1.
        list.append(name + " " + (-structNum) + "\n" + (structNum == 0 ? "misfit -1\n" : ""));
        double[] concentrations = con.getConcentrations(cellNum, conNum);
        // Each ener.in row holds the index, the energy (NaN for structure 2), a 1 and both
        // concentrations.
        ener.append(structNum + " " + (structNum == 2 ? "NaN" : -structNum) + " 1 " + concentrations[0] + " " + concentrations[1] + "\n");
      }
    }
    write("in_files", list.toString());
    write("params", "RUN = get_correl\nSTRUCTURE_DIRECTORY = vasp\nCORRELATIONS_FILE = listed.cor\n");
    assertEquals(m_Err, 0, run("params"));
    assertTrue(m_Err, m_Err.contains("Structure 1 (\"misfit\") does not fit the parent lattice: Atom 2 (Ni) lies 1.732 Angstrom"));
    CorrelationsList listed = new CorrelationsList(new File(root, "listed.cor").getPath());
    assertEquals(config.numStructures() + 1, listed.numStructures());
    // The structure that does not fit the lattice gets NaN correlations instead of ending the run.
    assertTrue(Double.isNaN(listed.getCorrelations(1)[0]));
    for (int row = 0; row < config.numStructures(); row++) {
      // The small shifts leave each atom on its lattice site, so the correlations match those of
      // get_config.
      assertArrayEquals("row " + row, config.getCorrelations(row), listed.getCorrelations(row == 0 ? 0 : row + 1), 1E-9);
    }

    write("ener.in", ener.toString());
    write("params", "RUN = get_correl\nSTRUCTURE_VALUE_SOURCE = ener_in\n");
    assertEquals(m_Err, 0, run("params"));
    // Reading the structures from ener.in reproduces con.cor byte for byte.
    assertArrayEquals(configCorrelations, Files.readAllBytes(new File(root, "con.cor").toPath()));
  }
}
