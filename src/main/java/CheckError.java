/*
 * Scans one OUTCAR line by line and prints whether to count the run as an error. The flag starts
 * true and becomes false only when the end-of-run marker is found. Reading stops at the first
 * EDDDAV error line, and a read failure forces true.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CheckError { 
	
	public static void main(String args[]) {
		String outcar = "/Users/Jane Roe/Documents/Research/Input/GA structures/error/OUTCAR";
		String errorStr = "Error EDDDAV:";
		String finalStr = "General timing and accounting informations for this job:";
		boolean error = true;
		
		File f = new File(outcar);
		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = br.readLine()) != null) {
				// look for the end-of-run marker
				if(line.contains(finalStr)) {
					error = false;
					continue;
				}
				if (line.contains(errorStr)) {
					br.close();
					break;								
				}
			} br.close();
		} catch (IOException e) {
			error = true;
		}	
		System.out.println("Error = "+error);
		}
}
