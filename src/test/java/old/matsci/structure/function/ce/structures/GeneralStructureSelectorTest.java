/*
 * Tests GeneralStructureSelector on the cubic expansion of FullClusterExpansionTest after three
 * structures with energies have been added. The candidates are decorations of a 2 × 2 × 1
 * supercell with only the empty and point groups active. Random state deltas are scored before
 * they are applied and checked against the selector's value afterwards; selectSample must then not
 * raise the score.
 */
package old.matsci.structure.function.ce.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import old.matsci.structure.function.ce.AppliedFullCE;
import old.matsci.structure.function.ce.FullClusterExpansion;
import old.matsci.structure.function.ce.FullClusterExpansionTest;
import quadenor.Species;
import quadenor.structure.StructureBuilder;

public class GeneralStructureSelectorTest {

    private static StructureBuilder structure(double x, Species first, Species second) {
        StructureBuilder builder = FullClusterExpansionTest.cell(new double[] {4, 0, 0}, new double[] {0, 2, 0}, new double[] {0, 0, 2});
        builder.addSite(FullClusterExpansionTest.cart(x, 0, 0), first);
        // The second site sits 0.2 off its lattice point along y, and the first is shifted by x
        // along x.
        builder.addSite(FullClusterExpansionTest.cart(2, 0.2, 0), second);
        return builder;
    }

    @Test
    public void scoresCandidateStructuresAndPicksOne() {
        FullClusterExpansion ce = FullClusterExpansionTest.makeCubicExpansion();
        Species a = Species.get("Cu");
        Species b = Species.get("Au");
        ce.addStructure(structure(0, a, a), 2, -1.0, null);
        ce.addStructure(structure(0.1, b, b), 2, -2.0, null);
        ce.addStructure(structure(-0.2, a, b), 2, -1.7, null);
        // The candidates: decorations of a 2 x 2 x 1 supercell, fitted with the empty and point groups
        AppliedFullCE applied = new AppliedFullCE(ce, new int[][] {{2, 0, 0}, {0, 2, 0}, {0, 0, 1}});
        applied.activateGroup(ce.getClusterGroup(0));
        applied.activateGroup(ce.getClusterGroup(1));
        GeneralStructureSelector selector = new GeneralStructureSelector(applied);

        Object delta = null;
        for (int trial = 0; trial < 10; trial++) {
            // Each call is given the previous delta, starting from null.
            delta = selector.getRandomStateDelta(delta);
            double score = selector.getScore(selector.getSampleForDelta(delta));
            selector.applyDelta(delta);
            // The tolerance scales with the score, but the score is capped at 1E9, so very large
            // scores get an absolute tolerance of at most 1.
            assertEquals(selector.getValue(), score, 1E-9 * Math.min(score, 1E9));
        }
        double start = selector.getValue();
        double score = selector.selectSample(200);
        assertTrue(score <= start && score < 1E6);
        // The returned score equals a fresh score of the applied expansion's current correlations,
        // so the chosen sample stays applied.
        assertEquals(selector.getScore(applied.getCorrelations()), score, 1E-9 * score);
    }
}
