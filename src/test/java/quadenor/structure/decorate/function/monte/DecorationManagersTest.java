/*
 * Runs the grand-canonical, canonical and cross-canonical decoration managers through Metropolis
 * on a 2 x 2 x 2 supercell. It checks three things. The grand-canonical composition must follow
 * the chemical potential. The canonical manager must keep the species counts of each sublattice
 * and the cross-canonical one only the totals. Each move's reported delta must equal the change
 * between two full evaluations. The helpers build expansions from PRIM text, apply them with
 * freshly summed correlations and count species by sublattice.
 */
package quadenor.structure.decorate.function.monte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.engine.monte.BasicRecorder;
import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.engine.monte.metropolis.Metropolis;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

public class DecorationManagersTest {

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();

  /**
   * The 2 x 2 x 2 cell gives 8 sites for the binary lattice and 8 A plus 8 B sites for the CsCl
   * lattice.
   */
  private static final int[][] CELL = {{2, 0, 0}, {0, 2, 0}, {0, 0, 2}};

  private ClusterExpansion makeCE(String prim, double pairRadius) throws Exception {
    File file = m_Folder.newFile();
    Files.write(file.toPath(), prim.getBytes());
    ClusterExpansion ce = new ClusterExpansion(new PRIM(file.getPath(), true));
    ce.appendClusters(1, 0);
    ce.appendClusters(2, pairRadius);
    return ce;
  }

  /** Simple cubic Au-Cu; group 2 is the nearest-neighbour pair */
  private ClusterExpansion makeBinary() throws Exception {
    // With lattice constant 3, the 3.5 cutoff keeps only the nearest pairs at 3.0; the next pairs
    // lie at 4.24.
    return makeCE("sc\n3.0\n1 0 0\n0 1 0\n0 0 1\nAu\n1\nDirect\n0 0 0 Au Cu\n", 3.5);
  }

  /** Sublattice A {Au, Cu} at the corner, B {Ni, Cu, Au} at the centre; group 1 is the A point */
  private ClusterExpansion makeTwoSublattices() throws Exception {
    // The 3.1 cutoff keeps A-B pairs at 2.6 and like pairs at 3.0.
    return makeCE("CsCl\n3.0\n1 0 0\n0 1 0\n0 0 1\nAu Ni\n1 1\nDirect\n0 0 0 Au Cu\n0.5 0.5 0.5 Ni Cu Au\n", 3.1);
  }

  /** The correlations are summed afresh over the given states */
  private FastAppliedCE apply(ClusterExpansion ce, int[] states) {
    FastAppliedCE appliedCE = new FastAppliedCE(ce, CELL);
    // A null state array leaves the states as constructed.
    if (states != null) {
      appliedCE.setSigmaStates(states);
    }
    appliedCE.activateAllGroups();
    return appliedCE;
  }

  private FastAppliedCE setChemPots(FastAppliedCE appliedCE, double[] chemPots) {
    for (int specNum = 0; specNum < chemPots.length; specNum++) {
      // The chemical potentials are indexed by each species' position in getAllSigmaSpecies.
      appliedCE.setChemPot(appliedCE.getClusterExpansion().getAllSigmaSpecies()[specNum], chemPots[specNum]);
    }
    return appliedCE;
  }

  private BasicRecorder run(IAllowsMetropolis manager, double kT, int steps) {
    Metropolis metropolis = new Metropolis();
    metropolis.setTemp(kT);
    metropolis.setNumIterations(steps);
    return metropolis.runBasic(manager);
  }

  /** [sublattice: 0 for two allowed species, 1 for three][species of the expansion] */
  private int[][] countBySublattice(FastAppliedCE appliedCE) {
    int[][] counts = new int[2][appliedCE.getClusterExpansion().numSigmaSpecies()];
    Species[] species = appliedCE.getClusterExpansion().getAllSigmaSpecies();
    for (int sigmaIndex = 0; sigmaIndex < appliedCE.numSigmaSites(); sigmaIndex++) {
      Species held = appliedCE.getAllowedSpecies(sigmaIndex, appliedCE.getQuickSigmaState(sigmaIndex));
      for (int specNum = 0; specNum < species.length; specNum++) {
        // The row is the number of allowed species minus 2, so only sublattices allowing 2 or 3
        // species can be counted.
        counts[appliedCE.numAllowedSpecies(sigmaIndex) - 2][specNum] += (species[specNum] == held) ? 1 : 0;
      }
    }
    return counts;
  }

  /** A: 4 Au, 4 Cu; B: 3 Ni, 2 Cu, 3 Au */
  private int[] mixedStates(FastAppliedCE appliedCE) {
    int[] states = new int[appliedCE.numSigmaSites()];
    int[] bStates = {0, 0, 0, 1, 1, 2, 2, 2};
    int aNum = 0;
    int bNum = 0;
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      // The A sites alternate states 0 and 1. The B sites take bStates in turn, so there must be
      // exactly 8 of them.
      states[sigmaIndex] = (appliedCE.numAllowedSpecies(sigmaIndex) == 2) ? (aNum++ % 2) : bStates[bNum++];
    }
    return states;
  }

  @Test
  public void grandCanonicalCompositionFollowsTheChemicalPotential() throws Exception {
    ClusterExpansion ce = makeBinary();
    ce.getClusterGroup(2).setECI(0, 0.03);
    FastAppliedCE appliedCE = apply(ce, null);
    DecorationGCManager manager = new DecorationGCManager(appliedCE);
    Species cu = Species.get("Cu");
    // mu(Cu), Cu fraction, value of the 8 cells: all Au (0.03 per cell), the rock-salt order
    // (-0.03), all Cu (0.03 - mu); the order holds while |mu(Cu)| < 0.12
    double[][] points = {{-0.5, 0, 0.24}, {0, 0.5, -0.24}, {0.5, 1, 0.24 - 4}};
    for (double[] point : points) {
      appliedCE.setChemPot(cu, point[0]);
      run(manager, 0.01, 3000); // warm enough to leave the (110) layers, then quenched
      run(manager, 0.001, 500);
      // The quenched state must be exactly all Au, half Cu or all Cu, so the tolerance is tiny.
      assertEquals("mu(Cu) = " + point[0], point[1], appliedCE.getSigmaConcentations()[1], 1E-12);
      assertEquals(point[2], appliedCE.getValue(), 1E-9);
      assertEquals(point[2], manager.getValue(), 1E-9);
    }
  }

  @Test
  public void sublatticeCanonicalKeepsEachSublatticeAndCanonicalOnlyTheTotal() throws Exception {
    ClusterExpansion ce = makeTwoSublattices();
    ce.getClusterGroup(1).setECI(0, 1.0); // Au on A is favoured
    FastAppliedCE sublatticeCE = apply(ce, null);
    sublatticeCE.setSigmaStates(mixedStates(sublatticeCE));
    int[][] before = countBySublattice(sublatticeCE);
    BasicRecorder recorder = run(new DecorationCanonicalManager(sublatticeCE), 0.01, 500);
    // Some moves must have been accepted, otherwise the unchanged counts would prove nothing.
    assertTrue(recorder.getTriggerRatio() > 0);
    assertEquals(Arrays.deepToString(before), Arrays.deepToString(countBySublattice(sublatticeCE)));

    // Swapping across sublattices, the 3 Au of B move to A: A keeps 1 Cu, B holds no Au
    FastAppliedCE crossCE = apply(ce, null);
    crossCE.setSigmaStates(mixedStates(crossCE));
    run(new DecorationCrossCanonicalManager(crossCE), 0.01, 500);
    // The total is conserved: 7 Au, 6 Cu and 3 Ni, the same as in mixedStates.
    assertEquals("[[7, 1, 0], [0, 5, 3]]", Arrays.deepToString(countBySublattice(crossCE)));
  }

  @Test
  public void movesChangeTheValueByTheDifferenceOfTwoFullEvaluations() throws Exception {
    ClusterExpansion ce = makeTwoSublattices();
    double eci = 0.1;
    for (int groupNum = 0; groupNum <= ce.getMaxGroupNumber(); groupNum++) {
      for (int fgNum = 0; fgNum < ce.getClusterGroup(groupNum).numFunctionGroups(); fgNum++) {
        // Each function group gets a different nonzero ECI, starting at -0.13 and changing sign
        // each time, so no term can cancel unnoticed.
        ce.getClusterGroup(groupNum).setECI(fgNum, eci *= -1.3);
      }
    }
    double[] chemPots = {0.2, -0.7, 0.4};
    for (int kind = 0; kind < 3; kind++) {
      FastAppliedCE appliedCE = setChemPots(apply(ce, null), chemPots);
      appliedCE.setSigmaStates(mixedStates(appliedCE));
      IAllowsMetropolis manager = (kind == 0) ? new DecorationGCManager(appliedCE)
        : (kind == 1) ? new DecorationCanonicalManager(appliedCE) : new DecorationCrossCanonicalManager(appliedCE);
      for (int step = 0; step < 20; step++) {
        // The value before the move is summed afresh from the current states, independently of the
        // manager's incremental bookkeeping.
        double before = setChemPots(apply(ce, appliedCE.getQuickSigmaStates(null)), chemPots).getValue();
        IMetropolisEvent event = manager.getRandomEvent();
        double delta = event.triggerGetDelta();
        // A NaN delta is skipped without any comparison.
        if (Double.isNaN(delta)) {
          continue;
        }
        double after = setChemPots(apply(ce, appliedCE.getQuickSigmaStates(null)), chemPots).getValue();
        assertEquals("move " + kind + "." + step, after - before, delta, 1E-10);
        // Even steps are undone, and the value must return to the one before the move. Odd steps
        // are kept, so the states drift over the run.
        if (step % 2 == 0) {
          event.reverse();
          assertEquals(before, appliedCE.getValue(), 1E-10);
        }
      }
      // After all the moves, the value kept by the manager must still match the applied expansion.
      assertEquals(appliedCE.getValue(), manager.getValue(), 1E-10);
    }
  }
}
