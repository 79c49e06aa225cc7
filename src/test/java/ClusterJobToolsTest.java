/*
 * Tests the cluster-job tools by building small file trees in a temporary folder, then either
 * calling the tools' static methods directly or starting a tool's main in a child JVM that shares
 * the test classpath. Scheduler and MPI programs are replaced by stub shell scripts in a temporary
 * bin folder that is put first on the child's PATH, so these tests need neither a cluster nor
 * VASP. Each test then checks the files the tool wrote, or the child's exit code and its merged
 * standard output and error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that start programs on a cluster: Benchmark, GetNumberOfProcessors,
 * SelectiveDynamicsComparator and CheckRunStatus.
 */
public class ClusterJobToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first, so a nested path such as all_candidates/1/OUTCAR can be
	 * written in a single call.
	 */
	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void benchmarkSumsTheCandidatesOutcarTimesAndPointsIngaAtTheRun() throws Exception {
		// Each OUTCAR gets a 44-wide right-aligned label and a 13-wide value, with CPU time 10k
		// and elapsed time 20k for candidate k.
		for (int k = 1; k <= 2; k++) {
			write("all_candidates/" + k + "/OUTCAR", String.format("%44s%13.3f%n%44s%13.3f%n",
					"Total CPU time used (sec):", 10.0 * k, "Elapsed time (sec):", 20.0 * k));
		}
		String dir = tmp.getRoot() + "/all_candidates/";
		// With false the sums come from CPU time (10 + 20 = 30, mean 15); with true they come from
		// elapsed time (20 + 40 = 60, mean 30). The last entry is the mean divided by 60 in both
		// cases.
		assertArrayEquals(new double[] {2, 30, 15, 0.25}, Benchmark.getTime(dir, false), 1e-9);
		assertArrayEquals(new double[] {2, 60, 30, 0.5}, Benchmark.getTime(dir, true), 1e-9);
		write("1/13/INGA", "COMP=Topaz\nATOMNUMBER=4\nDIRECTORY=x\n");
		// The cluster number comes from the path "1/13/", giving 13; ATOMNUMBER takes that value,
		// DIRECTORY becomes the run folder, and COMP is kept unchanged.
		Benchmark.setINGA(Benchmark.getClusterNum("1/13/"), tmp.getRoot() + "/1/13/");
		assertEquals("COMP=Topaz\nATOMNUMBER=13\nDIRECTORY=" + tmp.getRoot() + "/1/13/\n", read("1/13/INGA"));
	}

	@Test
	public void benchmarkPastItsTimeEndsWithTheSummaryOfTheLastSizeThatRan() throws Exception {
		for (String file : new String[] {"POTCAR", "INCAR", "KPOINTS", "ga.jar", "qscript.pbs", "run", "INGA"}) {
			write(file, "COMP=Topaz\n");
		}
		// Size 10 already has a benchmark.dat entry of 20 seconds, which is past the 10-second
		// limit, so the run is expected to stop after that size and report the single structure
		// from 1/10.
		write("BENCHMARK_IN", "NUMTRIALS = 1\nSIZES = 10..11\nTIME = 10 seconds\n");
		write("1/10/final", "");
		write("1/10/all_candidates/1/OUTCAR", String.format("%44s%13.3f%n", "Total CPU time used (sec):", 50.0));
		write("benchmark.dat", " - 1/10/ Success = true\n - Time Required (secs) = 20\n");
		// The child JVM starts in the temporary folder, so Benchmark finds every file it reads
		// through a relative path; merged error output makes a failure message show everything the
		// child printed.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Benchmark").directory(tmp.getRoot()).redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Requested Time Met") && out.contains("Total Structures Optimized = 1.0"));
	}

	@Test
	public void getNumberOfProcessorsRunsTheShellCommandInTheTrialFolder() throws Exception {
		write("POSCAR", "cluster\n");
		new File(tmp.getRoot(), "1").mkdirs();
		GetNumberOfProcessors.copy(tmp.getRoot() + "/POSCAR", tmp.getRoot() + "/1");
		// "wc -l POSCAR" only succeeds if the copied POSCAR is in folder 1, so its output also
		// shows that the command ran there.
		assertEquals(0, GetNumberOfProcessors.submit(tmp.getRoot() + "/1", "wc -l POSCAR > output.dat"));
		assertEquals("1 POSCAR", read("1/output.dat").trim());
	}

	@Test
	public void selectiveDynamicsCandidatesAreTakenInNumericOrder() {
		// "10" must come last; plain string order would place it before "2" and "9".
		File[] sorted = SelectiveDynamicsComparator.sortByNumber(new File[] {new File("10"), new File("9"), new File("2")});
		assertEquals("[2, 9, 10]", java.util.Arrays.toString(sorted));
	}

	@Test
	public void selectiveDynamicsEndsAfterFewerThanFiftyCandidatesWhoseVaspFillsStandardError() throws Exception {
		// The stub writes 300000 bytes to standard error, far more than an OS pipe buffer usually
		// holds.
		File mpi = write("bin/mpiexec_mpt", "#!/bin/sh\nhead -c 300000 /dev/zero >&2\n");
		mpi.setExecutable(true);
		for (String file : new String[] {"INCAR", "KPOINTS", "POTCAR"}) {
			write(file, "x\n");
		}
		for (int k = 1; k <= 2; k++) {
			write("run/" + k + "/POSCAR", ToolFiles.poscar("Au", 15, ToolFiles.tetrahedron()));
		}
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "SelectiveDynamicsComparator")
				.directory(new File(tmp.getRoot(), "run")).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "out.txt"));
		pb.environment().put("PATH", mpi.getParent() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// The wait is bounded at 30 seconds so a stuck child fails the "hangs" assertion instead
		// of blocking the build; destroyForcibly also removes a child that is still running.
		boolean ended = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("hangs", ended);
		assertEquals(read("out.txt"), 0, p.exitValue());
		// An sd/POSCAR under candidate 2 shows the tool reached the last of the two candidates.
		assertTrue(new File(tmp.getRoot(), "run/2/sd/POSCAR").isFile());
	}

	@Test
	public void checkRunStatusFindsTheJobInTheQstatListing() throws Exception {
		// The stub prints a single job line whose state column is R.
		File qstat = write("bin/qstat", "#!/bin/sh\necho '1000001.login  jroe1  batch  B21  --  1  1  --  48:00 R 00:01'\n");
		qstat.setExecutable(true);
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "CheckRunStatus").redirectErrorStream(true);
		pb.environment().put("PATH", qstat.getParent() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("Is running = true"));
	}
}
