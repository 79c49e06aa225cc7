package geneticAlgorithm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

/**
 * Inputs for the genetic-algorithm tests: VASP files as VASP writes them, and an engine whose
 * cluster directory is a temporary folder.
 */
class GAFiles {

	/** Writes text to dir/path, making the parent folders. */
	static File write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A POSCAR of Au atoms at Cartesian positions in a 30 A cube. */
	static String poscar(double[][] cart) {
		StringBuilder sb = new StringBuilder("Au cluster\n1.0\n30 0 0\n0 30 0\n0 0 30\nAu\n" + cart.length + "\nCartesian\n");
		for (double[] c : cart) {
			sb.append(c[0]).append(" ").append(c[1]).append(" ").append(c[2]).append("\n");
		}
		return sb.toString();
	}

	/** OSZICAR ionic lines, as VASP writes them; the last one ends at energy. */
	static String oszicar(double energy) {
		return "   1 F= -.10000000E+02 E0= -.10000000E+02  d E =-.100000E+02\n"
				+ String.format("   2 F= %1$s E0= %1$s  d E =-.100000E+01%n", vasp(energy));
	}

	/** Fortran E15.8 without the leading zero, e.g. -.24078097E+02. */
	static String vasp(double energy) {
		int exponent = (int) Math.floor(Math.log10(Math.abs(energy))) + 1;
		return String.format("-.%08dE+%02d", Math.round(Math.abs(energy) / Math.pow(10, exponent) * 1e8), exponent);
	}

	/** An OUTCAR whose timing footer gives the CPU time; finished=false leaves the footer out. */
	static String outcar(double cpuTime, boolean finished) {
		String s = "  energy  without entropy=      -24.07809700  energy(sigma->0) =      -24.07809700\n";
		if (!finished) {
			return s;
		}
		return s + " General timing and accounting informations for this job:\n"
				+ " ========================================================\n \n"
				+ String.format("%44s%13.3f%n", "Total CPU time used (sec):", cpuTime)
				+ String.format("%44s%13.3f%n", "User time (sec):", cpuTime)
				+ String.format("%44s%13.3f%n", "System time (sec):", 0.0)
				+ String.format("%44s%13.3f%n \n", "Elapsed time (sec):", cpuTime)
				+ String.format("%44s%12d.%n", "Maximum memory used (kb):", 36096)
				+ String.format("%44s%12d.%n \n", "Average memory used (kb):", 0)
				+ String.format("%44s%13d%n", "Minor page faults:", 13092)
				+ String.format("%44s%13d%n", "Major page faults:", 0)
				+ String.format("%44s%13d%n", "Voluntary context switches:", 139);
	}

	/** A random Au cluster of n atoms from the GA's own generator. */
	static Individual randomCluster(int n) {
		quadenor.structure.Structure s = new StructureGenerator("Au", n).generateStructure();
		ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
		for (int i = 0; i < n; i++) {
			coords.add(s.getSiteCoords(i).getCartesianCoords());
		}
		return new Individual("Au", coords);
	}

	/** A cluster from Cartesian positions. */
	static Individual cluster(double[][] cart) {
		ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
		for (double[] c : cart) {
			coords.add(new Coordinates(c, CartesianBasis.getInstance()));
		}
		return new Individual("Au", coords);
	}

	/**
	 * Starts a basic-algorithm engine for Au8 under the HHPC profile, with dir standing for the
	 * working directory, so the cluster directory is dir/Au/8/.
	 */
	static Computer engineIn(File dir) throws Exception {
		new EngineClass(null);
		String user = System.getProperty("user.name");
		System.setProperty("user.name", "gauser1");
		Computer computer = new Computer("Au", 8);
		System.setProperty("user.name", user);
		set(Computer.class, computer, "m_workingDirectory", dir.getPath() + "/");
		set(EngineClass.class, null, "m_Computer", computer);
		return computer;
	}

	static void set(Class<?> c, Object owner, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
