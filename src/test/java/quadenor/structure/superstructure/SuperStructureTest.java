/*
 * Builds a two-cell fcc superstructure and checks that its sites map back to the parent's single
 * site. Changing one site's species must lower the space group and split the sites into two
 * equivalence classes. The superstructure and its compact copy must both show this.
 */
package quadenor.structure.superstructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import quadenor.Species;
import quadenor.structure.Structure;

public class SuperStructureTest {

  @Test
  public void decorationChangesTheSpaceGroup() {
    Structure fcc = SuperLatticeGeneratorTest.oneSite(new double[][] {{0, 2, 2}, {2, 0, 2}, {2, 2, 0}});
    // Doubling only the third vector gives 2 primitive cells, so the one parent site becomes two
    // defining sites.
    SuperStructure superStructure = new SuperStructure(fcc, new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 2}});
    assertEquals(2, superStructure.numPrimCells());
    assertEquals(2, superStructure.numDefiningSites());
    SuperStructure.Site site = (SuperStructure.Site) superStructure.getDefiningSite(1);
    assertSame(fcc.getDefiningSite(0), site.getParentSite());
    assertEquals(24, superStructure.getDefiningSpaceGroup().numOperations());
    // With both sites Al, 24 operations keep a single class of equivalent sites.
    assertEquals(1, superStructure.groupEquivalentSites().length);

    // CuPt order: the species change is seen by the symmetry and by the compact copy
    superStructure.setSiteSpecies(1, Species.get("Cu"));
    assertSame(Species.get("Cu"), site.getSpecies());
    // A Cu site breaks the operations that swap the two sites, halving 24 to 12.
    assertEquals(12, superStructure.getDefiningSpaceGroup().numOperations());
    assertEquals(2, superStructure.groupEquivalentSites().length);
    Structure compact = superStructure.getCompactStructure();
    assertSame(Species.get("Cu"), compact.getSiteSpecies(1));
    assertEquals(12, compact.getDefiningSpaceGroup().numOperations());
  }
}
