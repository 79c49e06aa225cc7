/*
 * Entry point that checks the working directory for INCAR, KPOINTS and POTCAR, exiting with status
 * 1 at the first one missing, then runs and creates an Engine.
 */
package quadenor.ga;

import java.io.File;

public class Start {
	
	private static String workingDirectory = null;
	
	public static void main(String[] args){
		// The trailing slash lets each file name be appended directly.
		workingDirectory = System.getProperty("user.dir") + "/";
		checkFiles();
		run();
		Engine generator  = new Engine();
	}
	
	private static void run(){;}

	private static void checkFiles(){
		String[] checkFiles = { "INCAR", "KPOINTS", "POTCAR" };
		for (int c = 0; c < checkFiles.length; c++){
			File file = new File(workingDirectory + checkFiles[c]);
			if (!file.exists()) {
				System.err.println("! Missing " + checkFiles[c] + " file !");
				System.exit(1);
			}
		}
	}
}
