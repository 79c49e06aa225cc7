/*
 * Prints the file-name part of a fixed path, without its directories.
 */
import java.io.File;

public class Name {

	public static void main(String[] args) {
		String file = "/Users/someuser/Desktop/Pd13.vasp";
		File f = new File(file);
		System.out.println(f.getName());
		
	}

}
