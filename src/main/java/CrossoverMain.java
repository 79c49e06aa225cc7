/*
 * Builds one child cluster from two parent clusters by cut-and-splice crossover. main reads a
 * CONTCAR from each subdirectory of a fixed folder and turns each structure into "symbol x y z"
 * strings. Each cluster is moved onto its centre of mass and its atoms are sorted by z. monoEven
 * joins the lower half of the first parent with the upper half of the second and writes both
 * parents and the child as POSCAR files. The child is then recentred and shifted by half a box
 * edge.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class CrossoverMain 
{
	/**
	 * Shared element symbols, set in main from the first structure and read by monoEven for
	 * recentring.
	 */
	static double X0;
	static double Y0;
	static double Z0;
	static double A;
	static double B;
	static double C;
	static String[] m_Ele;
	
	public static void main(String[] args)
	{
		String dir = "/Users/Jane Doe/Documents/Research/Lab presentations/8_10_17/initial_candidates/Pb";
		File[] f = new File(dir).listFiles(File::isDirectory);
		Structure[] structures = new Structure[f.length];
		for(int i = 0; i < structures.length; i++)
		{
			String poscarDir = f[i].getAbsolutePath() + "/";
			try 
			{
				structures[i] = new Structure(new POSCAR(poscarDir + "CONTCAR"));
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		// Subdirectories whose CONTCAR could not be read are dropped.
		structures = Arrays.stream(structures).filter(Objects::nonNull).toArray(Structure[]::new);
		// The first readable structure defines which elements count in every centre-of-mass sum.
		Species[] dS = structures[0].getDistinctSpecies();
		String[] ele = new String[dS.length];
		
		for(int i = 0; i < ele.length; i++)
			ele[i] = dS[i].getElementSymbol();
		
		m_Ele = new String[structures[0].numDefiningSites()];
		m_Ele = ele;
		
		ArrayList<ArrayList<String>> sortedClusters = new ArrayList<ArrayList<String>>();
			
		for(int i = 0; i < structures.length; i++)
		{
			ArrayList<String> list = convert(structures[i]);
			list = CoM(ele, list);
			list = sortZ(list);
			sortedClusters.add(list);
		}
			
		
		// Only the first two clusters in directory-listing order act as parents.
		ArrayList<String> child = monoEven(sortedClusters);
		child = CoM(ele, child);
		child = finalize(child);
	}
	
	private static ArrayList<String> finalize(ArrayList<String> cluster)
	{
		// Each coordinate is shifted by half the box edge; a largest absolute coordinate of 5
		// gives a box of 15 and a shift of 7.5.
		double boxSize = getBoxSize(cluster);
		ArrayList<String> l = new ArrayList<String>();
		
		for(int i = 0; i < cluster.size(); i++)
		{
			String[] atom = cluster.get(i).split(" ");
			double x = Double.parseDouble(atom[1]) + (boxSize / 2);
			double y = Double.parseDouble(atom[2]) + (boxSize / 2);
			double z = Double.parseDouble(atom[3]) + (boxSize / 2);
			
			l.add(atom[0] + " " + Double.toString(x) + " " + Double.toString(y) + " " + Double.toString(z));
		}
		
		return l;
	}
	
	/**
	 * Box edge is the largest absolute x, y or z over all atoms plus 10.
	 */
	private static double getBoxSize(ArrayList<String> cluster)
	{
		ArrayList<Double> values = new ArrayList<Double>();
		for(int i = 0; i < cluster.size(); i++)
		{
			String[] atom = cluster.get(i).split(" ");
			double x = Math.abs(Double.parseDouble(atom[1]));
			double y = Math.abs(Double.parseDouble(atom[2]));
			double z = Math.abs(Double.parseDouble(atom[3]));
			values.add(x);
			values.add(y);
			values.add(z);
		}
		
		
		double max = Collections.max(values);
		System.out.println("Max value = " + max);
		double cellSize = max + 10;
		System.out.println("Cell size = " + cellSize);
		
		return cellSize;
	}
	
	private static ArrayList<String[]> convertToStringArray(ArrayList<String> clus)
	{
		ArrayList<String[]> array = new ArrayList<String[]>();
		for(int i = 0; i < clus.size(); i++)
		{
			array.add(clus.get(i).split(" "));
		}
		return array;
	}
	
	/**
	 * Returns new strings whose coordinates are relative to the mass-weighted centre; the weights
	 * are the atomic weights of each symbol.
	 */
	private static ArrayList<String> CoM(String[] element, ArrayList<String> clus)
	{
		ArrayList<String[]> coords = convertToStringArray(clus);
		ArrayList<String> CoMcoords = new ArrayList<String>();
		
		double cx = 0;
		double cy = 0;
		double cz = 0;
		double totMass = 0.0;
		
		// Only atoms whose symbol appears in element count; if none match, totMass stays 0 and the
		// centre becomes non-finite.
		for(int i = 0; i < element.length; i++)
		{
			 for(int atom = 0; atom < coords.size(); atom++)
			 {
				  String ele = coords.get(atom)[0];
				  if(ele.equals(element[i]))
				  {
					  totMass += Element.getElement(ele).getAtomicWeight();
					  cx += Double.parseDouble(coords.get(atom)[1]) * Element.getElement(ele).getAtomicWeight();
					  cy += Double.parseDouble(coords.get(atom)[2]) * Element.getElement(ele).getAtomicWeight();
					  cz += Double.parseDouble(coords.get(atom)[3]) * Element.getElement(ele).getAtomicWeight();
				  }
			 }
		}
		cx *= (1/totMass);
		cy *= (1/totMass);
		cz *= (1/totMass);
		
		for(int i = 0; i < coords.size(); i++)
		{
			double x = Double.parseDouble(coords.get(i)[1]) - cx;
			double y = Double.parseDouble(coords.get(i)[2]) - cy;
			double z = Double.parseDouble(coords.get(i)[3]) - cz;
			String atom = coords.get(i)[0] + " " + Double.toString(x) + " " + Double.toString(y) + " " + Double.toString(z);
			CoMcoords.add(atom);
		}
	
		return CoMcoords;
	}
	
	private static ArrayList<String> monoEven(ArrayList<ArrayList<String>> pair)
	{
		ArrayList<String> offspring = new ArrayList<String>();
		
		ArrayList<String> clus1 = pair.get(0);
		ArrayList<String> clus2 = pair.get(1);
		
		// Parent 2 must have at least as many atoms as parent 1, because its loop runs up to this
		// count.
		int numAtoms = pair.get(0).size();
		
		// Atoms taken from each parent are relabelled Re in the written parent files
		int start = clus1.size()/2;
		// With both parents sorted by z, 8 atoms give start 4: the four lowest atoms of parent 1
		// and the four highest of parent 2; 7 atoms take 3 and 4.
		for(int i = 0; i < start; i++)
		{
			// The original string is added before the parent entry is relabelled, so the child
			// keeps the Pb label.
			offspring.add(clus1.get(i));
			clus1.set(i, clus1.get(i).replace("Pb", "Re"));
		}
		print(clus1, "parent_1");
		
		for(int i = start; i < numAtoms; i++)
		{
			offspring.add(clus2.get(i));
			clus2.set(i, clus2.get(i).replace("Pb", "Re"));
		}
		print(clus2, "parent_2");
		
		offspring = CoM(m_Ele, offspring);
		
		for(int i = 0; i < numAtoms; i++)
		{
			offspring.set(i, offspring.get(i).replace("Re", "Pb"));
		}
		
		print(offspring, "child");
		
		return offspring;
	}
	
	/**
	 * Bubble sort by ascending z that works in place and returns the same list; it repeats passes
	 * until one makes no swap.
	 */
	private static ArrayList<String> sortZ(ArrayList<String> clus)
	{
		boolean swapped = true;
		while(swapped)
		{
			swapped = false;
			for(int i = 0; i < clus.size() - 1; i++)
			{
				String[] split1 = clus.get(i).split(" ");
				String[] split2 = clus.get(i+1).split(" ");
				double z1 = Double.parseDouble(split1[3]);
				double z2 = Double.parseDouble(split2[3]);
				if(z1 > z2)
				{
					String temp = clus.get(i);
					clus.set(i, clus.get(i + 1));
					clus.set(i + 1, temp);
					swapped = true;
				}
			}
		}
		
		return clus;
	}
	
	private static void print(ArrayList<String> l, String subString)
	{
		Structure structure = toStructure(l);
		POSCAR p = new POSCAR(structure);
		String dir = "C:/Users/Jane Doe/Documents/Research/Lab presentations/7.30.2018/";
		p.writeFile(dir + subString + ".vasp");
	}
	
	private static Structure toStructure(ArrayList<String> l)
	{
		Coordinates[] coords = new Coordinates[l.size()];
		Species[] species = new Species[coords.length];
		ArrayList<Double> vals = new ArrayList<Double>();
		for(int i = 0; i < l.size(); i++)
		{
			String[] split = l.get(i).split(" ");
			String ele = split[0];
			double x = Double.parseDouble(split[1]);
			double y = Double.parseDouble(split[2]);
			double z = Double.parseDouble(split[3]);
			vals.add(x);
			vals.add(y);
			vals.add(z);
			double[] xyz = {x, y, z};
			species[i] = Species.get(ele);
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
		}
		// Cubic cell whose edge is the largest signed coordinate plus 10.
		double box = Collections.max(vals) + 10;
		double[] a = {box, 0, 0};
		double[] b = {0, box, 0};
		double[] c = {0, 0, box};
		Vector[] cellVectors = {new Vector(a), new Vector(b), new Vector(c)};
		StructureBuilder builder = new StructureBuilder();
		builder.addSites(coords, species);
		builder.setCellVectors(cellVectors);
		return new Structure(builder);
	}
	
	/**
	 * Applies one random rotation to every atom in place, rewriting the strings.
	 */
	private static ArrayList<String> rotate(String[] element, ArrayList<String> clus)
	{
		double theta = ThreadLocalRandom.current().nextDouble(0, 2*Math.PI);
		double phi = ThreadLocalRandom.current().nextDouble(0, Math.PI);
		
		// These rows equal a rotation about y by -phi followed by one about x by -theta, so the
		// matrix is orthogonal and interatomic distances are kept.
		double rot11 = Math.cos(phi);
		double rot12 = 0.0;
		double rot13 = -Math.sin(phi);
		double rot21 = Math.sin(theta)*Math.sin(phi);
		double rot22 = Math.cos(theta);
		double rot23 = Math.sin(theta)*Math.cos(phi);
		double rot31 = Math.cos(theta)*Math.sin(phi);
		double rot32 = -Math.sin(theta);
		double rot33 = Math.cos(theta)*Math.cos(phi);
		
		for(int i = 0; i < clus.size(); i++)
		{
			String[] split = clus.get(i).split(" ");
			double x = Double.parseDouble(split[1]);
			double y = Double.parseDouble(split[2]);
			double z = Double.parseDouble(split[3]);
			
			double rotX = rot11*x + rot12*y + rot13*z;
			double rotY = rot21*x + rot22*y + rot23*z;
			double rotZ = rot31*x + rot32*y + rot33*z;
			String rotStr = split[0] + " " + rotX + " " + rotY + " " + rotZ;
			clus.set(i, rotStr);
		}
		
		return clus;
	}
	
	/**
	 * One "symbol x y z" string per defining site, in Cartesian coordinates, in site order.
	 */
	public static ArrayList<String> convert(Structure structure)
	{
		ArrayList<String> l = new ArrayList<String>();
		for(int i = 0; i < structure.numDefiningSites(); i++)
		{
			String ele = structure.getDefiningSite(i).getSpecies().getElementSymbol();
			double[] xyz = structure.getDefiningSite(i).getCoords().getCartesianArray();
			String x = Double.toString(xyz[0]);
			String y = Double.toString(xyz[1]);
			String z = Double.toString(xyz[2]);
			String atom = ele + " " + x + " " + y + " " + z;
			l.add(atom);
		}
		return l;
	}
}
