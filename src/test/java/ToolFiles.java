import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Input files and runners shared by the tests of the default-package tools.
 */
public class ToolFiles {

	public interface Body {
		void run() throws Exception;
	}

	/** Writes text to dir/path, making the parent folders. */
	public static File write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File dir, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	/** A VASP 5 POSCAR of one species in a cubic cell, with Cartesian coordinates. */
	public static String poscar(String symbol, double cell, double[][] cart) {
		StringBuilder sb = new StringBuilder(symbol + " cluster\n1.0\n");
		sb.append(cell).append(" 0 0\n0 ").append(cell).append(" 0\n0 0 ").append(cell).append("\n");
		sb.append(symbol).append("\n").append(cart.length).append("\nCartesian\n");
		for (double[] c : cart) {
			sb.append(c[0]).append(" ").append(c[1]).append(" ").append(c[2]).append("\n");
		}
		return sb.toString();
	}

	/** Au4 tetrahedron of edge 2.7 near (5,5,5). */
	public static double[][] tetrahedron() {
		double a = 2.7;
		return new double[][] {{5, 5, 5}, {5 + a, 5, 5}, {5 + a / 2, 5 + a * Math.sqrt(3) / 2, 5},
				{5 + a / 2, 5 + a / (2 * Math.sqrt(3)), 5 + Math.sqrt(2.0 / 3) * a}};
	}

	/** Runs a main class in a child JVM whose working directory is dir; returns its output. */
	public static String runMain(File dir, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** Runs body in this JVM and returns what it printed on System.out. */
	public static String captureOut(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	/** Calls a (possibly private) static method of a tool by name and argument count. */
	public static Object call(Class<?> tool, String name, Object... args) throws Exception {
		for (Method m : tool.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs body with user.dir set to dir (for tools that build paths from user.dir). */
	public static String inUserDir(File dir, Body body) throws Exception {
		String old = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getAbsolutePath());
		try {
			return captureOut(body);
		} finally {
			System.setProperty("user.dir", old);
		}
	}
}
