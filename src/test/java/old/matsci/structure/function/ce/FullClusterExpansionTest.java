/*
 * Tests a cluster expansion whose single cubic lattice site carries both an occupation (A or B)
 * and a displacement. makeExpansion builds it from a primitive cell that cell and cart put
 * together. The tests check the counts of cluster groups and function groups, and that an ordered
 * structure has the same correlations in its own cell and in a supercell. They also check that
 * incremental and trial site changes agree with a fresh evaluation, that a global scale value
 * moves real sites, and a few descriptor and basis behaviours. Each test that compares two applied
 * expansions activates the same groups on both, in the same order, so their correlation arrays
 * line up.
 */
package old.matsci.structure.function.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.clusters.FullClusterGroup;
import old.quadenor.structure.function.ce.descriptors.GeneralSiteDescriptor;
import old.quadenor.structure.function.ce.descriptors.IGlobalDescriptor;
import old.quadenor.structure.function.ce.descriptors.ImideDescriptor;
import old.quadenor.structure.function.ce.descriptors.ScaleDescriptor;
import old.quadenor.structure.function.ce.descriptors.SiteDescriptor;
import old.quadenor.structure.function.ce.functions.IFunction;
import old.quadenor.structure.function.ce.functions.basis.CubicBasisGroup;
import old.quadenor.structure.function.ce.functions.basis.ICoordinateBasisGroup;
import old.quadenor.structure.function.ce.functions.basis.IBasisFunction;
import old.quadenor.structure.function.ce.functions.basis.LegendreBasis;
import old.quadenor.structure.function.ce.functions.domain.IntegerDomain;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class FullClusterExpansionTest {

    /**
     * A and B are the two species the descriptors choose between; the site-change tests below show
     * occupation value 0 for A and 1 for B, their positions in {A, B}.
     */
    private static final Species A = Species.get("Cu");
    private static final Species B = Species.get("Au");

    /**
     * Every test passes three vectors, matching the three-element periodicity array that makes the
     * cell periodic along all three directions.
     */
    public static StructureBuilder cell(double[]... vectors) {
        StructureBuilder builder = new StructureBuilder();
        Vector[] cellVectors = new Vector[vectors.length];
        for (int vecNum = 0; vecNum < vectors.length; vecNum++) cellVectors[vecNum] = new Vector(vectors[vecNum]);
        builder.setCellVectors(cellVectors);
        builder.setVectorPeriodicity(new boolean[] {true, true, true});
        return builder;
    }

    public static Coordinates cart(double x, double y, double z) {
        return new Coordinates(new double[] {x, y, z}, CartesianBasis.getInstance());
    }

    /** One site per cell, occupied by A or B and displaced within 0.3 along each axis; clusters up to pairs. */
    static FullClusterExpansion makeExpansion(StructureBuilder prim, double pairRadius) {
        SiteDescriptor descriptor = new GeneralSiteDescriptor(new ICoordinateBasisGroup[] {new CubicBasisGroup(0.3, 2)},
                                                              new Species[][] {{A, B}});
        FullClusterExpansion ce = new FullClusterExpansion(prim, new int[] {0}, new int[] {0}, new SiteDescriptor[] {descriptor});
        // Clusters are appended by size, smallest first: the empty cluster and the point need
        // radius 0, and pairs reach out to pairRadius.
        ce.appendClusters(0, 0, 2);
        ce.appendClusters(1, 0, 2);
        ce.appendClusters(2, pairRadius, 2);
        return ce;
    }

    public static FullClusterExpansion makeCubicExpansion() {
        StructureBuilder prim = cell(new double[] {2, 0, 0}, new double[] {0, 2, 0}, new double[] {0, 0, 2});
        prim.addSite(cart(0, 0, 0), A);
        // With a = 2, a radius of 2.01 takes in the nearest neighbours at distance 2 but not the
        // next ones at 2√2 ≈ 2.83.
        return makeExpansion(prim, 2.01);
    }

    @Test
    public void buildsClusterGroupsOfOccupationAndDisplacementFunctions() {
        FullClusterExpansion ce = makeCubicExpansion();
        // The largest group number is 2: the empty, point and pair groups.
        assertEquals(2, ce.getMaxGroupNumber());
        FullClusterGroup point = ce.getClusterGroup(1);
        FullClusterGroup pair = ce.getClusterGroup(2);
        assertEquals(1, ce.getClusterGroup(0).numFunctionGroups());
        // occupation, P2 of the displacement, and both: odd displacement terms cancel by inversion
        assertEquals(3, point.numFunctionGroups());
        // Each site has 6 nearest neighbours and each pair is shared by two sites, so 6 / 2 = 3
        // pairs per primitive cell.
        assertEquals(3, pair.numPrimClusters());
        assertEquals(13, pair.numFunctionGroups());
        assertTrue(pair.isSuperGroupOf(point) && pair.isSuperGroupOf(ce.getClusterGroup(0)));
        // 1 empty + 3 point + 13 pair function groups = 17.
        assertEquals(17, ce.getAllFunctionGroups().length);

        // fcc: 6 nearest-neighbour pairs per cell, under the full cubic group
        StructureBuilder fcc = cell(new double[] {0, 2, 2}, new double[] {2, 0, 2}, new double[] {2, 2, 0});
        fcc.addSite(cart(0, 0, 0), A);
        FullClusterExpansion fccExpansion = makeExpansion(fcc, 2.9);
        assertEquals(48, fccExpansion.getFactoredSpaceGroup().numOperations());
        // 12 nearest neighbours per site, each pair counted twice: 12 / 2 = 6.
        assertEquals(6, fccExpansion.getClusterGroup(2).numPrimClusters());
    }

    /** A on x = 0 shifted by +0.1 along x, B on x = 2 shifted by (-0.1, 0.05, 0), repeated along y. */
    private static StructureBuilder orderedStructure(int repeatX, int repeatY) {
        // The cell spans two primitive cells along x per repeat, so orderedStructure(1, 1) fills a
        // 2 × 1 × 1 supercell and orderedStructure(2, 2) a 4 × 2 × 1 one.
        StructureBuilder builder = cell(new double[] {4 * repeatX, 0, 0}, new double[] {0, 2 * repeatY, 0}, new double[] {0, 0, 2});
        for (int x = 0; x < repeatX; x++) {
            for (int y = 0; y < repeatY; y++) {
                builder.addSite(cart(0.1 + 4 * x, 2 * y, 0), A);
                builder.addSite(cart(1.9 + 4 * x, 0.05 + 2 * y, 0), B);
            }
        }
        return builder;
    }

    @Test
    public void orderedStructureHasTheSameCorrelationsInASupercell() {
        FullClusterExpansion ce = makeCubicExpansion();
        AppliedFullCE own = new AppliedFullCE(ce, new int[][] {{2, 0, 0}, {0, 1, 0}, {0, 0, 1}});
        own.activateAllGroups();
        // The second argument matches the site count of the structure: 2 here and 8 for the
        // supercell below.
        own.setFancyInputValues(orderedStructure(1, 1), 2);
        AppliedFullCE supercell = new AppliedFullCE(ce, new int[][] {{4, 0, 0}, {0, 2, 0}, {0, 0, 1}});
        supercell.activateAllGroups();
        supercell.setFancyInputValues(orderedStructure(2, 2), 8);

        double[] correlations = own.getCorrelations();
        // The supercell repeats the ordered pattern, so its per-cell correlations equal those of
        // the smallest cell.
        assertArrayEquals(correlations, supercell.getCorrelations(), 1E-12);
        // The occupation pair: unlike neighbours along x, like ones along y and z
        FunctionGroup[] groups = own.getActiveFunctionGroups();
        int occupationPair = -1;
        for (int groupNum = 0; groupNum < groups.length; groupNum++) {
            IFunction[][] functions = groups[groupNum].getFunction(0, 0, new double[1]);
            // A group is taken as the occupation pair when it has two sites, each with a single
            // function over an integer domain; the last match is kept.
            if (functions.length == 2 && functions[0].length == 1 && functions[1].length == 1
                && functions[0][0].getFunctionDomain() instanceof IntegerDomain
                && functions[1][0].getFunctionDomain() instanceof IntegerDomain) occupationPair = groupNum;
        }
        // With occupation values of ±1, the x pair gives -1 and the y and z pairs give +1 each,
        // averaging (-1 + 1 + 1) / 3 = 1/3.
        assertEquals(1.0 / 3, correlations[occupationPair], 1E-12);
    }

    @Test
    public void siteChangeUpdatesCorrelationsAsAFreshEvaluation() {
        FullClusterExpansion ce = makeCubicExpansion();
        int[][] superToDirect = {{4, 0, 0}, {0, 2, 0}, {0, 0, 1}};
        AppliedFullCE applied = new AppliedFullCE(ce, superToDirect);
        // Groups are activated from 2 down to 0; fresh is set up the same way, so both correlation
        // arrays use the same order.
        for (int groupNum = 2; groupNum >= 0; groupNum--) applied.activateGroup(ce.getClusterGroup(groupNum));
        applied.setFancyInputValues(orderedStructure(2, 2), 8);
        AppliedFullCE fresh = new AppliedFullCE(ce, superToDirect);
        for (int groupNum = 2; groupNum >= 0; groupNum--) fresh.activateGroup(ce.getClusterGroup(groupNum));

        // Site 3 (B) becomes A, displaced otherwise
        double[] running = applied.getCorrelations();
        // The rows are three displacement coordinates followed by the occupation, here 0 for A;
        // running is updated in place to the new correlations.
        applied.setInputGetCorrelations(3, new double[][] {{0.2}, {-0.1}, {0.05}, {0}}, running);
        fresh.setInputValues(applied.getInputValues(null));
        // Both the array updated by the change and the stored correlations must equal a full
        // evaluation of the changed structure.
        assertArrayEquals(fresh.getCorrelations(), running, 1E-12);
        assertArrayEquals(fresh.getCorrelations(), applied.getCorrelations(), 1E-12);

        // A trial change of site 6 (A) to B leaves the structure as it was
        double[] trial = applied.getCorrelations();
        // This trial sets occupation row 3 of site 6 to 1 (B) and writes the resulting
        // correlations into trial without applying the change.
        applied.getCorrelations(applied.getDomainIndex(6, 3), new double[] {1}, trial);
        assertArrayEquals(fresh.getCorrelations(), applied.getCorrelations(), 1E-12);
        double[][] site6 = applied.getInputValuesForBaseSite(6);
        // The same change is made by hand on fresh, so trial can be checked against a full
        // evaluation.
        site6[3][0] = 1;
        fresh.setInputValues(6, site6);
        assertArrayEquals(fresh.getCorrelations(), trial, 1E-12);
    }

    @Test
    public void setInputValuesRefreshesTheGlobalValuesUsedByTranslations() {
        StructureBuilder prim = cell(new double[] {2, 0, 0}, new double[] {0, 2, 0}, new double[] {0, 0, 2});
        prim.addSite(cart(0, 0, 0), A);
        FullClusterExpansion ce = new FullClusterExpansion(prim, new int[] {0}, new int[] {0}, new SiteDescriptor[] {new GeneralSiteDescriptor(new Species[][] {{A, B}})},
            new IGlobalDescriptor[] {new ScaleDescriptor(0.9, 1.1, 1)});
        AppliedFullCE applied = new AppliedFullCE(ce, new int[][] {{2, 0, 0}, {0, 1, 0}, {0, 0, 1}});
        double[][] values = applied.getInputValues(null);
        // Global values follow the site values in the input array, starting at
        // getFirstGlobalIndex.
        values[applied.getFirstGlobalIndex()] = new double[] {1.05};
        applied.setInputValues(values);
        // The second site sits at x = 2 and is scaled by 1.05
        assertEquals(2.1, applied.getRealBase(1).getCartesianArray()[0], 1E-12);
    }

    @Test
    public void cubicLegendreFunctionIsOddAboutTheDomainMidpoint() {
        IBasisFunction cubic = new LegendreBasis(0, 2, 3).getBasisFunction(2);
        assertEquals(0, cubic.getValue(new double[] {1}), 1E-12);
        // An odd function about the midpoint 1 is zero there and takes opposite values at 0.5 and
        // 1.5, which lie at equal distances on either side.
        assertEquals(-cubic.getValue(new double[] {0.5}), cubic.getValue(new double[] {1.5}), 1E-12);
    }

    @Test
    public void siteDescriptorChangesOccupationAndSkipsFixedSites() {
        // The first sublattice allows only A and is skipped, so the single value row belongs to
        // the second sublattice.
        GeneralSiteDescriptor descriptor = new GeneralSiteDescriptor(new Species[][] {{A}, {A, B}});
        double[][] values = {{0}};
        for (int trial = 0; trial < 5; trial++) {
            descriptor.randomlyChangeValues(values);
            // Each change toggles the free site between 0 and 1, so after trial t the value is (t
            // + 1) % 2.
            assertEquals((trial + 1) % 2, values[0][0], 0);
        }
        assertArrayEquals(new double[3], descriptor.changeSpecies(values, new Species[] {A, A}), 0);
        // Changing to {A, A} sets the free site back to 0, the index of A.
        assertEquals(0, values[0][0], 0);
    }

    @Test
    public void imideDescriptorWithoutBasesHasNoSigmaCoordinates() {
        ImideDescriptor descriptor = new ImideDescriptor();
        assertFalse(descriptor.isSigmaCoordinateDescriptor(0));
        assertFalse(descriptor.isSigmaCoordinateDescriptor(1));
    }

    @Test
    public void matchingSitesFindsTheLegalImageOfTheDefiningSite() {
        GeneralSiteDescriptor descriptor = new GeneralSiteDescriptor(new ICoordinateBasisGroup[] {new CubicBasisGroup(0.3, 1)}, new Species[][] {{A}});
        // A narrow cell: the site has one image inside the displacement box and one just outside it
        for (double x : new double[] {0.25, 0.45}) {
            // With a cell length of 0.7 along x, a site at 0.25 has an image at -0.45 and a site
            // at 0.45 has one at -0.25; either way exactly one image lies within 0.3 of the
            // origin, at |x| = 0.25.
            StructureBuilder builder = cell(new double[] {0.7, 0, 0}, new double[] {0, 2, 0}, new double[] {0, 0, 2});
            builder.addSite(cart(x, 0, 0), A);
            Structure.Site[] sites = descriptor.getMatchingSites(cart(0, 0, 0), new Structure(builder), new int[] {0});
            assertEquals(0.25, Math.abs(sites[0].getCoords().getCartesianArray()[0]), 1E-12);
            // No site near this origin, and no vacancy allowed: no combinations
            assertEquals(0, descriptor.getMatchingSites(cart(0, 1, 0), new Structure(builder)).length);
        }
    }
}
