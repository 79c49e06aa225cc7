/*
 * Reads every line of a fixed input path, stores the index of the last line, then prints each
 * distinct line with its number of occurrences and finally the elapsed time in seconds.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ReadFile {

	/**
	 * Set in main to the line count minus one, so -1 for an empty input.
	 */
	public static int m_lastIndex;

	public static void main(String[] args) throws IOException, InterruptedException {

		double start = System.nanoTime();

		File f = null;
		FileInputStream fis;
		BufferedReader br;
		InputStreamReader in;

		f = new File("C:/Users/Jane Doe/Documents/Research/Input/GA structures/read_file/chosen.dat");

		fis = new FileInputStream(f);
		in = new InputStreamReader(fis);
		br = new BufferedReader(in);

		ArrayList<String> cont = new ArrayList<String>();

		String line;

		try {
			while ((line = br.readLine()) != null) {

				cont.add(line);
			}
		} finally {
			// Closing the reader also closes the streams beneath it, and the finally block runs
			// even if reading throws.
			br.close();
		}

		m_lastIndex = cont.size() - 1;

		// Copying through a HashSet drops duplicates but leaves the print order unspecified; each
		// count rescans the whole list.
		ArrayList<String> unique = new ArrayList<String>(new HashSet<String>(
				cont));
		for (int i = 0; i < unique.size(); i++) {
			System.out.println(unique.get(i) + ": "
					+ Collections.frequency(cont, unique.get(i)));
		}

		// elapsed time in seconds
		double finish = System.nanoTime();
		System.out.println((finish - start) / 1E09);

	}

}
