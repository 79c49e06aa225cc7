/*
 * Compares structures through neighbour lists and radial distribution functions. getScore feeds
 * two getList results through MSMath.arrayDiff into magnitude. get_nndist reads an RDF of 400
 * bins, which reaches half the cell diagonal and is built from a distance matrix like the one
 * getDistanceMatrix returns. It then takes the RDF's central-difference gradient and returns the
 * distance where that gradient first turns positive.
 */
import java.util.ArrayList;
import java.util.Arrays;

import quadenor.location.Vector;
import quadenor.structure.Structure;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

/**
 * 
 * Compares crystal structures based on their RDFs and edge truncated RDFs.
 *
 */

public class SurfaceComparator {

	private static double m_cutoff = 10;
	
	public static void main(String[] ss) {
		throw new Error("Unresolved compilation problems: \n\tUnhandled exception type FileNotFoundException\n\tUnhandled exception type FileNotFoundException\n");
	}
	
	/**
	 * 
	 * Compute the score for two crystal structures as the magnitude of the
	 * difference between their neighbor lists.
	 * 
	 */
	public static double getScore(Structure a, Structure b) {
		int[] nn_list_a = getList(a);
		int[] nn_list_b = getList(b);
			
		double diff = magnitude(MSMath.arrayDiff(nn_list_b, nn_list_a));
		
		return diff;
		
	}
	
	/**
	 * Sums the squares from the last index to the first; an empty array gives 0.
	 */
	public static double magnitude(int[] vector) {
		int coordNum, numCoords;
		double magSquared, coord;

		numCoords = vector.length;
		magSquared = 0;
		for (coordNum = numCoords - 1; coordNum >= 0; coordNum--) {
			coord = vector[coordNum];
			magSquared += coord * coord;
		}

		return Math.sqrt(magSquared);
	}
	
	public static int[] getList(Structure structure) {
		throw new Error("Unresolved compilation problems: \n\trow cannot be resolved to a variable\n\trow cannot be resolved to a variable\n");
	}
	
	/**
	 * Copies the rows of m in row-major order. size must cover the total element count or an
	 * ArrayIndexOutOfBoundsException is thrown, and any extra slots stay 0; {{1,2},{3}} with size
	 * 4 gives {1,2,3,0}.
	 */
	public static int[] reshape(int m[][], int size) {
		int s[] = new int [size];
		int index = 0;
		for (int i = 0; i< m.length; i++) {
			for (int j = 0; j < m[i].length; j++) {
				s[index] = m[i][j];
				index ++;
			}
		}
		return s;
	}
	
	public static double get_nndist(Structure s, double[][] dm) {
		int i;
		// Element 0 is the 401-entry RDF and element 1 the 400 bin centres for bins 1 to 400, so
		// dists[k] is the centre of RDF bin k+1.
		ArrayList<double[]> arrays = getRDF(s,dm);
		double[] rdf=arrays.get(0);
		double[] dists =arrays.get(1);
		double[] gradient = gradient(rdf);
		
		System.out.println("RDF = " + Arrays.toString(rdf));
		System.out.println("Dists = " + Arrays.toString(dists));
		System.out.println("Gradient = " + Arrays.toString(gradient));
		
		// gradient[0] is always 0, so the scan starts past index 0 and stops where the RDF first
		// rises, one bin before the first filled bin; if it never rises, the last bin is taken.
		for ( i=0; i < gradient.length && gradient[i]<=0; i++) {}
		// i can reach gradient.length, which is 400, one past the last index of dists, so it is
		// capped at 399.
		int maxIndex = Math.min(i, dists.length - 1);
		System.out.println("Average = "+ dists[maxIndex]);
		return dists[maxIndex];
	}
	
	/**
	 * Counts each pair i<j once into bin ceil(rij/dr), so only zero distances land in bin 0, and
	 * pairs past about rmax fail the <=400 test and are dropped.
	 */
	private static ArrayList<double[]> getRDF(Structure s, double[][] distanceMatrix) {
		double[] rdf = new double[401];
		Arrays.fill(rdf, 0.0);
		double rmax = get_rmax(s);
		// dr is rounded to float precision; with rmax 4 it is 0.01.
		float dr = (float) (rmax/(400.0));
		
		for (int i = 0; i < s.numDefiningSites(); i++) 
			for (int j = i+1; j < s.numDefiningSites(); j++) {
				double rij = distanceMatrix[i][j];
				int index = (int) Math.ceil((rij/dr));
				if (index <= 400.0) { rdf[index]+=1; }
		}
		
		// Taking the cube of the first cell vector's length gives the cell volume only for a cubic
		// cell.
		double volume = Math.pow(s.getCellVectors()[0].length(), 3);
		double phi = (s.numDefiningSites()/volume);
		double norm = 2*Math.PI*dr*phi;
		ArrayList<Double> distances = new ArrayList<Double>();
		
		for (int i = 1; i < 401; i++) {
			double rrr = (i-0.5)*dr;
			distances.add(rrr);
			// For bins 1 to 400, r is the bin centre (i−0.5)·dr, and r²+dr²/12 is the mean of r²
			// across a bin of width dr. Bin 0 is left unnormalised.
			double den = norm*(rrr*rrr +dr*dr/12);
			rdf[i] /= (den);
		}
		double[] distArray = new double[distances.size()];
		for ( int i = 0; i < distances.size(); i++) {
			distArray[i] = distances.get(i);
		}
			
		
		ArrayList<double[]> objects = new ArrayList<double[]>();
		objects.add(rdf);
		objects.add(distArray);
		return objects;
		
	}
	
	
	/**
	 * Uses central differences; the result is one entry shorter than the input. Its index 0 stays
	 * 0, so for 401 inputs gradient[i] = (array[i+1]−array[i−1])/2 for i from 1 to 399.
	 */
	private static double[] gradient(double[] array) {
		double[] gradient = new double[array.length-1];
		
		for (int i = 1; i < array.length-1; i++) {
			gradient[i] = (array[i+1]-array[i-1])/2;
		}
		
		return gradient;
	}
	
	/**
	 * Returns half the square root of the summed squared cell-vector lengths; a cube of edge 10
	 * gives sqrt(300)/2 ≈ 8.66, half its body diagonal.
	 */
	private static double get_rmax(Structure s) {
		Vector[] cellVectors = s.getCellVectors();
		double[] mags_sq = new double[cellVectors.length];
		
		for (int i = 0; i < cellVectors.length; i++) {
			double[] cartesianDirection = cellVectors[i].getCartesianDirection();
			mags_sq[i] = MSMath.arraySum(MSMath.arrayPower(cartesianDirection, 2.0));
		}
		
		return Math.sqrt(MSMath.arraySum(mags_sq))/2;
	}
	
	/**
	 * Builds a symmetric matrix of direct coordinate differences, with no periodic images, and
	 * puts 1000 on the diagonal. getRDF reads only entries above the diagonal.
	 */
	public static double[][] getDistanceMatrix(Structure s, double cutoff) {

		double dm[][] = new double[s.numDefiningSites()][s.numDefiningSites()];
		double[] d;

		for(int i = 0; i < dm.length; i++){
			dm[i][i] = 1000;
			for(int j = i + 1; j < dm.length; j++){
				d = MSMath.arraySubtract(s.getSiteCoords(i).getArrayCopy(), 
						s.getSiteCoords(j).getArrayCopy());
				
				double rij = MSMath.magnitude(d);
				dm[i][j] = rij;
				dm[j][i] = rij;
			}
		}

		return dm;
	}

	
	/**
	 * Collects each site's element symbol, then writes entry i of the untouched copy to position
	 * map[i] of the permutation from getSortPermutation.
	 */
	public static String[] getElementNames(Structure s) {
		String[] element_c = new String[s.numDefiningSites()];
		
		for (int i = 0; i < s.numDefiningSites(); i++) 
			element_c[i] = s.getSiteSpecies(i).getElementSymbol();
		
		String[] copy = ArrayUtils.copyArray(element_c);
		
		int[] map = ArrayUtils.getSortPermutation(element_c);
		
		for (int i=0;i<map.length;i++)
			element_c[map[i]] = copy[i];
		
		return element_c;
	}
}
