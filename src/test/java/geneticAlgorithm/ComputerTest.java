/*
 * Builds a Computer for Au8 whose cluster directory is a temporary folder. It lays out the files a
 * run leaves there (OUTCAR, OSZICAR, POSCAR, CONTCAR, Fitnesses.log and the chosen-candidate
 * folders) and checks how the engine reads them back. Several tests write static fields of
 * EngineClass by reflection, so that state is shared across the package; the population-size test
 * sets its field back to 0 when done. determineRelaxationStatus is called before makeBatchFiles so
 * the batch script knows where a restart resumes.
 */
package geneticAlgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.vasp.POSCAR;

/**
 * What a run leaves in its cluster directory and a restart reads back: OUTCAR times and
 * completion, the chosen and all candidates, and the saved final structure.
 */
public class ComputerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two atoms on the x axis, length apart, well inside the 30 A cube.
	 */
	private static double[][] dimer(double length) {
		return new double[][] {{10, 10, 10}, {10 + length, 10, 10}};
	}

	@Test
	public void outcarTimesAreSummedOverTheCoresAndAnUnfinishedOneMakesTheRunPartial() throws Exception {
		Computer computer = GAFiles.engineIn(tmp.getRoot());
		File cluster = new File(computer.getClusterDirectory());
		GAFiles.write(cluster, "gen1/1/OUTCAR", GAFiles.outcar(12.5, true));
		GAFiles.write(cluster, "gen1/2/OUTCAR", GAFiles.outcar(100.25, true));
		// Each finished OUTCAR's CPU time is summed and multiplied by 12 cores: (12.5 + 100.25) *
		// 12 = 1353, returned as a single-entry list.
		assertEquals(new ArrayList<Double>(java.util.Arrays.asList((12.5 + 100.25) * 12)), computer.getCpuTimes());
		// With every OUTCAR finished, the run is not partial, so the status is false.
		assertFalse(computer.determineRelaxationStatus());
		// Rewriting individual 2 without its timing footer leaves it unfinished. The run becomes
		// partial, and individual 2 is where it stopped.
		GAFiles.write(cluster, "gen1/2/OUTCAR", GAFiles.outcar(0, false));
		assertTrue(computer.determineRelaxationStatus());
		assertEquals(2, computer.getPartialIndividualNumber());
	}

	private static String script(File cluster, int generation) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(cluster, "gen" + generation + "/script.sh").toPath()));
	}

	@Test
	public void aRestartResumesItsGenerationFromThePartialIndividualOnly() throws Exception {
		// A population of 10 sets the upper end of the script's loop. It is a static field, so the
		// finally block puts it back.
		GAFiles.set(EngineClass.class, null, "m_populationSize", 10);
		try {
			Computer fresh = GAFiles.engineIn(tmp.newFolder("fresh"));
			File freshCluster = new File(fresh.getClusterDirectory());
			fresh.determineRelaxationStatus(); // no gen1/ yet: a fresh run
			for (int g = 1; g <= 2; g++) {
				new File(freshCluster, "gen" + g).mkdirs();
				fresh.makeBatchFiles(freshCluster + "/gen" + g + "/", g, false);
			}
			// In a fresh run, the loop for generation 2 starts at individual 2.
			assertTrue(script(freshCluster, 2).contains("for i in {2..10}"));
			Computer computer = GAFiles.engineIn(tmp.newFolder("restart"));
			File cluster = new File(computer.getClusterDirectory());
			// Generation 1 has all 10 OUTCARs finished, while generation 2 has only individuals 1
			// to 4, so the run stopped before individual 5.
			for (int k = 1; k <= 10; k++) {
				GAFiles.write(cluster, "gen1/" + k + "/OUTCAR", GAFiles.outcar(1, true));
				if (k < 5) {
					GAFiles.write(cluster, "gen2/" + k + "/OUTCAR", GAFiles.outcar(1, true));
				}
			}
			assertTrue(computer.determineRelaxationStatus());
			computer.makeBatchFiles(cluster + "/gen2/", 2, false);
			// The interrupted generation resumes at 5, the first individual with no OUTCAR.
			assertTrue(script(cluster, 2).contains("for i in {5..10}"));
			new File(cluster, "gen3").mkdirs();
			computer.makeBatchFiles(cluster + "/gen3/", 3, false);
			// A later generation is not affected by the restart point and starts at 2, as in a
			// fresh run.
			assertTrue(script(cluster, 3).contains("for i in {2..10}"));
		} finally {
			GAFiles.set(EngineClass.class, null, "m_populationSize", 0);
		}
	}

	@Test
	public void chosenCandidatesAreReadBackInFolderOrder() throws Exception {
		Computer computer = GAFiles.engineIn(tmp.getRoot());
		File chosen = new File(computer.getChosenCandidatesDirectory());
		for (int k = 1; k <= 3; k++) {
			// Folder k holds a dimer of length 2 + k, so the read order shows in the bond lengths
			// 3, 4 and 5.
			GAFiles.write(chosen, k + "/POSCAR", GAFiles.poscar(dimer(2 + k)));
		}
		ArrayList<Individual> candidates = computer.getChosenCandidates();
		assertEquals(3, candidates.size());
		for (int k = 1; k <= 3; k++) {
			quadenor.structure.Structure s = candidates.get(k - 1).getStructure();
			assertEquals(2 + k, s.getSiteCoords(0).distanceFrom(s.getSiteCoords(1)), 1e-9);
		}
	}

	@Test
	public void allEvaluatedCandidatesReadTheirOwnEnergiesAndRecordedFitnesses() throws Exception {
		Computer computer = GAFiles.engineIn(tmp.getRoot());
		File cluster = new File(computer.getClusterDirectory());
		for (int g = 1; g <= 3; g++) {
			for (int k = 1; k <= 2; k++) {
				GAFiles.write(cluster, "gen" + g + "/" + k + "/POSCAR", GAFiles.poscar(dimer(2.5)));
				// Each OSZICAR ends at -(10g + k), for example -21 for gen2/1, so an energy read
				// from the wrong folder is caught.
				GAFiles.write(cluster, "gen" + g + "/" + k + "/OSZICAR", GAFiles.oszicar(-(10 * g + k)));
			}
			if (g < 3) { // generation 3 was not evaluated before the stop
				// The fitness lines are written in reverse order, so matching must go by
				// individual number: gen1/2 gets 0.12.
				GAFiles.write(cluster, "gen" + g + "/Fitnesses.log", "Individual 2: fitness: 0." + g + "2, energy: -1\n"
						+ "Individual 1: fitness: 0." + g + "1, energy: -1\n");
			}
		}
		ArrayList<Individual> all = computer.getAllCandidates();
		// Only generations 1 and 2 have a Fitnesses.log, so 2 x 2 = 4 candidates come back.
		assertEquals(4, all.size());
		for (int i = 0; i < 4; i++) {
			// Index i maps to generation 1 + i/2 and individual 1 + i%2; for example i = 3 is
			// gen2/2, with energy -22 and fitness 0.22.
			int g = 1 + i / 2, k = 1 + i % 2;
			assertEquals(-(10 * g + k), all.get(i).getEnergy(), 1e-9);
			assertEquals(0.1 * g + 0.01 * k, all.get(i).getExistingFitness(), 1e-12);
		}
	}

	@Test
	public void theStableCandidateIsSavedAsFinalStructureFromItsRelaxedContcar() throws Exception {
		Computer computer = GAFiles.engineIn(tmp.getRoot());
		File dir = new File(computer.getClusterDirectory(), "gen5/3");
		// The relaxed atoms differ by 0.09 in fractional x in a 30 cube, a bond of 2.7, while the
		// in-memory individual has 2.5. This shows which structure was saved.
		GAFiles.write(dir, "CONTCAR", "Au\n1.0\n30 0 0\n0 30 0\n0 0 30\nAu\n2\nDirect\n0.3 0.3 0.3\n0.39 0.3 0.3\n");
		Individual best = GAFiles.cluster(dimer(2.5));
		best.setDirectory(dir.getPath() + "/");
		// printStableCandidate is private and takes the best individual from a static field, so
		// both are reached by reflection.
		GAFiles.set(EngineClass.class, null, "m_overallIndividual", best);
		Method print = EngineClass.class.getDeclaredMethod("printStableCandidate");
		print.setAccessible(true);
		print.invoke(new EngineClass(null));
		POSCAR out = new POSCAR(computer.getClusterDirectory() + "final_structure.vasp");
		assertEquals(2.7, out.getSiteCoords(0).distanceFrom(out.getSiteCoords(1)), 1e-9);
		// The final structure must be written in Cartesian form.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(computer.getClusterDirectory(),
				"final_structure.vasp").toPath())).contains("Cartesian"));
	}
}
