import java.util.ArrayList;

import quadenor.Element;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

/**
 * Mirror Mutation.
 */
public class MirrorMutation {

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	
	/**
	 * This is the mean of the atomic radii. An empty list gives 0/0, which is NaN.
	 */
	public static double averageRadius(ArrayList<String[]> clus) {
		double sum = 0;
		for(int i = 0; i < clus.size(); i++) {
			sum += Element.getElement(clus.get(i)[0]).getAtomicRadius();
		}
		return sum/(double)clus.size();
	}
	
	/**
	 * Check if distance between any two atoms in a cluster is less than
	 * a minimum distance
	 * @param clus				cluster to check
	 * @param min				minimum distance allowed in cluster
	 * @return					true - if structure is inadequate, false - if structure is good
	 */
	public static boolean tooClose(ArrayList<String[]> clus, double min) {
		for(int i = 0; i < clus.size(); i++) {
			double[] xyz1 = {
					Double.parseDouble(clus.get(i)[1]), 
					Double.parseDouble(clus.get(i)[2]), 
					Double.parseDouble(clus.get(i)[3])
			};
			Coordinates coord1 = new Coordinates(xyz1, CartesianBasis.getInstance());
			// Starting at i+1 checks each pair once. The method returns at the first pair closer
			// than min.
			for(int j = i+1; j < clus.size(); j++) {
				double[] xyz2 = {
						Double.parseDouble(clus.get(j)[1]), 
						Double.parseDouble(clus.get(j)[2]), 
						Double.parseDouble(clus.get(j)[3])
				};
				Coordinates coord2 = new Coordinates(xyz2, CartesianBasis.getInstance());
				if(coord1.distanceFrom(coord2) < min) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks for overlapping atoms in a cluster. If two atoms are too close, the
	 * atom is moved in the positive x,y,z direction by the missing distance
	 * @param cluster cluster to check
	 * @return cluster if no problematic atoms are found
	 */
	public static ArrayList<String[]> fixOverlap(ArrayList<String[]> cluster) {
		boolean overlap = true;
		while(overlap) {	// fix sites too close to each other
			overlap = false;
			// The threshold comes from the first atom's element and is applied to every pair; a
			// radius of 1.25 gives 2.0. An empty cluster fails at get(0).
			double minDistance = Element.getElement(cluster.get(0)[0]).getAtomicRadius();
			minDistance *= 1.6;
			for(int j = 0; j < cluster.size(); j++) {
				for(int k = 0; k < cluster.size(); k++) {
					double x = Double.parseDouble(cluster.get(j)[1]) 
							- Double.parseDouble(cluster.get(k)[1]);
					double y = Double.parseDouble(cluster.get(j)[2]) 
							- Double.parseDouble(cluster.get(k)[2]);
					double z = Double.parseDouble(cluster.get(j)[3]) 
							- Double.parseDouble(cluster.get(k)[3]);
					double r = Math.sqrt(x*x + y*y + z*z);
					
					// j != k skips self-pairs, and the tolerance keeps a pair that sits just at
					// the threshold from looping.
					if(r < minDistance && Math.abs(minDistance-r) > .0000001 && j != k) {
						double diff = minDistance - r;
						double xD = Double.parseDouble(cluster.get(j)[1])+ diff;
						double yD = Double.parseDouble(cluster.get(j)[2])+ diff;
						double zD = Double.parseDouble(cluster.get(j)[3])+ diff;
						String[] atom = {cluster.get(j)[0], Double.toString(xD), 
								Double.toString(yD), Double.toString(zD)};
						// The list is modified in place, so the caller's list and the returned
						// list are the same object.
						cluster.set(j, atom);
						overlap = true;
						break;
					}
				}
				if(overlap) break;
			}
		}
		return cluster;
	}
	
	/**
	 * Mass-weighted mean of atoms whose symbol is listed in element. Two equal masses at x = 0 and
	 * x = 2 give cx = 1. If none match, the result is NaN.
	 */
	public static Coordinates findCoM(ArrayList<String> clus, String[] element) {
		// take the center of mass of the group
		double cx = 0, cy = 0, cz = 0;
		double totMass = 0;
		for(int i = 0; i < element.length; i++) {	// for every element type
			for(int atom = 0; atom < clus.size(); atom++) {	// for every atom of that type
				String[] split = clus.get(atom).split(" ");
				if(split[0].equals(element[i])) {	// check that they are the same
					totMass += Element.getElement(element[i]).getAtomicWeight();
					cx += Double.parseDouble(split[1])
							*Element.getElement(element[i]).getAtomicWeight();
					cy += Double.parseDouble(split[2])
							*Element.getElement(element[i]).getAtomicWeight();
					cz += Double.parseDouble(split[3])
							*Element.getElement(element[i]).getAtomicWeight();
				}
			}
		}
		cx = cx*(1d/totMass);
		cy = cy*(1d/totMass);
		cz = cz*(1d/totMass);
		double[] c = {cx, cy, cz};
		Coordinates center = new Coordinates(c, CartesianBasis.getInstance());
		return center;
	}
	
	
}
