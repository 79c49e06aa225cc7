import java.io.IOException;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

/**
 * Compares two cluster structures read from POSCAR files and prints their similarity score.
 */
public class ClusterStructureComparator {

	
	public static void main(String[] args) throws IOException {
		// With fewer than two paths it exits with status 1. Extra arguments are ignored.
		if (args.length < 2) {
			System.err.println("Need two structures to compare");
			System.exit(1);
		}
		String a_path = args[0];
		String b_path = args[1];
		
		// make structures
		POSCAR structure_a = new POSCAR(a_path);
		POSCAR structure_b = new POSCAR(b_path);
		Structure a = new Structure(structure_a);
		Structure b = new Structure(structure_b);
		
		// compare
		double score = ClusterComparator.similar(a, b);
		
		// print out value
		System.out.println(score);
	}
	
	
	
}
