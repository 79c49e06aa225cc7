/*
 * Tests POSCAR writing and reading. A structure with interleaved species is written in direct and
 * in Cartesian form and read back grouped by species. Selective-dynamics flags survive a write and
 * reread with identical text. An older file without a species-name line takes its names from the
 * comment line or from a given species order, and a negative scale is read as the cell volume.
 */
package quadenor.io.vasp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

public class POSCARTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  private static Coordinates cart(double x, double y, double z) {
    return new Coordinates(new double[] {x, y, z}, CartesianBasis.getInstance());
  }

  /** A skewed cell with interleaved species, one site outside the cell. */
  private static StructureBuilder makeStructure() {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {4, 0, 0}),
        new Vector(new double[] {1, 5, 0}), new Vector(new double[] {0, 0.5, 6})});
    builder.addSite(cart(0.5, 0.25, 1), Species.get("Au"));
    builder.addSite(cart(2, 3, 4), Species.get("Cu"));
    builder.addSite(cart(-1.5, 6, 7.5), Species.get("Au"));
    return builder;
  }

  private static void assertSameSites(double[][] expected, POSCAR poscar) {
    for (int siteNum = 0; siteNum < expected.length; siteNum++) {
      assertArrayEquals(expected[siteNum], poscar.getSiteCoords(siteNum).getCartesianArray(), 1E-9);
    }
  }

  @Test
  public void directAndCartesianFilesReadBackGroupedBySpecies() throws Exception {
    // Sites come back grouped in order of first species: the two Au sites, the second being the
    // one outside the cell, then the Cu.
    double[][] grouped = {{0.5, 0.25, 1}, {-1.5, 6, 7.5}, {2, 3, 4}};
    for (boolean direct : new boolean[] {true, false}) {
      POSCAR out = new POSCAR(makeStructure());
      out.useDirectBasis(direct);
      File file = m_Folder.newFile();
      out.writeFile(file.getPath());
      List<String> lines = Files.readAllLines(file.toPath());
      // The header is the comment, scale, three cell vectors, species names and counts, so index 7
      // holds the coordinate mode.
      assertEquals(direct ? "Direct" : "Cartesian", lines.get(7));
      assertEquals("Au Cu", lines.get(5).trim().replaceAll("\\s+", " "));

      POSCAR in = new POSCAR(file.getPath());
      assertEquals(3, in.numDefiningSites());
      assertSame(Species.get("Au"), in.getSiteSpecies(1));
      assertSame(Species.get("Cu"), in.getSiteSpecies(2));
      assertFalse(in.usesSelectiveDynamics());
      assertArrayEquals(new double[] {1, 5, 0}, in.getCellVectors()[1].getCartesianDirection(), 1E-12);
      // The site outside the cell comes back at its own Cartesian position, not wrapped into the
      // cell.
      assertSameSites(grouped, in);
    }
  }

  @Test
  public void selectiveDynamicsFlagsSurviveAReadAndWrite() throws Exception {
    POSCAR out = new POSCAR(makeStructure());
    out.useDirectBasis(false);
    // Site numbers follow the grouped order, so site 2 is the Cu, which is written last.
    out.setSelectiveDynamics(2, false);
    File first = m_Folder.newFile();
    out.writeFile(first.getPath());
    List<String> lines = Files.readAllLines(first.toPath());
    // With selective dynamics the flag line comes before the mode line, moving the sites down by
    // one: the first Au is at index 9 and the Cu at index 11.
    assertEquals("Selective dynamics", lines.get(7));
    assertTrue(lines.get(9).endsWith(" T T T"));
    assertTrue(lines.get(11).endsWith(" F F F"));

    POSCAR in = new POSCAR(first.getPath());
    assertTrue(in.usesSelectiveDynamics());
    // The first file is Cartesian, and the text comparison needs the same mode.
    in.useDirectBasis(false);
    File second = m_Folder.newFile();
    in.writeFile(second.getPath());
    // Every line, flags included, must come out the same.
    assertEquals(lines, Files.readAllLines(second.toPath()));
  }

  @Test
  public void vasp4ContcarWithVolumeScaleAndVelocities() throws Exception {
    // No names line: species come from the comment line. Scale -8 means a cell volume of 8.
    File file = m_Folder.newFile();
    Files.write(file.toPath(), List.of("Al O  relaxed", "-8.0",
        "1 0 0", "0 1 0", "0 0 1", "1 2", "Cartesian",
        "0.25 0 0", "0 0.5 0", "0 0 0.5", "", "  0.1 0.2 0.3", "  0.1 0.2 0.3", "  0.1 0.2 0.3"));
    POSCAR in = new POSCAR(file.getPath(), new Species[] {Species.get("")});
    // Counts 1 and 2 give one Al and two O sites; the velocity lines after the blank line add no
    // sites.
    assertEquals(3, in.numDefiningSites());
    assertSame(Species.get("Al"), in.getSiteSpecies(0));
    assertSame(Species.get("O"), in.getSiteSpecies(2));
    // A volume of 8 scales the unit cube to side 2.
    assertEquals(2, in.getCellVectors()[2].length(), 1E-12);
    // Cartesian positions are scaled by the same factor 2, so 0.25 becomes 0.5.
    assertSameSites(new double[][] {{0.5, 0, 0}, {0, 1, 0}, {0, 0, 1}}, in);

    // A given species order names the groups of a file without names.
    Files.write(file.toPath(), List.of("no names", "1.0",
        "3 0 0", "0 3 0", "0 0 3", "1", "Direct", "0.5 0.5 0.5"));
    in = new POSCAR(file.getPath(), new Species[] {Species.get("Li")});
    assertSame(Species.get("Li"), in.getSiteSpecies(0));
    // Li names the single group, and direct 0.5 in the side-3 cube is 1.5.
    assertSameSites(new double[][] {{1.5, 1.5, 1.5}}, in);
  }
}
