import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class GenerateRandom {
	
	static String[] element = {"Al"};
	static int[] nums = {200};
	static double m_minDistance = 10d;
	
	public static void main(String[] args) {
		int size = MSMath.arraySum(nums);
		ArrayList<String> cluster = new ArrayList<String>();
		
		// Side length grows with the cube root of the atom count, so density stays roughly
		// constant; 200 atoms give a scale of about 5.85.
		double scale = Math.cbrt((size));
		for(int i = 0; i < element.length; i++) {
			for(int j = 0; j < nums[i]; j++) {
				// Twice the atomic radius is one atomic diameter, so each coordinate falls in [0,
				// diameter × scale).
				double rij = 2*Element.getElement(element[i]).getAtomicRadius();
				double x = new Random().nextDouble()*rij*scale;
				double y = new Random().nextDouble()*rij*scale;
				double z = new Random().nextDouble()*rij*scale;
				String atom = element[i] + " " + Double.toString(x) + " " 
						+ Double.toString(y) + " " + Double.toString(z);
				System.out.println((j+1) + " = " + atom);
				cluster.add(atom);
			}
		}
		// Order matters: overlaps are resolved on the raw positions, the cluster is moved to its
		// center of mass, and only then is the box sized from the final extent.
		cluster = fixOverlap(cluster);
		cluster = CoM(element, cluster);
		double boxSize = getBoxSize(cluster);
		cluster = BoxSize.center(cluster, boxSize);
		printStructure(cluster, boxSize, "test.vasp");
	}
	
	private static void printStructure(ArrayList<String> c, double cellSize, String abs) {
		// initialize coordinates and species
		Coordinates[] coords = new Coordinates[c.size()];
		Species[] species = new Species[c.size()];
		for(int i = 0; i < c.size(); i++) {
			// Every atom is held as "symbol x y z" with single spaces, and all methods here split
			// on that format.
			String[] split = c.get(i).split(" ");
			double[] ar = {Double.parseDouble(split[1]),
					Double.parseDouble(split[2]),
					Double.parseDouble(split[3])};
			coords[i] = new Coordinates(ar, CartesianBasis.getInstance());
			species[i] = Species.get(split[0]);
		}
		
		// setup cell vectors
		double[][] size = {
				{cellSize, 0, 0}, 
				{0, cellSize, 0}, 
				{0, 0, cellSize}};
		Vector[] cellVectors = {new Vector(size[0]), new Vector(size[1]), 
				new Vector(size[2])};
		
		// build structure
		StructureBuilder sb = new StructureBuilder();
		sb.addSites(coords, species);
		sb.setCellVectors(cellVectors);
		POSCAR out = new POSCAR(sb);
		String f = "C:/Users/Jane Doe/Documents/Research/Input/GA structures"
				+ "/generate_random/" + abs;
		out.writeFile(f);
	}
	
	private static double getBoxSize(ArrayList<String> cluster) {
		// Fit box size to atoms
		ArrayList<Float> values = new ArrayList<Float>();
		for(int i = 0; i < cluster.size(); i++) {
			String[] atom = cluster.get(i).split(" ");
			// Coordinates are narrowed to float here, so the box size carries float precision.
			float x = Float.parseFloat(atom[1]);
			float y = Float.parseFloat(atom[2]);
			float z = Float.parseFloat(atom[3]);
			values.add(x);
			values.add(y);
			values.add(z);
		}
		double min = Collections.min(values);
		double max = Collections.max(values);
		System.out.println("Min = " + BoxSize.getAtomNumber(min, cluster) +
				"\nMax = " + BoxSize.getAtomNumber(max, cluster));
		// Min and max are taken over x, y and z together, so one cubic edge covers the widest
		// extent plus m_minDistance of padding; values from -5 to 6 give 11 + 10 = 21.
		double cellSize = max-min+m_minDistance;
		System.out.println("Cell size = " + cellSize);
		return cellSize;
	}
	
	private static void printStructure(ArrayList<String> cluster) {
		
	}
	
	/**
	 * Translate a cluster so that its center of mass lies at the origin
	 * @param element	elements in the cluster
	 * @param clus		cluster coordinates
	 * @return			cluster coordinates translated by the center of mass
	 */
	private static ArrayList<String> CoM(String[] element, ArrayList<String> clus) {
		// A new list is built, so the caller's list is left as it was.
		ArrayList<String> coords = new ArrayList<String>(clus);
		ArrayList<String> CoMcoords = new ArrayList<String>();
		
		// take the center of mass of the group
		double cx = 0, cy = 0, cz = 0;
		double totMass = 0;
		// Only atoms whose symbol is in element contribute mass; if none match, totMass stays 0
		// and every coordinate becomes NaN.
		for(int i = 0; i < element.length; i++) {	// for every element type
			for(int atom = 0; atom < coords.size(); atom++) {	// for every atom of that type
				String ele = coords.get(atom).split(" ")[0];
				if(ele.equals(element[i])) {	// check that they are the same
					totMass += Element.getElement(ele).getAtomicWeight();
					cx += Double.parseDouble(coords.get(atom).split(" ")[1])
							*Element.getElement(ele).getAtomicWeight();
					cy += Double.parseDouble(coords.get(atom).split(" ")[2])
							*Element.getElement(ele).getAtomicWeight();
					cz += Double.parseDouble(coords.get(atom).split(" ")[3])
							*Element.getElement(ele).getAtomicWeight();
				}
			}
		}
		cx = cx*(1d/totMass);
		cy = cy*(1d/totMass);
		cz = cz*(1d/totMass);
		
		// create all atom coordinates translated by COM
		for(int i = 0; i < coords.size(); i++) {
			double x = Double.parseDouble(coords.get(i).split(" ")[1]) - cx;
			double y = Double.parseDouble(coords.get(i).split(" ")[2]) - cy;
			double z = Double.parseDouble(coords.get(i).split(" ")[3]) - cz;
			String atom = coords.get(i).split(" ")[0] + " " + Double.toString(x) + " " 
					+ Double.toString(y) + " " + Double.toString(z);
			CoMcoords.add(atom);
		}
		
		// return results
		return CoMcoords;
		
	}
	
	/**
	 * Checks for overlapping atoms in a cluster. If two atoms are too close, the
	 * atom is moved in the positive x,y,z direction by the missing distance
	 * @param cluster cluster to check
	 * @return cluster if no problematic atoms are found
	 */
	private static ArrayList<String> fixOverlap(ArrayList<String> cluster) {
		boolean overlap = true;
		while(overlap) {	// fix sites too close to each other
			overlap = false;
			// A fixed 0.9 threshold, the same for every element.
			double minDistance = 0.9;
			for(int j = 0; j < cluster.size(); j++) {
				System.out.println(j);
				for(int k = 0; k < cluster.size(); k++) {
					String[] atom1 = cluster.get(j).split(" ");
					String[] atom2 = cluster.get(k).split(" ");
					double x = Double.parseDouble(atom1[1]) - Double.parseDouble(atom2[1]);
					double y = Double.parseDouble(atom1[2]) - Double.parseDouble(atom2[2]);
					double z = Double.parseDouble(atom1[3]) - Double.parseDouble(atom2[3]);
					double r = Math.sqrt(x*x + y*y + z*z);
					
					// j != k skips comparing an atom with itself. The tolerance stops a pair that
					// sits just at the threshold from triggering again.
					if(r < minDistance && Math.abs(minDistance-r) > .0000001 && j != k) {
						// Atom j is moved by diff along each axis, which is diff·√3 along the
						// (1,1,1) diagonal; r = 0.5 gives diff 0.4 on each of x, y and z.
						double diff = minDistance - r;
						double xD = Double.parseDouble(atom1[1])+ diff;
						double yD = Double.parseDouble(atom1[2])+ diff;
						double zD = Double.parseDouble(atom1[3])+ diff;
						String atom = atom1[0] + " " + Double.toString(xD) 
							+ " " + Double.toString(yD) + " " + Double.toString(zD);
						cluster.set(j, atom);
						// Only one atom is moved per pass before the scan restarts, and the loop
						// ends only after a full pass finds no close pair.
						overlap = true;
						break;
					}
				}
				if(overlap) break;
			}
		}
		return cluster;
	}
}
