import java.io.File;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

/**
 * Extracts all the structures from a pool file and stores them in a hierarchical directory 
 */
public class GetStructuresFromPoolFile {
	
	/**
	 * Run getter
	 * @param args not used
	 */
	public static void main(String[] args) {
		// use custom pool manager to get structures
		Pool p = new Pool();
		int numLines = p.getNumLines();
		// Each record is numAtoms lines plus 2 more. With 10 atoms the stride is 12, so record k
		// starts at line 12k.
		int stride = p.getNumAtoms()+2;
		
		// get standard file path, ie destination will be path + /pool/{index}/CONTCAR.vasp
		String outputDirectory = p.getPath() + "/";
		
		// get structures from pool file
		for(int i = 0; i < numLines; i += stride) {
			Structure s = p.getStructureFromPool(i, stride-2);
			POSCAR poscar = new POSCAR(s);
			// Folders are numbered from 1: i = 0 goes to 1 and i = 12 goes to 2.
			String outputPath = outputDirectory + "pool/" + (i/stride+1) + "/";
			
			// create directories if it doesn't exist
			File f = new File(outputPath);
			// mkdirs also creates any missing parent directories.
			if(!f.exists()) f.mkdirs();
			
			// write file
			poscar.writeFile(outputPath + "CONTCAR.vasp");
		}
	}
}
