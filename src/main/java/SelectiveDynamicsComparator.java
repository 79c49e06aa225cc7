import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import quadenor.io.vasp.POSCAR;

public class SelectiveDynamicsComparator {
	
	/*
	 * For the first numCandidates numbered candidate folders, writes a selective dynamics POSCAR into an
	 * sd subfolder, copies KPOINTS, POTCAR and INCAR from the parent directory into it and runs VASP
	 * there until it exits with a code other than 1.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
	
		// With no argument the first 50 numbered folders are processed; the loop stops early if
		// there are fewer subfolders than the count.
		int numCandidates;
		if (args.length != 0) {
			numCandidates = Integer.parseInt(args[0]);
		} else {
			numCandidates = 50;
		}
			
        // KPOINTS, POTCAR and INCAR are read from the parent of the working directory, not from
        // each candidate folder.
        String parentDirectory = new File(System.getProperty("user.dir")).getParentFile().getPath() + "/";

		// Every subdirectory is a candidate, and sortByNumber requires each of their names to
		// parse as an int.
		File[] candidates = (new File(System.getProperty("user.dir")+"/")).listFiles(File::isDirectory);
		candidates = sortByNumber(candidates);
		
		String[] files = {"KPOINTS", "POTCAR", "INCAR"};
		
		// Copies POSCAR from the candidate folder to sd folders
		for (int i = 0; i < Math.min(numCandidates, candidates.length); i++) {
			String workDirectory = candidates[i].getPath() + "/";
			POSCAR p = new POSCAR(workDirectory + "/POSCAR");		
			
			// Generate selective dynamics directory
			File selectiveDynamicsDirectory = new File(workDirectory + "sd/");
			selectiveDynamicsDirectory.mkdirs();
			
			// Set selective dynamics POSCAR.
			p.usesSelectiveDynamics();
			p.setSelectiveDynamics(0, false);
			p.writeFile(selectiveDynamicsDirectory.getPath() + "/POSCAR");
			
			// Write KPOINTS, POTCAR, and INCAR to the new directory.
			for (int file = 0; file < files.length; file ++) {
				// The command is split on spaces, so neither directory path may contain a space or
				// it becomes several arguments.
				String[] cmd = ("cp " + parentDirectory + files[file] + " " + selectiveDynamicsDirectory.getPath()).split(" ");
				System.out.println(Arrays.toString(cmd));
				ProcessBuilder pb = new ProcessBuilder(cmd);
				Process process = pb.start();
				// Waiting here ensures all three inputs are in place before VASP is launched in
				// that folder.
				process.waitFor();
			}
			// VASP is rerun while it exits with 1; any other code, including 0, moves on to the
			// next candidate.
			int exitCode = 1;
			while(exitCode==1) {
				exitCode = launch(selectiveDynamicsDirectory);
			}
		}
	}

	/**
	 * Sorts the given array in place by the integer value of each name, so "10" follows "9", and
	 * returns that same array.
	 */
	public static File[] sortByNumber(File[] f) {
		Arrays.sort(f, new Comparator<File>(){
            public int compare(File f1, File f2){
            	try {
            	int i1 = Integer.parseInt(f1.getName());
            	int i2 = Integer.parseInt(f2.getName());
            	return i1 - i2;
            	} catch(NumberFormatException e) {
            		// A folder whose name is not an integer aborts the whole sort.
            		throw new AssertionError(e);
            	}
        	}
		});
		return f;
	}
	
	/**
	 * Runs VASP through mpiexec_mpt in workingDirectory and returns its exit code.
	 */
	private static int launch(File workingDirectory) throws InterruptedException, IOException {
		String subString = "mpiexec_mpt /app/vasp/platforms/vasp-5.4.1/vasp_real";
		ProcessBuilder pb = new ProcessBuilder(subString.split(" "))
				.directory(workingDirectory)
				.redirectErrorStream(true);
		Process p = pb.start();	
		
		// Standard output, with standard error merged in, is drained before waitFor so the child
		// cannot stall on a full output pipe.
		flush(p);
		return p.waitFor();
	}
	
	/**
	 * Reads standard output to end of stream; the lines are collected but not returned, and a read
	 * error is printed rather than thrown.
	 */
	private static void flush(Process p){
	    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    String line = null;
	    List<String> m_Output = new ArrayList<String>();
	 
	    try {
	        while ((line = br.readLine()) != null ){
	            m_Output.add(line);
	        }
	        br.close();
	    }
	    catch (IOException e1) {
	            e1.printStackTrace();
	    }
	}
}
