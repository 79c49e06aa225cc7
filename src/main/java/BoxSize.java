import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

/**
 * Reads one POSCAR, moves its centre of mass to the origin, and writes the cluster into a cubic
 * cell twice: once as shifted and once centred in the cell.
 */
public class BoxSize {
	
	////////////////////////////////////////////////
	////////// Paramters to set ////////////////////
	////////////////////////////////////////////////
	
	static double m_boxLength = 11; // bigest length in cluster + this will give the size of the cell
	static String fileName = "POSCAR";
	
	public static void main(String args[]) throws FileNotFoundException {
		
		
		// read in the structure with jmatsci
		POSCAR in = new POSCAR("C:/Users/Jane Roe/Documents/Research/Input/GA structures/"+fileName);
		Structure structure = new Structure(in);
		
		
		// Convert to String
		ArrayList<String> m_Genes = new ArrayList<String>();
		// Each gene is "symbol x y z", separated by single spaces. Every method here splits on one
		// space and reads fields 0 to 3.
		String element[] = new String[structure.getDistinctSpecies().length];
		for (int i=0; i<structure.numDefiningSites(); i++) {
			double[] xyz = structure.getSiteCoords(i).getCartesianArray();
			String sp = structure.getSiteSpecies(i).getSymbol();
			
			String gene = new StringBuilder().append(sp).append(" ").append(xyz[0]).append(" ")
					.append(xyz[1]).append(" ").append(xyz[2]).toString();
			m_Genes.add(gene);
		}
		for (int i=0; i < structure.getDistinctSpecies().length; i++) {
			element[i] = structure.getDistinctSpecies()[i].getSymbol();
		}
		
		
		// Position the CoM on the origin
		ArrayList<String> coords = CoM(element, m_Genes);
		
				
		// get the largest position in the x,y,z
		ArrayList<Float> values = new ArrayList<>();
		for (int i = 0; i < coords.size(); i++) {
			String[] atom = coords.get(i).split(" ");
			float x = Float.parseFloat(atom[1]);
			float y = Float.parseFloat(atom[2]);
			float z = Float.parseFloat(atom[3]);
			// These are parsed as float, as getAtomNumber does, so its equality test can find the
			// same values again. Parsing only one side as double would stop the matches.
			values.add(x); values.add(y); values.add(z);  // combine so you only have to get min and max once
		}
		
	
		
		// Collections.min and max throw on an empty list, so a structure with no sites fails here.
		double min = Collections.min(values);
		double max = Collections.max(values);
		// Each call reports the 1-based index of the last atom holding that extreme value.
		System.out.println("Min = "+getAtomNumber(min, coords)+"\nMax = "+getAtomNumber(max, coords));
		
		// The cell edge is the widest spread on any axis plus the margin. For example, coordinates
		// spanning -4 to 4 give 8 + 11 = 19.
		double cellSize = (max-min)+m_boxLength; //bigest length in cluster + this will give the size of the cell
		System.out.println("Cell size = "+cellSize);
		
		/// they need to be placed in the center of the cell. need to add the cellSize/2.0 to them
		
		printStructure(coords, cellSize, "box_size.vasp");
	
		
		// This has to run after the first write. center changes coords in place, so box_size.vasp
		// keeps the origin-centred positions.
		coords = center(coords, cellSize);
		printStructure(coords, cellSize, "centered.vasp");
	}
	
	
	
	// add the cellSize/2.0 to them again to all coordinates to move the molecule to the center 
	public static ArrayList<String> center(ArrayList<String> cluster, double cellSize) {
		
		for (int i = 0; i < cluster.size(); i++) {
			String[] atom = cluster.get(i).split(" ");
			double x = Double.parseDouble(atom[1]);
			double y = Double.parseDouble(atom[2]);
			double z = Double.parseDouble(atom[3]);
			double xyz[] = { (x+(cellSize/2.0)), (y+(cellSize/2.0)), (z+(cellSize/2.0)) };
			cluster.set(i, new StringBuilder().append(atom[0]).append(" ").append(Double.toString(xyz[0])).append(" ")
					.append(Double.toString(xyz[1])).append(" ").append(Double.toString(xyz[2])).toString());
		}
		return cluster;
	}
	
	
	/**
	 * This returns 1 when nothing matches, the same result as a match on the first atom.
	 */
	public static int getAtomNumber(double val, ArrayList<String> coords) {
		int atomIndex = 0;
		for (int i = 0; i < coords.size(); i++) {
			String[] g = coords.get(i).split(" ");
		    float[] a = {Float.parseFloat(g[1]), Float.parseFloat(g[2]), Float.parseFloat(g[3])};
		    for (int j = 0; j < a.length; j++) {
		    	if (val == a[j]) {
		    		System.out.println(val+" , "+a[j]);
		    		atomIndex = i;
		    	
		    	} 
		    }
		} return atomIndex+1; // this index is from the list so starts at 0. need to +1 for vasp position
	}
	
	
	/**
	 * This writes a cubic cell with edge cellSize and the sites in Cartesian coordinates.
	 */
	private static void printStructure(ArrayList<String> c, double cellSize, String abs) {
		Coordinates[] coords = new Coordinates[c.size()];
		Species[] species = new Species[c.size()];
		for (int i = 0; i < c.size(); i++) {
			String[] split = c.get(i).split(" ");
			double ar[] = { Double.parseDouble(split[1]), Double.parseDouble(split[2]),
					Double.parseDouble(split[3]) };
			Coordinates co = new Coordinates(ar, CartesianBasis.getInstance());
			coords[i] = co;
			species[i] = Species.get(split[0]);
		} 
		double size[][] = { { cellSize, 0, 0 }, { 0, cellSize, 0 }, { 0, 0, cellSize } }; // 2D array
		Vector[] cellVectors = { new Vector(size[0]), new Vector(size[1]), new Vector(size[2]) };
		StructureBuilder sb = new StructureBuilder();
		sb.addSites(coords, species);
		sb.setCellVectors(cellVectors);
		POSCAR out = new POSCAR(sb);
		String f = "C:/Users/Jane Roe/Documents/Research/Input/GA structures/box_Size/"+abs;
		out.writeFile(f);
		
	}
  

	/**
	 * This returns new strings and leaves clus unchanged. Only atoms whose symbol is in element
	 * add to the mass and the centre. Zero total mass makes every coordinate non-finite.
	 */
	private static ArrayList<String> CoM(String element[], ArrayList<String> clus) {
		ArrayList<String> coords = new ArrayList<>(clus);
		ArrayList<String> CoMcoords = new ArrayList<>();
		
		// get total masss first
		double cx = 0;
		double cy = 0;
		double cz = 0;
		double totMass = 0;
		
		for (int i = 0; i < element.length; i++) {
			for (int atom = 0; atom < coords.size(); atom++) {
				String ele = coords.get(atom).split(" ")[0];
				if (ele.equals(element[i])) {
					totMass += Element.getElement(ele).getAtomicWeight(); 
					cx += Double.parseDouble(coords.get(atom).split(" ")[1])*Element.getElement(ele).getAtomicWeight();
					cy += Double.parseDouble(coords.get(atom).split(" ")[2])*Element.getElement(ele).getAtomicWeight();
					cz += Double.parseDouble(coords.get(atom).split(" ")[3])*Element.getElement(ele).getAtomicWeight();
				}
		}}
		
		cx = cx*(1.0/totMass);
		cy = cy*(1.0/totMass);
		cz = cz*(1.0/totMass);
		
		for (int i = 0; i < coords.size(); i++) {
			double x = Double.parseDouble(coords.get(i).split(" ")[1])-cx;
			double y = Double.parseDouble(coords.get(i).split(" ")[2])-cy;
			double z = Double.parseDouble(coords.get(i).split(" ")[3])-cz;
			
			String atom = coords.get(i).split(" ")[0]+" "+Double.toString(x)+" "+Double.
					toString(y)+" "+Double.toString(z);
			CoMcoords.add(atom);			
		}
		
		return CoMcoords;
	}

	
	
}
