/*
 * Runs qstat for one user and reports whether a job for element B with number 21 appears in the
 * output. Every line is collected and echoed, and the job counts as running if any line contains
 * B21, B/21 or B.21.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CheckRunStatus {
	
	public static void main(String args[]) throws IOException, InterruptedException {
		boolean isRunning = false;
		String cmd = "qstat -u jroe1";
		ProcessBuilder pb = new ProcessBuilder(cmd.split(" "));
		
		// Error output is merged into standard output, so a qstat error message is read and
		// checked like any other line.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String element = "B";
		String  number = "21";
		List<String> output = output(p);
		for (int i=0; i < output.size(); i++) {
			String l = output.get(i);
			// does it have the element and number with the attachements
			if (l.contains(new StringBuilder().append(element).append(number).toString()) || 
						l.contains(new StringBuilder().append(element).append("/").append(number).toString()) || 
						l.contains(new StringBuilder().append(element).append(".").append(number).toString()) ) {
					isRunning = true;
			} 
		}
		System.out.println("Is running = "+isRunning);
	}
	
	
	
	
	public static List<String> output(Process p) throws IOException {
		List<String> output = new ArrayList<>();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Reads until the process closes its output stream, without waiting for the exit code.
		while ((line = br.readLine()) != null) {
			System.out.println("line = "+line);
			output.add(line);
		}
		return output;
	}
	
	
	
	
}
