/*
 * Exercises Individual's crossover, mutation, completion of a short seed and uniqueness check, and
 * the reading of its OSZICAR energy and POSCAR from its directory. Before each test an Au8 engine
 * is set up in a temporary folder, because some operators write files under its cluster directory.
 * Clusters come either from the GA's own random generator or from fixed Cartesian positions built
 * by GAFiles.
 */
package geneticAlgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

/**
 * The genetic operators and the per-individual files: crossover, mutation, uniqueness, the OSZICAR
 * energy and the relaxed POSCAR.
 */
public class IndividualTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void engine() throws Exception {
		GAFiles.engineIn(tmp.getRoot()); // where a failed crossover or a duplicate pair is written
	}

	@Test
	public void crossoverSplicesTwoParentsIntoAValidChildAtTheFirstParentsCentre() {
		Individual a = GAFiles.randomCluster(8), b = GAFiles.randomCluster(8);
		Individual child = a.crossover(b);
		assertNotNull(child);
		Structure s = child.getStructure();
		assertEquals(8, s.numDefiningSites());
		// The child must sit at the first parent's centre of mass, to within 1e-6.
		assertEquals(0, s.getDefiningCenterOfMass().distanceFrom(a.getStructure().getDefiningCenterOfMass()), 1e-6);
	}

	/**
	 * The timeout turns a crossover that never gives up into a failure instead of a hang.
	 */
	@Test(timeout = 60000)
	public void crossoverEndsWhenTheOtherParentLiesFarAway() throws Exception {
		tmp.newFolder("Au", "8"); // a crossover that gives up writes failed_loop.vasp there
		Structure s = GAFiles.randomCluster(8).getStructure();
		double[][] far = new double[8][];
		for (int i = 0; i < 8; i++) {
			far[i] = s.getSiteCoords(i).getCartesianArray();
			far[i][0] += 10000; // the centres can no longer meet within 1e-14
		}
		// The test passes if the call returns at all; the child itself is not checked.
		GAFiles.randomCluster(8).crossover(GAFiles.cluster(far));
	}

	@Test
	public void completingASeedThatCanTakeNoAtomGivesAFreshCluster() {
		// two atoms 1 A apart: every added atom fails the 1.6-radius minimum
		Individual completed = new Individual(GAFiles.cluster(new double[][] {{10, 10, 10}, {11, 10, 10}}).getStructure());
		// The result has 3 atoms, so the rejected two-atom seed was not kept.
		assertEquals(3, completed.getStructure().numDefiningSites());
		assertTrue(completed.isOkay());
	}

	@Test
	public void mutationMovesFortyPercentOfTheAtomsByAtMostPointEightAngstrom() {
		Individual parent = GAFiles.randomCluster(8), mutant = null;
		// mutate can return null, so it is retried until a mutant comes back.
		while (mutant == null) {
			mutant = parent.mutate(); // null after nine rejected moves
		}
		assertTrue(mutant.isOkay());
		int moved = 0;
		for (int i = 0; i < 8; i++) {
			double d = mutant.getStructure().getSiteCoords(i).distanceFrom(parent.getStructure().getSiteCoords(i));
			assertTrue(d <= 0.8);
			if (d > 1e-12) {
				moved++;
			}
		}
		// 40 percent of 8 is 3.2, which rounds to 3 moved atoms. Shifts of 1e-12 or less count as
		// unmoved.
		assertEquals(Math.round(0.4 * 8), moved);
	}

	@Test
	public void uniquenessIgnoresOrderAndPositionButSeesAChangedShape() {
		double[][] square = {{10, 10, 10}, {12.8, 10, 10}, {10, 12.8, 10}, {12.8, 12.8, 10}};
		// This is the square shifted by (1, 2, 1) with its corners reordered. Its pairwise
		// distances are unchanged, so it is not unique.
		double[][] movedAndReordered = {{13.8, 14.8, 11}, {11, 12, 11}, {13.8, 12, 11}, {11, 14.8, 11}};
		// The sides stay at about 2.8, but the shape is skewed into a rhombus whose diagonals
		// differ from the square's, so it is unique.
		double[][] rhombus = {{10, 10, 10}, {12.8, 10, 10}, {11.4, 12.42, 10}, {14.2, 12.42, 10}};
		Individual a = GAFiles.cluster(square);
		assertFalse(a.isUnique(GAFiles.cluster(movedAndReordered)));
		assertTrue(a.isUnique(GAFiles.cluster(rhombus)));
	}

	@Test
	public void uniqueStructuresKeepTheFirstOfEachGroupOfIdenticalOnes() {
		double[][] square = {{10, 10, 10}, {12.8, 10, 10}, {10, 12.8, 10}, {12.8, 12.8, 10}};
		double[][] rhombus = {{10, 10, 10}, {12.8, 10, 10}, {11.4, 12.42, 10}, {14.2, 12.42, 10}};
		Individual a = GAFiles.cluster(square), b = GAFiles.cluster(rhombus);
		ArrayList<Individual> list = new ArrayList<>(Arrays.asList(a, GAFiles.cluster(square), b, GAFiles.cluster(rhombus)));
		// Copies fall in the group of the first structure with their shape, so the result must be
		// exactly a then b, in input order.
		assertEquals(Arrays.asList(a, b), new EngineClass(null).getUniqueStructures(list));
	}

	@Test
	public void energyIsTheLastOszicarLineOfTheIndividualsDirectory() throws Exception {
		File dir = tmp.newFolder("gen3", "4");
		// -24.078097 is written as -.24078097E+02 on the last ionic line, and the earlier line's
		// value must not be used.
		GAFiles.write(dir, "OSZICAR", GAFiles.oszicar(-24.078097));
		Individual individual = GAFiles.cluster(new double[][] {{10, 10, 10}, {12.8, 10, 10}});
		individual.setDirectory(dir.getPath() + "/");
		assertEquals(-24.078097, individual.getEnergy(), 1e-9);
		// Rewriting the file changes the result, so the energy is read from disk on each call.
		GAFiles.write(dir, "OSZICAR", GAFiles.oszicar(-8.5));
		assertEquals(-8.5, individual.getEnergy(), 1e-9);
	}

	@Test
	public void individualPoscarIsTheFileInItsDirectory() throws Exception {
		File dir = tmp.newFolder("gen1", "2");
		GAFiles.write(dir, "POSCAR", GAFiles.poscar(new double[][] {{10, 10, 10}, {12.7, 10, 10}, {10, 12.7, 10}}));
		// The in-memory second atom is at x = 3 while the file has 12.7, so the check shows that
		// the POSCAR comes from disk.
		Individual individual = GAFiles.cluster(new double[][] {{0, 0, 0}, {3, 0, 0}, {0, 3, 0}});
		individual.setDirectory(dir.getPath() + "/");
		POSCAR poscar = individual.getIndividualPOSCAR();
		assertEquals(3, poscar.numDefiningSites());
		assertEquals(12.7, poscar.getSiteCoords(1).getCartesianArray()[0], 1e-9);
	}
}
