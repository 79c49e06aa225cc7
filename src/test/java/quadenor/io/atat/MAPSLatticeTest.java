/*
 * Tests reading and writing the lattice file handled by MAPSLattice. One test writes a two-site
 * structure and reads it back, comparing cell vectors, site positions and species. The other reads
 * a hand-written file whose first three rows set a coordinate system; the cell vectors and site
 * positions that follow are given in that system.
 */
package quadenor.io.atat;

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

public class MAPSLatticeTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void writtenStructureReadsBack() throws Exception {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {3, 0, 0}), new Vector(new double[] {-1.5, 2.6, 0}),
        new Vector(new double[] {0, 0, 4.9})});
    builder.setVectorPeriodicity(new boolean[] {true, true, true});
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, CartesianBasis.getInstance()), Species.get("Na"));
    builder.addSite(new Coordinates(new double[] {1.2, 1.3, 2.45}, CartesianBasis.getInstance()), Species.get("Cl"));
    String file = m_Folder.getRoot() + "/lat.in";
    new MAPSLattice(builder).writeFile(file);
    MAPSLattice readBack = new MAPSLattice(file);

    for (int vecNum = 0; vecNum < 3; vecNum++) {
      // Cell vectors are compared as Cartesian components, so the check does not depend on how the
      // file expresses them.
      assertArrayEquals(builder.getCellVectors()[vecNum].getCartesianDirection(), readBack.getCellVectors()[vecNum].getCartesianDirection(), 1E-10);
    }
    assertEquals(2, readBack.numDefiningSites());
    for (int siteNum = 0; siteNum < 2; siteNum++) {
      // assertSame needs Species.get to return one shared instance per symbol, which the read-back
      // species must match.
      assertSame(builder.getSiteSpecies(siteNum), readBack.getSiteSpecies(siteNum));
      assertArrayEquals(builder.getSiteCoords(siteNum).getCartesianArray(), readBack.getSiteCoords(siteNum).getCartesianArray(), 1E-10);
    }
  }

  @Test
  public void cellAndSitesAreGivenInTheFileCoordinateSystem() throws Exception {
    File file = m_Folder.newFile("fcc.lat.in");
    // The first three rows are a cubic system of side 4, the next three are the fcc cell vectors
    // in it, and then come two sites with their species; the file ends on a line of spaces.
    Files.write(file.toPath(), "4 0 0\n0 4 0\n0 0 4\n0 0.5 0.5\n0.5 0 0.5\n0.5 0.5 0\n0 0 0 Al\n0.25 0.25 0.25 Cu\n  \n".getBytes("UTF-8"));
    MAPSLattice lattice = new MAPSLattice(file.getPath());

    // Cell row 0 0.5 0.5 in the side-4 system gives (0, 2, 2); row 0.5 0.5 0 gives (2, 2, 0).
    assertArrayEquals(new double[] {0, 2, 2}, lattice.getCellVectors()[0].getCartesianDirection(), 1E-12);
    assertArrayEquals(new double[] {2, 2, 0}, lattice.getCellVectors()[2].getCartesianDirection(), 1E-12);
    // Site 1 at 0.25 0.25 0.25 in the same system gives (1, 1, 1).
    assertArrayEquals(new double[] {1, 1, 1}, lattice.getSiteCoords(1).getCartesianArray(), 1E-12);
    assertSame(Species.get("Cu"), lattice.getSiteSpecies(1));
  }
}
