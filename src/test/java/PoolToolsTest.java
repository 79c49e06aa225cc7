/*
 * Tests the pool and candidate tools and the comparators on small hand-built clusters: the shared
 * tetrahedron, a flat square of side 2.7, and a rotated and shifted copy of a cluster. Pool files
 * are assembled from poolBlock strings. Each tool is then run in one of three ways: through its
 * main with the working folder switched, through a child JVM for tools that read fixed paths, or
 * through its static methods. The tests check the written files, the parsed structures, or the
 * printed scores against values worked out by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

/**
 * The pool and candidate tools and the comparators: GetStructuresFromPoolFile, BuildCandidatesFile,
 * Weights, Correlation, ClusterStructureComparator (ClusterComparator) and CheckExploded.
 */
public class PoolToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The four atoms sit at the corners of a 2.7 by 2.7 square in the plane z = 5, so its diagonal
	 * is 2.7 times the square root of 2, about 3.818.
	 */
	private static final double[][] SQUARE = {{5, 5, 5}, {7.7, 5, 5}, {7.7, 7.7, 5}, {5, 7.7, 5}};

	/** One pool.dat block: count, "Energy = E Dir = d", then "Sym x y z" lines. */
	private static String poolBlock(String sym, double energy, double[][] cart) {
		// An empty coordinate array gives a block that holds only the count 0 and the energy line.
		StringBuilder sb = new StringBuilder(cart.length + "\nEnergy = " + energy + " Dir = /ga/x\n");
		for (double[] c : cart) {
			sb.append(sym).append(" ").append(c[0]).append(" ").append(c[1]).append(" ").append(c[2]).append("\n");
		}
		return sb.toString();
	}

	private static double[][] rotated(double[][] cart) {
		double[][] r = new double[cart.length][];
		for (int i = 0; i < cart.length; i++) {
			// (x, y, z) becomes (16 - y, x - 1, z + 0.5), which is a quarter turn about z followed
			// by a shift. Every interatomic distance is kept, so a comparator that works from
			// distances should score the copy 0 against the original.
			r[i] = new double[] {16 - cart[i][1], cart[i][0] - 1, cart[i][2] + 0.5};
		}
		return r;
	}

	@Test
	public void getStructuresFromPoolFileWritesOneContcarPerBlock() throws Exception {
		File dir = tmp.getRoot();
		ToolFiles.write(dir, "pool.dat", poolBlock("Au", -10.5, ToolFiles.tetrahedron()) + poolBlock("Au", -9.8, SQUARE));
		ToolFiles.inUserDir(dir, () -> GetStructuresFromPoolFile.main(new String[0]));
		Structure first = new Structure(new POSCAR(new File(dir, "pool/1/CONTCAR.vasp").getPath()));
		Structure second = new Structure(new POSCAR(new File(dir, "pool/2/CONTCAR.vasp").getPath()));
		assertArrayEquals(ToolFiles.tetrahedron()[3], first.getSiteCoords(3).getCartesianArray(), 1e-6);
		assertArrayEquals(SQUARE[2], second.getSiteCoords(2).getCartesianArray(), 1e-6);
		// the cubic cell is the largest extent plus 10: the square is flat in z but 2.7 wide in x and y
		assertEquals(2.7 + 10, second.getCellVectors()[0].length(), 1e-9);
	}

	@Test
	public void buildCandidatesFileCollectsCandidatesInNumericOrder() throws Exception {
		File dir = tmp.getRoot();
		// The tool's fixed absolute path is recreated under the temporary folder, which serves as
		// the child JVM's working directory.
		String ac = "C:/Users/Jane Roe/Documents/Research/Input/GA structures/all_candidates/";
		String energy = "  energy  without entropy=     -10.40000000  energy(sigma->0) =     -10.50000000\n";
		// Candidate 1 ends with the timing line and has a CONTCAR; candidate 2 ends with an error;
		// candidate 10 has only a POSCAR.
		ToolFiles.write(dir, ac + "1/OUTCAR", energy + " General timing and accounting informations for this job:\n");
		ToolFiles.write(dir, ac + "1/CONTCAR", ToolFiles.poscar("Au", 15, ToolFiles.tetrahedron()));
		ToolFiles.write(dir, ac + "2/OUTCAR", energy + " Error EDDDAV: Call to ZHEGV failed.\n");
		ToolFiles.write(dir, ac + "2/POSCAR", ToolFiles.poscar("Au", 15, SQUARE));
		ToolFiles.write(dir, ac + "10/POSCAR", ToolFiles.poscar("Au", 16, SQUARE));
		ToolFiles.runMain(dir, "BuildCandidatesFile");
		String[] lines = ToolFiles.read(dir, "C:/Users/Jane Roe/Documents/Research/Input/GA structures/candidates.dat").split("\n");
		assertEquals(18, lines.length);
		assertEquals("15.0", lines[0]);
		// The reported energy is the sigma->0 value, -10.5, not the value without entropy.
		assertTrue(lines[1], lines[1].endsWith("all_candidates/1/ Finished Energy = -10.50000000 eV"));
		assertEquals("Au 5.0  5.0  5.0", lines[2]);
		assertTrue(lines[7], lines[7].endsWith("all_candidates/2/ NotFinished Energy = 0 eV"));
		assertEquals("16.0", lines[12]);
		assertTrue(lines[13], lines[13].endsWith("all_candidates/10/ Running Energy = 0 eV"));
	}

	@Test
	public void weightsFollowTheMedianSimilarityScore() throws Exception {
		double[][] tet = ToolFiles.tetrahedron();
		File pool = ToolFiles.write(tmp.getRoot(), "pool.dat",
				poolBlock("B", -3, tet) + poolBlock("B", -2, rotated(tet)) + poolBlock("B", -1, SQUARE));
		ArrayList<Structure> structures = Weights.getStructures(pool.getPath());
		assertEquals(3, structures.size());
		assertEquals(0, Weights.getSimilarityScore(structures.get(0), structures.get(1)), 0);
		// square against tetrahedron: two of the ten sorted distances differ by 3.818 - 2.7
		assertEquals(1.2564, Weights.getSimilarityScore(structures.get(0), structures.get(2)), 0);
		double median = (0 + 1.2564) / 2;
		// With a median of 0.6282, the weight works out to 1 / (1 + exp(-(0.6282 / 1.23)^2)),
		// about 1 / (1 + 0.7704), or about 0.565.
		assertEquals(median, Weights.getMedianSimilarityScore(structures.get(0), structures), 1e-12);
		double[] w = new double[1];
		ToolFiles.captureOut(() -> w[0] = Weights.getWeight(structures.get(0), structures));
		assertEquals(1 / (1 + Math.exp(-Math.pow(median / 1.23, 2))), w[0], 1e-7);
	}

	@Test
	public void correlationRanksElementsByTheirEnergySeries() throws Exception {
		File dir = tmp.getRoot();
		for (int n = 3; n <= 55; n++) {
			// The n-squared term has the same sign for Ag as for Au and the opposite sign for Cu,
			// whose pools sit under Incremental/. The test expects correlations of +1 and -1, with
			// Ag listed first.
			ToolFiles.write(dir, "Au/" + n + "/pool.dat", poolBlock("Au", n * (-2 - 0.01 * n), new double[0][]));
			ToolFiles.write(dir, "Ag/" + n + "/pool.dat", poolBlock("Ag", n * (-1 - 0.02 * n), new double[0][]));
			ToolFiles.write(dir, "Cu/" + n + "/Incremental/pool.dat", poolBlock("Cu", n * (-3 + 0.01 * n), new double[0][]));
		}
		String out = ToolFiles.inUserDir(dir, () -> Correlation.main(new String[] {"Au"}));
		Matcher m = Pattern.compile("Element (\\w+) Correlation = (\\S+) Probability = (\\S+)").matcher(out);
		assertTrue(out, m.find());
		assertEquals("Ag", m.group(1));
		assertEquals(1, Double.parseDouble(m.group(2)), 1e-9);
		assertEquals(1 - Math.exp(-1), Double.parseDouble(m.group(3)), 1e-9);
		assertTrue(m.find());
		assertEquals("Cu", m.group(1));
		assertEquals(-1, Double.parseDouble(m.group(2)), 1e-9);
		assertEquals(0, Double.parseDouble(m.group(3)), 1e-9);
	}

	@Test
	public void clusterStructureComparatorScoresAlikeClustersZero() throws Exception {
		File a = ToolFiles.write(tmp.getRoot(), "a.vasp", ToolFiles.poscar("Au", 15, ToolFiles.tetrahedron()));
		File b = ToolFiles.write(tmp.getRoot(), "b.vasp", ToolFiles.poscar("Au", 20, rotated(ToolFiles.tetrahedron())));
		File c = ToolFiles.write(tmp.getRoot(), "c.vasp", ToolFiles.poscar("Au", 15, SQUARE));
		// b uses a cell of 20 instead of 15 and is rotated, yet the expected score is still 0.
		assertEquals("0.0", ToolFiles.captureOut(() -> ClusterStructureComparator.main(new String[] {a.getPath(), b.getPath()})).trim());
		assertEquals("1.2564", ToolFiles.captureOut(() -> ClusterStructureComparator.main(new String[] {a.getPath(), c.getPath()})).trim());
	}

	/**
	 * The sites lie along x; Au sits on y = 0 and every other species on the given y. Same-species
	 * distances are therefore just the differences in x.
	 */
	private static Structure cluster(double[] xs, String[] symbols, double y) {
		StructureBuilder sb = new StructureBuilder();
		Coordinates[] coords = new Coordinates[xs.length];
		Species[] species = new Species[xs.length];
		for (int i = 0; i < xs.length; i++) {
			coords[i] = new Coordinates(new double[] {xs[i], symbols[i].equals("Au") ? 0 : y, 0}, CartesianBasis.getInstance());
			species[i] = Species.get(symbols[i]);
		}
		sb.addSites(coords, species);
		sb.setCellVectors(new Vector[] {new Vector(new double[] {20, 0, 0}), new Vector(new double[] {0, 20, 0}),
				new Vector(new double[] {0, 0, 20})});
		return new Structure(sb);
	}

	@Test
	public void similarityAddsTheLargestDifferenceOverAllSpecies() {
		String[] sp = {"Au", "Au", "Pt", "Pt", "Pt"};
		Structure a = cluster(new double[] {0, 3, 0, 2, 4}, sp, 5);
		Structure b = cluster(new double[] {0, 2, 0, 2.4, 4.8}, sp, 5);
		// Au: distances {0,0,3} vs {0,0,2}, one difference of 1 (relative 1/3); Pt: {0,0,0,2,2,4} vs
		// {0,0,0,2.4,2.4,4.8}, differences summing to 1.6 (relative 1.6/8) with largest 0.8. Each
		// species weighs 1/2, and the largest single difference, 1 (Au), is added.
		assertEquals(1 / 3.0 / 2 + 0.2 / 2 + 1, ClusterComparator.similar(a, b), 1e-4);
	}

	@Test
	public void aSpeciesWithOneAtomAddsNoDifference() {
		String[] sp = {"Au", "Au", "Pt"};
		Structure a = cluster(new double[] {0, 3, 0}, sp, 5);
		Structure b = cluster(new double[] {0, 2, 0}, sp, 5);
		// Au as above (1/3, weighing 1/2), Pt has only its zero self-distance; largest difference 1
		assertEquals(1 / 3.0 / 2 + 1, ClusterComparator.similar(a, b), 1e-4);
	}

	@Test
	public void checkExplodedFindsAnAtomWhoseBondsAreAllTooLong() throws Exception {
		File dir = tmp.getRoot();
		double[][] al = {{5, 5, 5}, {7.8, 5, 5}, {6.4, 7.42, 5}, {17, 17, 17}};
		ToolFiles.write(dir, "C:/Users/Jane Roe/Documents/Research/Input/GA structures/exploded.vasp", ToolFiles.poscar("Al", 25, al));
		String out = ToolFiles.runMain(dir, "CheckExploded");
		// The fourth atom is more than 19 away from every other atom, while the first three are
		// about 2.8 apart.
		assertTrue(out, out.contains("Atom 3 1\nAtom 4 3\nToo long"));
		// Each row's smallest off-diagonal distance (2.8, 2.8, 3.0) is within 3.2, so no atom is
		// reported even though the 3.9 pair is too long.
		double[][] compact = {{0, 2.8, 3.0}, {2.8, 0, 3.9}, {3.0, 3.9, 0}};
		boolean[] tooLong = new boolean[1];
		ToolFiles.captureOut(() -> tooLong[0] = (Boolean) ToolFiles.call(CheckExploded.class, "checkCluster", compact, 3.2));
		assertFalse(tooLong[0]);
	}
}
