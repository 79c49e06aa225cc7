/*
 * Tests the Sys structure format, which the tests treat as storing values to three decimals in
 * Bohr. A three-site structure must round-trip within that rounding, and a structure with no sites
 * must read back with none. A file surrounded by blank and whitespace-only lines must still read
 * back its one site.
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
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

public class SysTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void writtenStructureReadsBackInBohrPrecision() throws Exception {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {5.64, 0, 0}), new Vector(new double[] {0, 5.64, 0}),
        new Vector(new double[] {0, 0, 7})});
    builder.setVectorPeriodicity(new boolean[] {true, true, true});
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, CartesianBasis.getInstance()), Species.get("Na"));
    builder.addSite(new Coordinates(new double[] {1.2, -1.3, 2.45}, CartesianBasis.getInstance()), Species.get("Cl"));
    builder.addSite(new Coordinates(new double[] {2.82, 0.5, 3.5}, CartesianBasis.getInstance()), Species.get("Na"));
    String file = m_Folder.getRoot() + "/s.sys";
    new Sys(builder).writeFile(file);
    Sys readBack = new Sys(file);

    // Three decimals in Bohr
    double tolerance = 0.0006 * 0.529177249;
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      assertArrayEquals(builder.getCellVectors()[vecNum].getCartesianDirection(), readBack.getCellVectors()[vecNum].getCartesianDirection(), tolerance);
    }
    assertEquals(3, readBack.numDefiningSites());
    for (int siteNum = 0; siteNum < 3; siteNum++) {
      // assertSame relies on Species.get returning one shared instance per symbol.
      assertSame(builder.getSiteSpecies(siteNum), readBack.getSiteSpecies(siteNum));
      assertArrayEquals(builder.getSiteCoords(siteNum).getCartesianArray(), readBack.getSiteCoords(siteNum).getCartesianArray(), tolerance);
    }
  }

  @Test
  public void structureWithoutSitesReadsBack() throws Exception {
    // No periodicity is set and no site is added, and the file must still be written and read.
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {5, 0, 0}), new Vector(new double[] {0, 5, 0}),
        new Vector(new double[] {0, 0, 5})});
    String file = m_Folder.getRoot() + "/empty.sys";
    new Sys(builder).writeFile(file);
    assertEquals(0, new Sys(file).numDefiningSites());
  }

  @Test
  public void linesOfSpacesAroundTheCellAndSitesAreBlank() throws Exception {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {5, 0, 0}), new Vector(new double[] {0, 5, 0}),
        new Vector(new double[] {0, 0, 5})});
    builder.addSite(new Coordinates(new double[] {1, 2, 3}, CartesianBasis.getInstance()), Species.get("Na"));
    File file = m_Folder.newFile("spaces.sys");
    new Sys(builder).writeFile(file.getPath());
    // Prepends an empty line and a line of a space and a tab, and appends a line of spaces.
    Files.write(file.toPath(), ("\n \t\n" + new String(Files.readAllBytes(file.toPath()), "UTF-8") + "   \n").getBytes("UTF-8"));

    Sys readBack = new Sys(file.getPath());
    assertEquals(1, readBack.numDefiningSites());
    // The 0.001 tolerance allows for the three-decimal rounding in Bohr.
    assertArrayEquals(new double[] {1, 2, 3}, readBack.getSiteCoords(0).getCartesianArray(), 0.001);
  }
}
