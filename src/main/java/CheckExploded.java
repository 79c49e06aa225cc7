/*
 * Reads one structure, builds the full matrix of distances between its sites and prints it. It
 * then reports Too long when some atom lies far from every other atom.
 */
import java.io.FileNotFoundException;
import java.util.Arrays;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

public class CheckExploded {
	
	public static void main(String args[]) {
		String in = "C:/Users/Jane Roe/Documents/Research/Input/GA structures/exploded.vasp";
		POSCAR poscar;
		try {
			poscar = new POSCAR(in);
			Structure s = new Structure(poscar);
			double maxDistance = 3.2;
			double[][] bonds = getBonds(s);
			System.out.println(Arrays.deepToString(bonds));
			boolean b = checkCluster(bonds, maxDistance);
			if (b) {System.out.println("Too long");}
			else {System.out.println("Just fine!");}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}



	private static double[][] getBonds(Structure s) {
		double[][] bonds = new double[s.numDefiningSites()][s.numDefiningSites()];
		for (int i=0; i< s.numDefiningSites(); i++) {
			bonds[i][i] = 0.0;
			for (int j=0; j<i; j++) {
				double d = s.getSiteCoords(i).distanceFrom(s.getSiteCoords(j));
				// Only pairs with j below i are computed, and each distance fills both halves, so
				// the matrix is symmetric with a zero diagonal.
				bonds[j][i] = bonds[i][j] = d;  
			}
		} return bonds;
	}
	
	
	
	private static boolean checkCluster(double[][] m_Bonds, double maxDistance) {
		double distanceBetweenPeriodicImages = 10.0;
		for(int i = 0; i < m_Bonds.length; i++) { 
			double bonds[] = m_Bonds[i];
			int tooLong = 0; // number too long
			for(int j = 0; j < bonds.length; j++) 
				if(bonds[j] > 1.2*maxDistance) { 
					tooLong++;
				}
			System.out.println("Atom "+(i+1)+" "+tooLong);
			// check if all the bonds are too long
			if (tooLong > (m_Bonds.length-1)-1) return true;
			}
		
		
		return false;
	}
	

}
