/*
 * Drives the structure builders and converters, then reads their POSCAR or XYZ output back through
 * Structure to check atom counts, species, cell edges, spacing and mean positions. Tools with
 * hard-coded relative paths run in a child JVM inside a temporary folder. One tool builds its path
 * from user.dir and runs in this JVM. The rest are called directly with file paths. The read
 * helper turns a POSCAR into a Structure, and the mean helper gives the Cartesian average of its
 * defining sites.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.structure.XYZFile;
import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

/**
 * The structure builders and converters: BoxSize, GenerateRandom, SingleAtomStructureGenerator,
 * StructureGenerator, EAM, Swap, POSCARToXYZ and MoveIntoMiddle.
 */
public class StructureToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every written POSCAR is parsed through this one reader, so all checks see the same Structure
	 * view.
	 */
	private static Structure read(File f) throws Exception {
		return new Structure(new POSCAR(f.getPath()));
	}

	/**
	 * The centre that the centring tools move is taken here as the plain average of the defining
	 * sites.
	 */
	private static double[] mean(Structure s) {
		return s.getDefiningAverageCoordinates().getCartesianArray();
	}

	@Test
	public void boxSizeCentresTheClusterInACubeOfSpreadPlus11() throws Exception {
		File dir = tmp.getRoot();
		String gas = "C:/Users/Jane Roe/Documents/Research/Input/GA structures/";
		ToolFiles.write(dir, gas + "POSCAR", ToolFiles.poscar("Au", 15, ToolFiles.tetrahedron()));
		// box_Size is created up front because both output files are read from it afterwards.
		new File(dir, gas + "box_Size").mkdirs();
		String out = ToolFiles.runMain(dir, "BoxSize");
		// x spans -1.35..1.35 and z -0.551..1.653 around the centre of mass, so the spread is 3.0034
		assertTrue(out, out.contains("Min = 1\nMax = 4\nCell size = 14.0034"));
		// box_size.vasp holds the cluster shifted so its mean is at the origin; centered.vasp
		// places it in the cube.
		Structure shifted = read(new File(dir, gas + "box_Size/box_size.vasp"));
		Structure centred = read(new File(dir, gas + "box_Size/centered.vasp"));
		double edge = centred.getCellVectors()[0].length();
		// The cube edge is the spread plus 11: 3.0034 + 11 = 14.0034.
		assertEquals(14.0034, edge, 1e-4);
		assertArrayEquals(new double[] {0, 0, 0}, mean(shifted), 1e-6);
		// In the centred file the mean lies at half the edge, 14.0034 / 2 = 7.0017, on each axis.
		assertArrayEquals(new double[] {edge / 2, edge / 2, edge / 2}, mean(centred), 1e-6);
	}

	@Test
	public void generateRandomWrites200SeparatedAlAtomsCentredInTheBox() throws Exception {
		File dir = tmp.getRoot();
		String path = "C:/Users/Jane Doe/Documents/Research/Input/GA structures/generate_random/";
		// Created beforehand so the tool's test.vasp has a folder to go into.
		new File(dir, path).mkdirs();
		ToolFiles.runMain(dir, "GenerateRandom");
		Structure s = read(new File(dir, path + "test.vasp"));
		assertEquals(200, s.numDefiningSites());
		assertEquals(Species.get("Al"), s.getSiteSpecies(0));
		// All 200 * 199 / 2 = 19900 pairs must be more than 0.9 apart, with 1e-6 slack for
		// rounding in the written file.
		for (int i = 0; i < 200; i++) {
			for (int j = 0; j < i; j++) {
				assertTrue(s.getSiteCoords(i).distanceFrom(s.getSiteCoords(j)) > 0.9 - 1e-6);
			}
		}
		// The mean of the sites must sit at the centre of the cubic cell, which is half the first
		// cell vector's length on each axis.
		double half = s.getCellVectors()[0].length() / 2;
		assertArrayEquals(new double[] {half, half, half}, mean(s), 1e-4);
	}

	@Test
	public void singleAtomStructureGeneratorWritesOneCarbonAtom() throws Exception {
		// This tool builds its output path from user.dir, so it runs in this JVM with user.dir
		// pointed at the temporary root.
		ToolFiles.inUserDir(tmp.getRoot(), () -> SingleAtomStructureGenerator.main(new String[0]));
		Structure s = read(new File(tmp.getRoot(), "bare_atom.vasp"));
		assertEquals(1, s.numDefiningSites());
		assertEquals(Species.get("C"), s.getSiteSpecies(0));
		assertEquals(12, s.getCellVectors()[2].length(), 1e-12);
	}

	@Test
	public void structureGeneratorWritesATriangularBoronSheet() throws Exception {
		File dir = tmp.getRoot();
		String path = "C:/Users/Sample User/workspace/GA_poolUniform/Au/6/";
		new File(dir, path).mkdirs();
		ToolFiles.runMain(dir, "StructureGenerator");
		Structure s = read(new File(dir, path + "tf.vasp"));
		assertEquals(21, s.numDefiningSites());
		// Boron atoms touch at twice the atomic radius. The closest pair in the 21-atom sheet, and
		// sites 0 and 3 in particular, must be exactly that far apart.
		double bond = 2 * Element.boron.getAtomicRadius();
		double min = Double.MAX_VALUE;
		for (int i = 0; i < 21; i++) {
			for (int j = 0; j < i; j++) {
				min = Math.min(min, s.getSiteCoords(i).distanceFrom(s.getSiteCoords(j)));
			}
		}
		assertEquals(bond, min, 1e-9);
		assertEquals(bond, s.getSiteCoords(0).distanceFrom(s.getSiteCoords(3)), 1e-9);
	}

	@Test
	public void eamPrintsTheSuttonChenEnergyPerAtom() throws Exception {
		String out = ToolFiles.runMain(tmp.getRoot(), "EAM");
		// computed independently from the same 14 positions
		double e = Double.parseDouble(out.replaceAll("(?s).*E_tot = (\\S+) .*", "$1"));
		assertEquals(-2.268994502823, e, 1e-9);
		// EAM also writes out.vasp, which must hold the same 14 atoms.
		assertEquals(14, read(new File(tmp.getRoot(), "out.vasp")).numDefiningSites());
	}

	@Test
	public void eamPrintsPairAndManyBodyPartsThatSumToTheEnergy() throws Exception {
		String out = ToolFiles.runMain(tmp.getRoot(), "EAM");
		double p = Double.parseDouble(out.replaceAll("(?s).*Interatomic potentials = (\\S+) .*", "$1"));
		double m = Double.parseDouble(out.replaceAll("(?s).*Many-body potentials = (\\S+).*", "$1"));
		// The pair term must be positive.
		assertTrue(out, p > 0);
		// The two printed parts must add up to 14 atoms times the per-atom energy, about
		// -31.7659230395.
		assertEquals(-2.268994502823 * 14, p + m, 1e-8);
	}

	@Test
	public void swapRescalesAlToTlByTheNearestNeighbourRatio() throws Exception {
		// Three Al atoms form a near-equilateral triangle with sides of about 2.86, inside a cube
		// of edge 12.
		double[][] tri = {{4, 4, 4}, {6.86, 4, 4}, {5.43, 6.48, 4}};
		File in = ToolFiles.write(tmp.getRoot(), "POSCAR_Al", ToolFiles.poscar("Al", 12, tri));
		Species tl = Species.get("Tl");
		// swap is reached by reflection, whatever its visibility, with a POSCAR and the target
		// species; it returns the rescaled POSCAR.
		POSCAR out = (POSCAR) ToolFiles.call(Swap.class, "swap", new POSCAR(in.getPath()), tl);
		// The scale factor is Tl's nearest-neighbour distance over Al's. Both the cell edge and
		// every coordinate are expected to be multiplied by it.
		double ratio = tl.getElement().getNearestNeighborDistance() / Element.getElement("Al").getNearestNeighborDistance();
		File written = new File(tmp.getRoot(), "POSCAR_SWAPPED");
		out.writeFile(written.getPath());
		Structure s = read(written);
		assertEquals(12 * ratio, s.getCellVectors()[0].length(), 1e-9);
		for (int i = 0; i < 3; i++) {
			assertEquals(tl, s.getSiteSpecies(i));
			assertArrayEquals(new double[] {tri[i][0] * ratio, tri[i][1] * ratio, tri[i][2] * ratio},
					s.getSiteCoords(i).getCartesianArray(), 1e-6);
		}
		// The written file must be in Cartesian rather than Direct form.
		assertTrue(ToolFiles.read(tmp.getRoot(), "POSCAR_SWAPPED").contains("Cartesian"));
	}

	@Test
	public void poscarToXyzConvertsTheContcar() throws Exception {
		ToolFiles.write(tmp.getRoot(), "run/CONTCAR", ToolFiles.poscar("Au", 15, ToolFiles.tetrahedron()));
		// POSCARToXYZ gets the directory with a trailing slash; it reads CONTCAR there and writes
		// xyz.xyz beside it.
		String dir = new File(tmp.getRoot(), "run").getPath() + "/";
		POSCARToXYZ.main(new String[] {dir});
		Structure s = new Structure(new XYZFile(dir + "xyz.xyz"));
		assertEquals(4, s.numDefiningSites());
		// The fourth atom keeps its exact Cartesian position, so the conversion shifts nothing.
		assertArrayEquals(ToolFiles.tetrahedron()[3], s.getSiteCoords(3).getCartesianArray(), 1e-8);
	}

	@Test
	public void moveIntoMiddleShiftsEachCoordinateByHalfTheWidth() throws Exception {
		double[][] tet = ToolFiles.tetrahedron();
		// XYZ layout: the atom count, a comment line, then one symbol and three coordinates per
		// atom.
		StringBuilder xyz = new StringBuilder("4\nAu4\n");
		for (double[] c : tet) {
			xyz.append("Au ").append(c[0]).append(" ").append(c[1]).append(" ").append(c[2]).append("\n");
		}
		File f = ToolFiles.write(tmp.getRoot(), "Au4.xyz", xyz.toString());
		// The file is rewritten in place, so the same path is read back.
		MoveIntoMiddle.main(new String[] {f.getPath()});
		Structure s = new Structure(new XYZFile(f.getPath()));
		// the widest extent is 2.7 along x; every coordinate lies above half of it, so each loses 1.35
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 3; k++) {
				assertEquals(tet[i][k] - 1.35, s.getSiteCoords(i).cartCoord(k), 1e-6);
			}
		}
	}
}
