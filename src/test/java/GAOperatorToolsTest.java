import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

/**
 * The operator prototypes CrossoverMain and MutationMain. Their mains read fixed absolute paths,
 * so the drivers below run the same steps in a child JVM whose working directory holds the
 * relative output tree.
 */
public class GAOperatorToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String OUT = "Documents/Research/Lab presentations/7.30.2018/";

	/** Parent i: a 6-atom Pb column along z, spaced 3 + i. */
	private static ArrayList<String> column(int i) {
		ArrayList<String> l = new ArrayList<String>();
		for (int k = 5; k >= 0; k--) {
			l.add("Pb " + (k % 2) + " 0.5 " + (k * (3.0 + i)));
		}
		return l;
	}

	/** CrossoverMain's steps after reading: centre, sort by z, cut and splice. */
	public static class Crossover {
		@SuppressWarnings("unchecked")
		public static void main(String[] args) throws Exception {
			String[] ele = {"Pb"};
			CrossoverMain.m_Ele = ele;
			ArrayList<ArrayList<String>> sorted = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < 2; i++) {
				Object centred = ToolFiles.call(CrossoverMain.class, "CoM", ele, column(i));
				sorted.add((ArrayList<String>) ToolFiles.call(CrossoverMain.class, "sortZ", centred));
			}
			ToolFiles.call(CrossoverMain.class, "monoEven", sorted);
		}
	}

	/** MutationMain's steps after reading: each atom as a String[] {symbol, x, y, z}. */
	public static class Mutation {
		public static void main(String[] args) {
			Object[] atoms = new Object[10];
			for (int i = 0; i < 10; i++) {
				atoms[i] = new String[] {"Pb", Double.toString(3 * i), "1.0", "2.0"};
			}
			MutationMain.mutate(atoms);
		}
	}

	@Test
	public void crossoverJoinsTheLowerHalfOfParent1ToTheUpperHalfOfParent2() throws Exception {
		File dir = tmp.getRoot();
		String out = "C:/Users/Jane Doe/" + OUT;
		new File(dir, out).mkdirs();
		ToolFiles.runMain(dir, "GAOperatorToolsTest$Crossover");
		assertTrue(ToolFiles.read(dir, out + "parent_1.vasp").contains("Re   Pb\n    3    3"));
		Structure child = new Structure(new POSCAR(new File(dir, out + "child.vasp").getPath()));
		assertEquals(6, child.numDefiningSites());
		assertEquals(Species.get("Pb"), child.getDistinctSpecies()[0]);
		// z steps: 3 within parent 1's lower half, 4 within parent 2's upper half (-1.5 to 2 across the
		// cut, each parent being centred first), and the child is centred at the origin
		double[] z = new double[6];
		for (int i = 0; i < 6; i++) {
			z[i] = child.getSiteCoords(i).cartCoord(2);
		}
		assertArrayEquals(new double[] {3, 3, 3.5, 4, 4}, new double[] {z[1] - z[0], z[2] - z[1], z[3] - z[2], z[4] - z[3], z[5] - z[4]}, 1e-9);
		assertArrayEquals(new double[] {0, 0, 0}, child.getDefiningAverageCoordinates().getCartesianArray(), 1e-9);
	}

	@Test
	public void mutationMovesOneFifthOfTheAtomsByAtMost08PerAxis() throws Exception {
		File dir = tmp.getRoot();
		String out = "C:/Users/someuser/" + OUT;
		new File(dir, out).mkdirs();
		ToolFiles.runMain(dir, "GAOperatorToolsTest$Mutation");
		Structure parent = new Structure(new POSCAR(new File(dir, out + "mutate_parent.vasp").getPath()));
		Structure child = new Structure(new POSCAR(new File(dir, out + "mutate_child.vasp").getPath()));
		int moved = 0;
		for (int i = 0; i < 10; i++) {
			double[] a = parent.getSiteCoords(i).getCartesianArray();
			double[] b = child.getSiteCoords(i).getCartesianArray();
			assertEquals(parent.getSiteSpecies(i), child.getSiteSpecies(i));
			if (child.getSiteSpecies(i) == Species.get("Rh")) {
				moved++;
				for (int k = 0; k < 3; k++) {
					assertTrue(Math.abs(a[k] - b[k]) < 0.8);
				}
			} else {
				assertArrayEquals(a, b, 1e-9);
			}
		}
		assertEquals(2, moved);
	}
}
