/*
 * Reads a pool file of concatenated structures, builds a Structure for each, and turns pairwise
 * similarity scores into a weight per structure. getStructures parses the file into Structures.
 * getSimilarityScore compares two structures by their sorted same-species distance lists.
 * getMedianSimilarityScore reduces one structure's scores against the rest of the pool to a
 * median, which getSelectabilityMultiplier maps through a logistic of (median/alpha)^2. main
 * prints the weights of the first ten structures and their sum, so the pool must hold at least ten
 * structures.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class Weights {

	public static void main (String[] args) throws IOException{
		String dir = "C:/Users/Sample User/Documents/Research/Input/GA structures/B/pool.dat";
		ArrayList<Structure> poolIndividuals = getStructures(dir);
		double sum = 0.0;
		
		for (int i = 0; i < 10; i++){
			double w = getWeight(poolIndividuals.get(i), poolIndividuals);
			sum += w;
			
			System.out.println("weight = " + (i+1) + " = " + w);
		}
		System.out.println(sum);			
	}
		
	public static double getWeight(Structure individual, ArrayList<Structure> poolIndividuals){
		double averageSimilarityScore = getMedianSimilarityScore(individual, poolIndividuals);
		// The returned weight lies in [0.5, 1): a median of 0 gives exactly 0.5, and larger
		// medians push it toward 1.
		double s = getSelectabilityMultiplier(individual, averageSimilarityScore, poolIndividuals);
		return s;
	}
	
	private static double getSelectabilityMultiplier(Structure i, double ss, ArrayList<Structure> population){
		double alpha = getAlpha(population);
		alpha= 1.230; //fixed alpha overrides the computed one
		System.out.println("Alpha = " + alpha);
		System.out.println("Average ss = " + ss);
		// Example with ss equal to alpha: (1)^2 = 1, so 1/(1+e^-1) ≈ 0.731. ss is cast to float
		// first, so it loses some precision before the division.
		double numerator = 1/(1+Math.exp(- Math.pow(((float) ss/alpha),2)));
		return numerator;
	}
	
	public static double getPartition(ArrayList<Structure> poolIndividuals, double alpha){
		double sum = 0.0;
		for (int i = 0; i < poolIndividuals.size(); i++){
			double ss = getMedianSimilarityScore(poolIndividuals.get(i), poolIndividuals);
			double sq = Math.pow((ss/alpha), 2);
			double d = Math.exp(-sq);
			sum += d;
		}
		// The leading 1 is added on top of the per-structure terms exp(-(ss/alpha)^2), each of
		// which lies in (0, 1].
		return 1+sum;
	}
	
	public static double getAlpha(ArrayList<Structure> poolIndividuals){
		if (poolIndividuals.isEmpty()){
			return Double.NEGATIVE_INFINITY;
		}
		double sum = 0.0;
		for (int i = 0; i<poolIndividuals.size();i++){
			for (int j = 0; j<i;j++){
				sum += getSimilarityScore(poolIndividuals.get(i), poolIndividuals.get(j));
			}
		}
		// The denominator is the number of unordered pairs plus one. For example, 4 structures
		// give 6 pairs, so the sum is divided by 7.
		int total = (((poolIndividuals.size()-1)*poolIndividuals.size())/2) + 1;
		return sum/total;
	}
	
	public static double getMedianSimilarityScore(Structure individual, ArrayList<Structure> poolIndividuals){
		ArrayList<Double> vals = new ArrayList<Double>();
		for (int i = 0; i < poolIndividuals.size(); i++){
			// This compares references, not contents, so only the individual itself is skipped and
			// an equal copy in the pool is still scored. At least one other structure is needed,
			// or vals is empty.
			if (individual != poolIndividuals.get(i)){
				double ss = getSimilarityScore(individual, poolIndividuals.get(i));
				vals.add(ss);
			}
		}
		Collections.sort(vals);
		int mid = vals.size()/2;
		if (vals.size() % 2 == 1){
			return vals.get(mid);
		}
		else{
			// For an even count the two middle values are averaged. For example, sorted {1, 2, 4,
			// 7} gives (2 + 4)/2 = 3.
			return (vals.get(mid-1) + vals.get(mid))/2;
		}		
	}
	
	public static double getScore(Structure first, Structure second){
		Structure a = first;
		Structure b = second;
		return looksLike(a,b);
	}
	
	
	private static double looksLike(Structure a, Structure b){
		Species[] distinctSpecies = a.getDistinctSpecies();
		double[][] aList = getSortedDistList(a);
		double[][] bList = getSortedDistList(b);
		double maxDifference = 0.0;
		double totalCumulativeDifference = 0.0;
		
		for (int n = 0; n < distinctSpecies.length; n++){//Finds the difference of the skeleton for each species
			// This assumes both structures list their distinct species in the same order with
			// equal site counts per species, because the arrays are indexed by position.
			assert aList[n].length == bList[n].length;
			double distSize = sum(aList[n]);
			double[] d = getAbsDiff(aList[n], bList[n]);
			double cum_diff = sum(d);			
			if (max(d) > maxDifference){
				maxDifference = max(d);
			}
		
			//The following code finds the number of distinct species that are of the type distinctSpecies[n]
			int nType = 0;
			for (int i = 0; i < distinctSpecies.length; i++){
				if (distinctSpecies[i].getSymbol().equals(distinctSpecies[n].getSymbol()) == true){
					nType++;
				}
			}
			
			// A species with one site has only a zero distance, so distSize is 0 and this term
			// is skipped.
			if (distSize != 0){
				// Each species contributes its summed absolute difference relative to its own
				// total distance, weighted by nType over the species count. For example, cum_diff
				// 2, distSize 10, nType 1 and 2 species give 0.1.
				totalCumulativeDifference += ((cum_diff/distSize)* nType)/distinctSpecies.length;
			}
		}
		// The largest single distance difference across all species is added on top of the
		// weighted relative sum.
		return totalCumulativeDifference + maxDifference;
	}
	
	private static double max(double[] l){
		// An empty array returns negative infinity, so it never raises maxDifference.
		double m = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < l.length; i++){
			if (l[i] > m){
				m = l[i];
			}
		}
		return m;
	}
	
	private static double sum(double[] list){
		double sum = 0.0;
		for (int i = 0; i < list.length; i++){
			sum += list[i];
		}
		return sum;
	}
	
	private static double[] getAbsDiff(double[] a, double[] b){
		double[] d = new double[a.length];
		for (int i = 0; i < a.length; i++){
			d[i] = Math.abs(a[i] - b[i]);
		}
		return d;
	}
	
	//For each distinct species, the sorted distances between all pairs of its sites
	private static double[][] getSortedDistList(Structure structure){
		Species[] species = structure.getDistinctSpecies();
		double[][] pair_cor = new double[species.length][];
		for (int n = 0; n < species.length; n++){
			ArrayList<Double> dist = new ArrayList<Double>();
			ArrayList<Structure.Site> num = new ArrayList<Structure.Site>();

			for (int i = 0; i < structure.numDefiningSites(); i++){
				if (structure.getSiteSpecies(i).getSymbol().equals(species[n].getSymbol())){
					num.add(structure.getDefiningSite(i));
				}
			}
			for (int i = 0; i<num.size();i++){
				// j runs up to i inclusive, so each site's zero distance to itself is included. n
				// sites yield n(n+1)/2 values; for example, 3 sites give 6 values, 3 of them zero.
				for (int j = 0; j<i+1;j++){
					dist.add(num.get(i).getCoords().distanceFrom(num.get(j).getCoords()));
				}
			}
			//sort the distances
			Collections.sort(dist);
			double[] sortedDistances = new double[dist.size()];
			for(int i = 0; i < dist.size(); i++){
				sortedDistances[i] = dist.get(i);
			}
			pair_cor[n] = sortedDistances;
		}
		return pair_cor;		
	}
	
	public static double getSimilarityScore(Structure a, Structure b){
		if (a == b){
			return 0.0;
		}
		double ss = getScore(a,b);
		// Only distinct references are scored. The raw score goes to MSMath.roundWithPrecision
		// with a precision of 1.0e-4.
		return MSMath.roundWithPrecision(ss, (1.0e-4));
	}
	
	//this reads in the files from the input and creates
	//the structure objects so I can get the similarity scores from the previous stuff
	public static ArrayList<Structure> getStructures(String poolDir) throws IOException{
		ArrayList<String> poolList = readPool(poolDir);
		int numStructures = getNumStructures(poolList);
		int numAtoms = getNumAtoms(poolList);
		// Each structure block spans an atom-count line, a header line, and numAtoms atom lines.
		int stride = numAtoms+2;
		ArrayList<Structure> structures = new ArrayList<Structure>();
		// The structure count is the number of lines containing "Energy", so the file must hold
		// one such line per block.
		for (int i = 0; i < numStructures; i++){
			structures.add(getStructure(poolList, stride, i));
		}
		return structures;
	}
	
	public static int getNumAtoms(ArrayList<String> poolList){
		return Integer.parseInt(poolList.get(0));
	}
	
	public static Structure getStructure(ArrayList<String> poolList, int stride, int structureNum){
		ArrayList<String> structureList = readStructure(poolList, stride, structureNum);
		Coordinates[] coords = new Coordinates[structureList.size()];
		Species[] species = new Species[structureList.size()]; 
		Vector[] cellVectors = new Vector[3];
		
		ArrayList<Double> d = new ArrayList<Double>();
		for (int i = 0; i  < structureList.size(); i++){
			// Atom lines must read "Symbol x y z" separated by single spaces. Repeated spaces
			// yield empty tokens, and parseDouble fails on them.
			String[] split = structureList.get(i).split(" ");
			double[] xyz = {Double.parseDouble(split[1]), Double.parseDouble(split[2]), Double.parseDouble(split[3])};
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
			species[i] = Species.get(split[0]);
			for (int j = 0; j < xyz.length; j++){
				d.add(xyz[j]);
			}
		}
		// The cubic cell edge is the largest coordinate on any axis plus 10. For example, a
		// maximum of 4.2 gives a cell edge of 14.2.
		double boxLength = Collections.max(d)+10.0;
		
		double[][] l = {{boxLength,0.0,0.0},
						{0.0,boxLength,0.0},
						{0.0,0.0,boxLength}};
		
		for (int i = 0; i < cellVectors.length; i++){
			cellVectors[i] = new Vector(l[i]);
		}
		
		StructureBuilder builder = new StructureBuilder();
		builder.addSites(coords, species);
		builder.setCellVectors(cellVectors);
		
		return new Structure(builder);
	}
	
	public static ArrayList<String> readStructure(ArrayList<String> poolList, int stride, int structureNum){
		ArrayList<String> structureList = new ArrayList<String>();
		for (int i = (structureNum*stride) + 2; i < (stride*structureNum) + stride; i++){
			structureList.add(poolList.get(i));
		}
		return structureList;
	}
	
	public static int getNumStructures(ArrayList<String> poolList){
		int numStructures = 0;
		for (int i = 0; i < poolList.size(); i++){
			if (poolList.get(i).contains("Energy")){
				numStructures++;
			}
		}
		return numStructures;
	}
	
	public static ArrayList<String> readPool(String poolDir) throws IOException {
		ArrayList<String> poolList = new ArrayList<String>();
		File f = new File(poolDir);
		FileInputStream fis = new FileInputStream(f);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		{
			String line;
			// Every line is kept as-is, blank lines included, because the block arithmetic in
			// readStructure counts raw line positions.
			while ((line = br.readLine()) != null){
				poolList.add(line);
			}
		}		
	br.close();
	return poolList;
	}
}
