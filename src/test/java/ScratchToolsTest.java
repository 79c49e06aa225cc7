/*
 * Runs each small job and scratch tool and checks what it prints or leaves on disk. Some tools run
 * in a child JVM whose working directory is a temporary folder, and the others run in this JVM
 * with System.out captured. A tool that reads a fixed relative path gets its input written at that
 * same relative path beneath the temporary root, so the child process finds it from its working
 * directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small job and scratch tools: ReadFile, ExitCodes, CheckError, Lock, Name, Counter, Rounding
 * and SimilarityScore.
 */
public class ScratchToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This relative input root is shared by the ReadFile and ExitCodes inputs. ToolFiles.write
	 * puts it beneath the temporary root, which is where runMain starts the child JVM.
	 */
	private static final String GAS = "C:/Users/Jane Doe/Documents/Research/Input/GA structures/";

	@Test
	public void readFileCountsEachDistinctLine() throws Exception {
		// There are five lines with one repeated: gen1/3 occurs three times, and gen1/5 and gen2/1
		// once each, so every distinct line must be reported with its own count.
		ToolFiles.write(tmp.getRoot(), GAS + "read_file/chosen.dat", "gen1/3\ngen1/5\ngen1/3\ngen2/1\ngen1/3\n");
		String out = ToolFiles.runMain(tmp.getRoot(), "ReadFile");
		assertTrue(out, out.contains("gen1/3: 3\n"));
		assertTrue(out, out.contains("gen1/5: 1\n"));
		assertTrue(out, out.contains("gen2/1: 1\n"));
	}

	@Test
	public void exitCodesCountsRunsWithCodeBelowOne() throws Exception {
		// The codes 0, 0 and -1 are below one, while 1 and 137 are not, so the expected count is
		// 3.
		ToolFiles.write(tmp.getRoot(), GAS + "Na/exitcodes.dat",
				"1 Exitcode = 0\n2 Exitcode = 1\n3 Exitcode = 0\n4 Exitcode = -1\n5 Exitcode = 137\n");
		assertEquals("3", ToolFiles.runMain(tmp.getRoot(), "ExitCodes").trim());
	}

	@Test
	public void checkErrorReportsAnErrorWhenTheOutcarCannotBeRead() throws Exception {
		// its OUTCAR path is absolute ("/Users/Jane Roe/..."), which a test cannot provide
		assertEquals("Error = true", ToolFiles.captureOut(() -> CheckError.main(new String[0])).trim());
	}

	@Test
	public void lockIsReleasedByRemovingTheLockDirectory() throws Exception {
		// The lock is a directory that unlock is expected to delete. It is created first and
		// placed in the static field before the call.
		File lock = new File(tmp.getRoot(), "process.lock");
		assertTrue(lock.mkdir());
		Lock.m_lockFile = lock;
		// The argument to unlock is passed as null, and the two messages must appear in this
		// order.
		assertEquals("Trying to unlock\nUnlocked!", ToolFiles.captureOut(() -> Lock.unlock(null)).trim());
		assertFalse(lock.exists());
	}

	@Test
	public void scratchProgramsPrintTheirResults() throws Exception {
		// These scratch programs read no input, so their printed results are fixed.
		assertEquals("Pd13.vasp", ToolFiles.captureOut(() -> Name.main(new String[0])).trim());
		assertEquals("200", ToolFiles.captureOut(() -> Counter.main(new String[0])).trim());
		assertEquals("Ratio = 1.0", ToolFiles.captureOut(() -> Rounding.main(new String[0])).trim());
		// 1/sqrt(6) * 1/sqrt(456) = 0.0191, rounded to 0.01
		assertEquals("0.02", ToolFiles.captureOut(() -> SimilarityScore.main(new String[0])).trim());
	}
}
