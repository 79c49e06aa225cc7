import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Simple function to find how many jobs exited correctly. 
 *
 */
public class ExitCodes {

	/**
	 * Get exit codes
	 * @param args not used
	 */
	public static void main(String[] args) {
		// calculation numbers with exit code < 1
		ArrayList<String> calcNums = new ArrayList<String>();
		
		// read file
		File f = new File("C:/Users/Jane Doe/Documents/Research/Input/GA structures/Na/exitcodes.dat");
		String line = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			while( (line = br.readLine()) != null) {
				// The fourth space-separated field is the exit code and the first is the
				// calculation number; only codes below 1 (zero or negative) are collected.
				if(Integer.parseInt(line.split(" ")[3]) < 1) {
					String calcNum = line.split(" ")[0];
					calcNums.add(calcNum);
				}
			}
			br.close();
			System.out.println(calcNums.size());
		} 
		catch (IOException e) {
			// line still holds the last line read, which shows where reading stopped.
			System.out.println(line);
			e.printStackTrace();
		}
	}

}
