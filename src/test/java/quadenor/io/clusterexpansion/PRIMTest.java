/*
 * Tests reading a PRIM file, a POSCAR-style file whose site lines may list, after the
 * selective-dynamics flags, the species allowed on each site.
 */
package quadenor.io.clusterexpansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;

public class PRIMTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  @Test
  public void readsAllowedSpeciesAndGroupNames() throws Exception {
    File file = m_Folder.newFile("PRIM");
    Files.write(file.toPath(), ("rocksalt\n1.0\n0 2 2\n2 0 2\n2 2 0\nNa Cl\n1 1\nSelective dynamics\nDirect\n"
        + "0 0 0 T T T Li Na Vac\n0.5 0.5 0.5 T T T F Cl\n").getBytes());
    PRIM prim = new PRIM(file.getPath(), true);
    assertEquals(2, prim.numDefiningSites());
    // The tokens after T T T give the allowed species in order, with Vac read as the vacancy.
    assertArrayEquals(new Species[] {Species.get("Li"), Species.get("Na"), Species.getVacancy()}, prim.getAllowedSpecies()[0]);
    assertArrayEquals(new Species[] {Species.get("F"), Species.get("Cl")}, prim.getAllowedSpecies()[1]);
    // The site's species is its first allowed species, Li, not the Na named on the species line.
    assertEquals(Species.get("Li"), prim.getSiteSpecies(0));
    // Direct 0.5 0.5 0.5 in the cell (0,2,2), (2,0,2), (2,2,0) is (2, 2, 2).
    assertArrayEquals(new double[] {2, 2, 2}, prim.getSiteCoords(1).getCartesianArray(), 1E-12);
    // Read as a plain POSCAR, the tokens after the coordinates are ignored
    assertEquals(Species.get("Na"), new PRIM(file.getPath()).getSiteSpecies(0));
  }
}
