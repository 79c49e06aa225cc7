import java.util.ArrayList;
import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class CheckLigatedCluster {
	
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tUnhandled exception type FileNotFoundException\n\tUnhandled exception type FileNotFoundException\n");
	}
	
	/**
	 * The cutoff is the atomic radius of the cluster's first site. This returns on the first
	 * ligand atom closer than that.
	 */
	public static boolean checkOverlapped(Structure cluster, Structure ligand) {
		double atomicDistance = cluster.getSiteSpecies(0).getElement().getAtomicRadius();
		System.out.println(atomicDistance);
		for (int i = 0; i < cluster.numDefiningSites(); i++) {
			for (int j = 0; j < ligand.numDefiningSites(); j++) {
				
				double d = cluster.getSiteCoords(i).distanceFrom(ligand.getSiteCoords(j));
				// This prints only the first 3 cluster atoms against the first 10 ligand atoms.
				if (j < 10 && i <3) {System.out.println(cluster.getSiteCoords(i)+" "+ligand.getSiteCoords(j).getCartesianCoords());}
				if (d < atomicDistance) {
					System.out.println("TRUE TRUE TRUE TRUE TRUE");
					return true;
				}
			}
		} return false;
	}
	
	
	
	
	/**
	 * This method will split out the clusters and ligands into seperate structures. 
	 * <br> 
	 * Names <br>
	 * <ul>
	 * <li>structure - initial structure input
	 * <li>ligand - ligand structure
	 * <li>clusterAtoms - atoms for the cluster structure (element symbols and Cartesian coordinates)
	 * <li>ligandAtoms - atoms for the ligand structures (element symbols and Cartesian coordinates)
	 * <li>structures - array of the structures after splitting up
	 * <li>numAtomsWithSpecies - number of atoms in ligand structre you need
	 * <li>numCheck - number of atoms in ligand you have
	 * </ul>
	 * <br> 
	 * Variables need to initialize
	 * <ul>
	 * <li>clusterEle - starting element or first element in the cluster file
	 * <li>distinctSpecies - array of the distinct speces of the ligand
	 * <li>cellVectors - cell vectors of inital structure to be input into converStructure (the same for all new structures)
	 * <li>numberLigands - number of ligands in structure
	 * </ul>
	 * 
	 * @param structure - the inital structure input from VASP
	 * @param ligand - the ligand from VASP
	 * @return The structures split out that are sepeated into an array. <br>
	 * [0] will be the cluster. <br>
	 * The rest will be the ligands. <br>
	 */
	public static Structure[] splitClusterLigand(Structure structure, Structure ligand) {
		// geting some of ligand information
		ArrayList<String> clusterAtoms = new ArrayList<String>();
		ArrayList<String> ligandAtoms = new ArrayList<String>();
		String clusterEle = structure.getSiteSpecies(0).getSymbol();
		Species[] distinctSpecies = ligand.getDistinctSpecies();
		int[] numAtomsWithSpecies = getNumsOfAtomsWithSpecies(distinctSpecies, ligand);
		// iterate through each atom of the structure to devide
		for (int i = 0; i < structure.numDefiningSites(); i++) {
			// Every atom with the same symbol as site 0 goes to the cluster, even if that element
			// also occurs in the ligand.
			if (structure.getSiteSpecies(i).getSymbol().equals(clusterEle)) {
				// clster structure input does not get overwritten so don't have to make copy
				double[] xyz = structure.getSiteCoords(i).getCartesianArray();
				String str = new StringBuilder().append(structure.getSiteSpecies(i).getSymbol()).append(" ").append(xyz[0])
						.append(" ").append(xyz[1]).append(" ").append(xyz[2]).toString();
				clusterAtoms.add(str);
			} else {
				double[] xyz = structure.getSiteCoords(i).getCartesianArray();
				String str = new StringBuilder().append(structure.getSiteSpecies(i).getSymbol()).append(" ").append(xyz[0])
						.append(" ").append(xyz[1]).append(" ").append(xyz[2]).toString();
				ligandAtoms.add(str);
			}
		}
		
		// gets some variables needed for converting structure (same for each structure)  
		Vector[] cellVectors = structure.getCellVectors();
		Structure clusterStructure = convertStructure(clusterAtoms, cellVectors);

		// Integer division: any atoms beyond whole ligands are not assigned to any structure. A
		// ligand with no sites makes this throw.
		int numberLigands = ligandAtoms.size() / ligand.numDefiningSites();
		Structure[] structures = new Structure[numberLigands + 1];
		structures[0] = clusterStructure;
		for (int i = 1; i < numberLigands + 1; i++) {
			ArrayList<String> lig = new ArrayList<String>();
			// following is to make sure adding right number of atoms for the ligand
			// example if ethane need 2 carbons and 6 hydrogens
			int[] numCheck = new int[numAtomsWithSpecies.length];
			Arrays.fill(numCheck, 0);
			// For each species in ligand order, this takes the first unused atoms of that symbol
			// in structure order. Ligands are grouped by count, not by position. For ethane, with
			// 2 C and 6 H, each ligand gets the next 2 carbons and next 6 hydrogens.
			for (int k = 0; k < numCheck.length; k++) {
				for (int j = 0; j < ligandAtoms.size(); j++) {
					// does the species match the symbol in the distinct ligand list 
					// and are we still allowed to add atoms
					if (numCheck[k] < numAtomsWithSpecies[k] && ligandAtoms.get(j).split(" ")[0]
							.equals(distinctSpecies[k].getElementSymbol())) {
						lig.add(ligandAtoms.get(j));
						// "None" never equals an element symbol, so an atom is never taken twice
						// across ligands.
						ligandAtoms.set(j, "None"); // this allows me to avoid it again during while over  j 
						numCheck[k]++; 
					} 
				} 
			} 
			structures[i] = convertStructure(lig, cellVectors);
		}
		return structures;
		
	}
 
	
  
	/**
	 * This will count how many atoms with each species are in the ligand.
	 * 
	 * @param distinctSpecies - distinct speces in ligand structure
	 * @param ligand - inputed ligand structre
	 * @return array with number of atoms of each species in ligand
	 */
	public static int[] getNumsOfAtomsWithSpecies(Species[] distinctSpecies, Structure ligand) {
		// The counts are parallel to distinctSpecies: numAtoms[i] belongs to distinctSpecies[i].
		int[] numAtoms = new int[distinctSpecies.length];
		for (int i = 0; i < numAtoms.length; i++) {
			int num = 0;
			for (int j = 0; j < ligand.numDefiningSites(); j++) {
				if (distinctSpecies[i].equals(ligand.getSiteSpecies(j))) {
					num++;
				}
			}
			numAtoms[i] = num;
		}
		return numAtoms;
	}


	
	/** 
	 * This converts a string list of coordinaes into a structure with given cell vectors.
	 * 
	 * @param structureList - array list containing the atoms in String form 
	 * @param cellVectors - cell veectors for structure
	 * @return converted strucuture from list of atoms
	 */
	public static Structure convertStructure(ArrayList<String> structureList, Vector[] cellVectors) {
		StructureBuilder builder = new StructureBuilder();
		Coordinates[] coords = new Coordinates[structureList.size()];
		Species[] species = new Species[structureList.size()];
		for (int i = 0; i < structureList.size(); i++) {
			// Each entry must be "symbol x y z" with single spaces. The coordinates are read as
			// Cartesian.
			String[] atom = structureList.get(i).split(" ");
			double xyz[] = { Double.parseDouble(atom[1]), Double.parseDouble(atom[2]), Double.parseDouble(atom[3]) };
			Coordinates coord = new Coordinates(xyz, CartesianBasis.getInstance());
			coords[i] = coord;
			species[i] = Species.get(atom[0]);
		}
		builder.setCellVectors(cellVectors);
		builder.addSites(coords, species);
		return new Structure(builder);
	}
	
}
