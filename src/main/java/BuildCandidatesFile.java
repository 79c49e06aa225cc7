/*
 * Collects results from the numbered calculation subdirectories under all_candidates into one
 * candidates.dat file in the work directory. Each subdirectory is handled in numeric order. Its
 * OUTCAR lines give a status, and the status decides whether CONTCAR or POSCAR is read. extract
 * then turns these into a block of lines: the cell size, a header with directory, status and
 * energy, and one line per site. m_WorkDirectory must be set before write is called with addDat
 * true.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;

public class BuildCandidatesFile {

	private static String  m_WorkDirectory;
	public static void main(String[] args ) {
	    m_WorkDirectory = "C:/Users/Jane Roe/Documents/Research/Input/GA structures/";
		// work out the dirrectory
		String filePath = new StringBuilder().append(m_WorkDirectory).append("all_candidates").toString();
	    File[] f = new File(filePath).listFiles(File::isDirectory);
	    // Sorts by the integer value of each directory name, so 2 comes before 10. A subdirectory
	    // whose name is not an integer makes the comparator throw an AssertionError, which ends
	    // the run.
	    Arrays.sort(f, new Comparator<File>() {
		    	@Override
		    	public int compare(final File f1, final File f2) {
		    		try {
		    			int i1 = Integer.parseInt(f1.getName());
			    		int i2 = Integer.parseInt(f2.getName());
				        	return i1-i2;
		    		} catch (NumberFormatException e) {
		    			throw new AssertionError(e);
		    		}  
		    	}
	    });  // need to sort the files by numbres not like string   
	
	    List<String> list = new ArrayList<>();
	    for(int i = 0; i < f.length; i++) {
	    	// gets sub-directory path
	    	String calculationDirectory = new StringBuilder().append(f[i].getPath()).append("/").toString();
	    	// wite calculation information
	    	System.out.println("Reading outcar "+calculationDirectory);
	    	List<String> outcar = readOutcar(calculationDirectory);
	    	String status = getStatus(outcar);
	    	POSCAR p;
	    	// Only a Finished run reads the relaxed CONTCAR, while Running and NotFinished runs
	    	// read the starting POSCAR. If that file is missing, the directory is skipped and adds
	    	// no lines.
	    	try {
	    		if (status.equals("Finished")) {
	        		p = new POSCAR(new StringBuilder().append(calculationDirectory).append("CONTCAR").toString());
	        	} else {
	        		p = new POSCAR(new StringBuilder().append(calculationDirectory).append("POSCAR").toString());
	        	}
	    	} catch (FileNotFoundException e) {
	    		System.out.println("Could not read in structure information");	
	    		continue;
	    	}
	    	List<String> calculationDetails = extract(outcar, status, calculationDirectory, p);
	       	list.addAll(calculationDetails);
	    }
	    write(list, "candidates", true, false);	
	}	
	
	
	
  
	public static void write(List<String> lines, String fileName, boolean addDat, boolean addNewLine) {
		File f;
		// With addDat the name is placed in the work directory with a .dat suffix, so candidates
		// becomes candidates.dat there; otherwise fileName is used as the whole path.
		if (addDat) {f = new File(new StringBuilder().append(m_WorkDirectory).append(fileName).append(".dat").toString());}
		else {f = new File(fileName);}
		try {
			System.out.println(f.getPath());
			// If the file cannot be opened, the FileNotFoundException is caught here as an
			// IOException, and nothing is written.
			PrintWriter pw = new PrintWriter(f);
			BufferedWriter bw = new BufferedWriter(pw);
			for (int i = 0; i < lines.size(); i++) {					
				bw.write(new StringBuilder().append(lines.get(i)).append("\n").toString());}
			bw.close();} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	


	private static List<String> extract(List<String> l, String status, String dir, POSCAR p) {
		List<String> candidate = new ArrayList<>();
		
		// add cell size
		String cellSize = Double.toString(p.getCellVectors()[0].length());
		// The first line of a block is the length of the first cell vector only, so a 20 by 20 by
		// 20 cubic cell gives 20.0.
		candidate.add(cellSize);
		
		// add status, energy and directory
		String type = "RBG";
		String energy;
		if (status.equals("Finished")) {
			energy = getEnergy(l);
		} else {
			energy = "0" ;
		}
		String str = type+" Dir = "+dir+" "+status+" Energy = "+energy+" eV"; 
		candidate.add(str);
		
		// add the coordinatess
		for (int i=0; i<p.numDefiningSites(); i++ ) {
			Species sp = p.getSiteSpecies(i);
			double[] array = p.getSiteCoords(i).getCartesianArray();	
			// Arrays.toString gives [1.0, 2.5, -3.0], and after these replacements it reads 1.0
			// 2.5  -3.0, with two spaces between values.
			String arrayStr = Arrays.toString(array)
					  .replace("[", "")
					  .replace(",", " ")
					  .replace("]","");
			String coordStr = sp+" "+arrayStr;
			candidate.add(coordStr);
		}
		
		return candidate;
	}
	


	private static String getStatus(List<String> l) {
		String statusF = " General timing and accounting informations for this job:";
		String errorF = "Error EDDDAV:";
		boolean finished = false;
		// An EDDDAV error line returns NotFinished at once, even after the end marker has been
		// seen. An empty list, as readOutcar returns for a missing OUTCAR, gives Running.
		for(int i = 0; i < l.size(); i++) {
			String line = l.get(i);
			if (line.contains(statusF)) {
				finished = true;
				continue;
			}
			if (line.contains(errorF)) {
				return "NotFinished";
			}
		}
		if (finished) {
			return "Finished";
		} else {
			return "Running";
		}
	}
	
	
	
	private static String getEnergy(List<String> l) { 
		// the last matching line in the OUTCAR holds the final energy
		String energyStr = "energy  without entropy=";
		String finalEnergy = "0";
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).contains(energyStr)) {
				// String.split drops trailing empty strings, so this is the last space-separated
				// token even when the line ends in spaces. If no line matches, the result stays 0.
				String[] split = l.get(i).split(" ");
				finalEnergy = split[split.length-1];
			}
		}
		return finalEnergy ;
		
	}
	
	
	
	private static List<String> readOutcar(String outcarPath) {
		try {
			return Files.readAllLines(Paths.get(new StringBuilder().append(outcarPath).append("OUTCAR").toString()));
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}
}
