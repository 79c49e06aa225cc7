package old.quadenor.structure.decorate.function.ce.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.clusterexpansion.PRIM;
import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.structures.evaluators.ICorrelationEvaluator;

public class StructureSelectorsTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void selectorsScoreCandidateStructuresAndPickOne() throws Exception {
        File prim = m_Folder.newFile("PRIM");
        Files.write(prim.toPath(), "fcc\n1.0\n0 2 2\n2 0 2\n2 2 0\nAl\n1\nDirect\n0 0 0 Al Ni\n".getBytes());
        ClusterExpansion ce = new ClusterExpansion(new PRIM(prim.getPath(), true));
        ce.appendClusters(1, 1);
        ce.appendClusters(2, 3); // nearest-neighbour pairs
        for (int state = 0; state < 2; state++) { // pure Al and pure Ni are known
            FastAppliedCE known = new FastAppliedCE(ce, new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
            known.activateAllGroups();
            known.setSigmaState(0, state);
            ce.getStructureList().addCorrelations(known, false);
        }
        // Prefers pair correlations far from those of the known structures (1)
        ICorrelationEvaluator evaluator = new ICorrelationEvaluator() {
            public double evaluateNewCorrelations(double[][] correlations, double weight) {
                return -Math.abs(correlations[2][0] - 1);
            }
            public double evaluateKnownCorrelations(ClusterGroup[] groups) {
                return 0;
            }
        };
        int[][] cell = {{-1, 1, 1}, {1, -1, 1}, {1, 1, -1}}; // the cubic cell, 4 sites
        AppliedDecorationFunction[] selectors = {new StructureSelector(ce, cell, evaluator), new OldStructureSelector(ce, cell),
                                                 new OldWeightedStructureSelector(ce, cell, new double[][][] {{{}, {0.5, 0.5}}})};
        // Scores of the best candidate (L1_0): trace((X^T X)^-1) over the multiplicities 1, 1, 6,
        // and e^T (X^T X)^-1 e with the expectations e = (1, 0, 0) of a random alloy
        double[] bestScores = {-4.0 / 3, 1.234375, 0.59375};
        int[] sites = {0, 1, 2, 3};
        for (int selectorNum = 0; selectorNum < selectors.length; selectorNum++) {
            AppliedDecorationFunction selector = selectors[selectorNum];
            selector.activateAllGroups();
            int[] states = new int[sites.length];
            int[] best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            do {
                selector.setSigmaStatesGetDelta(sites, states);
                if (selector.getValue() < bestScore) {
                    bestScore = selector.getValue();
                    best = states.clone();
                }
            } while (selector.incrementSigmaStates(states));
            assertEquals(bestScores[selectorNum], bestScore, 1E-12);
            selector.setSigmaStatesGetDelta(sites, best);
            assertArrayEquals(new double[] {-1.0 / 3}, selector.getCorrelations()[2], 1E-12);
            // A trial change scores as the change itself, and leaves the structure as it was
            double delta = selector.getDelta(0, 1 - best[0]);
            assertEquals(bestScore, selector.getValue(), 1E-12);
            // Also when a site is listed twice
            selector.getDelta(new int[] {0, 0}, new int[] {1 - best[0], best[0]});
            assertEquals(bestScore, selector.getValue(), 1E-12);
            assertEquals(delta, selector.setSigmaStateGetDelta(0, 1 - best[0]), 1E-12);
        }
        // The weighted score of given correlations is that of L1_0 whatever the current structure
        OldWeightedStructureSelector weighted = (OldWeightedStructureSelector) selectors[2];
        assertEquals(bestScores[2], weighted.calculateValueForCorrelations(new double[] {1, 0, -1.0 / 3}), 1E-12);
        // With the overlap terms (overlap matrix diag(0, 1, 1/6) for a random alloy), the weighted
        // score of L1_0 adds trace((X^T X)^-1) over the multiplicities without the empty cluster
        weighted.setSigmaStateGetDelta(0, 1 - weighted.getQuickSigmaState(0)); // back to L1_0
        weighted.setNumPrimCells(1);
        assertEquals(bestScores[1], weighted.getValue(), 1E-12);
    }
}
