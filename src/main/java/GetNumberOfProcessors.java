/*
 * Runs a batch of VASP jobs, one per trial directory. main takes the processor count passed to
 * mpirun and the number of trials, and prints the core count reported by lscpu. For each trial it
 * creates a numbered subdirectory of the working directory, copies the four input files into it
 * with cp, and runs mpirun there. copy and submit both go through launch, so each job finishes
 * before the next trial starts.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class GetNumberOfProcessors {

	public static void main(String[] args) {
		if(args.length != 2) {
			System.out.println("Check your arguments. "
					+ "Ex. java -jar submitVasp.jar [numProcessors] [numTrials]");
			return;
		}
		String numProcessors = args[0];
		String trials = args[1];
		int np = getNumberOfProcessors();
		System.out.println("Number of processors detected = "+np);
		String workingDirectory = System.getProperty("user.dir") + "/";
		String[] files = {"POSCAR", "POTCAR", "INCAR", "KPOINTS"};
		
		// setup command to launch vasp
		String command = "mpirun -np "
				+numProcessors+" /app/vasp/platforms/vasp-5.4.1/vasp_real > output.dat";
		
		// submit "trials" number of vasp jobs
		for(int trial = 0; trial < Integer.parseInt(trials); trial++) {
			// create target directory and required files
			int trialNumber = trial+1;
			String targetDirectory = workingDirectory + "/" + trialNumber;
			// mkdirs also creates any missing parents and leaves an existing directory as it is.
			new File(targetDirectory).mkdirs();
			for(int i = 0; i < files.length; i++) {
				String sourceDirectory = workingDirectory + files[i];
				copy(sourceDirectory, targetDirectory);
			}
			
			// launch vasp
			submit(targetDirectory, command);
		}
	}
	
	public static int submit(String destination, String command) {
		String[] commands = command.split(" ");
		System.out.println("Command = " + Arrays.toString(commands));
		// Running the whole string through "sh -c" lets the shell apply the "> output.dat"
		// redirect; the split array above is only printed.
		ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).directory(new File(destination));
		
		return launch(pb);
	}
	
	public static int launch(ProcessBuilder pb) {
		try {
			Process p = pb.start();
			// Stdout is read to its end before waitFor so the child cannot stall on a full pipe
			// buffer.
			flush(p, false);
			
			return p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only when start or waitFor throws, so the caller gets a nonzero code just as for
		// a failed command.
		return 1;
	}
	
	private static void flush(Process p, boolean verbose) {
		System.out.println("Is verbose? " + verbose);
		ArrayList<String> out = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		try {
			while( (line = br.readLine()) != null) {
				out.add(line);
				if(verbose) System.out.println(line);
			}
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public static int getNumberOfProcessors() {
		ProcessBuilder pb = new ProcessBuilder("lscpu");
		// Merging stderr into stdout lets one reader drain all of the output.
		pb.redirectErrorStream(true);
		
		int cps = 0, sockets = 0;
		try {
			Process p = pb.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Whitespace is stripped and the text after the last colon is parsed, so "Core(s) per
			// socket:   8" gives 8, and with 2 sockets the result is 16; if either line is
			// missing, that count stays 0 and so does the product.
			while((line = br.readLine()) != null) {
				if(line.contains("Socket(s): ")) {
					String[] outputs = line.replaceAll("\\s+", "").split(":");
					sockets = Integer.parseInt(outputs[outputs.length-1]);
				}
				else if(line.contains("Core(s) per socket: ")) {
					String[] outputs = line.replaceAll("\\s+", "").split(":");
					cps = Integer.parseInt(outputs[outputs.length-1]);
				}
			}
			br.close();
			p.getOutputStream().close();
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return cps*sockets;
	}
	
	public static void copy(String fileName, String destination) {
		String filePath = fileName;
		String[] commands = ("cp " + filePath + " " + destination).split(" ");
		ProcessBuilder pb = new ProcessBuilder(commands);
		launch(pb);
	}
	


}
