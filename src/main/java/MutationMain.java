/*
 * Reads a cluster from a fixed CONTCAR, holds each site as a string row {symbol, x, y, z} and
 * perturbs a random subset of about a fifth of the sites. mutate picks distinct indices and
 * relabels those sites Rh, then writes a parent POSCAR. It then shifts each chosen site by a
 * uniform offset of up to 0.8 on each axis and writes a child POSCAR. Both files go to a fixed
 * directory through toStructure, which wraps the rows in a cube. convert and getTime are separate
 * string helpers.
 */
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.arrays.ArrayUtils;

public class MutationMain {

	public static void main(String[] args) throws IOException {
		
		String clusterDirectory = "/Users/someuser/Documents/Research/Lab presentations/8_10_17/initial_candidates/Pb/1/";
		POSCAR p = new POSCAR(clusterDirectory + "CONTCAR");
		Structure structure = new Structure(p);
		Object[] clusList = new Object[structure.numDefiningSites()];
		
		for (int i = 0 ; i < structure.numDefiningSites() ; i++){
			Species species = structure.getSiteSpecies(i);
			double[] cartArray = structure.getSiteCoords(i).getCartesianArray();
			String elementSymbol = species.getElementSymbol();
			double x = cartArray[0];
			double y = cartArray[1];
			double z = cartArray[2];
			String inputLine = elementSymbol + " " + x + " " + y + " " + z;
			// Joining and then splitting on spaces yields a String[] row whose coordinate fields
			// mutate and toStructure parse back with Double.parseDouble.
			String[] inputSplit = inputLine.split(" ");
			clusList[i] = inputSplit;
		}
		
		clusList = mutate(clusList);
	}
	
	/**
	 * Builds the same "symbol x y z" text for each site as main does, but returns whole lines
	 * instead of split rows.
	 */
	public static ArrayList<String> convert(Structure structure){
		ArrayList<String> l = new ArrayList<>();
		for (int i = 0 ; i < structure.numDefiningSites() ; i++){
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
	
	/**
	 * Returns numMove distinct indices below total by redrawing whenever a repeat comes up;
	 * numMove must not exceed total for the loop to finish.
	 */
	private static int[] sample(int total, int numMove){
		int[] indices = new int[numMove];
		// Mark unfilled slots so that index 0 can be drawn.
		Arrays.fill(indices, -1);
		Random rand = new Random();
		
		for (int i = 0 ; i < numMove ; i++){
			int randomIndex = rand.nextInt(total);
			if (!ArrayUtils.arrayContains(indices, randomIndex)){
				indices[i] = randomIndex;
			}
			else {
				i--;
			}
		}
		
		return indices;
	}

	public static Object[] mutate(Object[] clusList){
		// Choose number of atoms to move.
		int numMove = (int) (new BigDecimal(0.2 * clusList.length).setScale(2, RoundingMode.HALF_UP).doubleValue());
		int[] randomSamples = sample(clusList.length, numMove);
		
		// Mark the randomly sampled atoms.
		for (int i = 0 ; i < randomSamples.length ; i++){
			Object[] atom = (Object[]) clusList[randomSamples[i]];
			// Relabelled before the parent is written, so the parent file shows which sites will
			// move.
			atom[0] = "Rh";
			clusList[randomSamples[i]] = atom;
		}
		print(clusList, "mutate_parent");
		double dist = 0.8;
		// Move atoms.
		for (int i = 0 ; i < randomSamples.length ; i++){
			Object[] atom = (Object[]) clusList[randomSamples[i]];
			double x = Double.parseDouble((String) atom[1]);
			double y = Double.parseDouble((String) atom[2]);
			double z = Double.parseDouble((String) atom[3]);
			// Each axis gets its own offset in [-0.8, 0.8).
			x = x + nextDouble(-dist, dist);
			y = y + nextDouble(-dist, dist);
			z = z + nextDouble(-dist, dist);
			atom[1] = Double.toString(x);
			atom[2] = Double.toString(y);
			atom[3] = Double.toString(z);
			atom[0] = "Rh";
			clusList[randomSamples[i]] = atom;
		}
		print(clusList, "mutate_child");
		
		return clusList;
		
	}
	
	/**
	 * Writes the rows as subString.vasp in a fixed directory; the rows must be String[] for the
	 * cast in toStructure.
	 */
	private static void print(Object[] clusList, String subString) {
		Structure structure = toStructure(clusList);
		POSCAR p = new POSCAR(structure);
		String dir = "C:/Users/someuser/Documents/Research/Lab presentations/7.30.2018/";
		p.writeFile(dir + subString + ".vasp");
	}
	
	private static Structure toStructure(Object[] l){
		Coordinates[] coords = new Coordinates[l.length];
		Species[] species = new Species[coords.length];
		ArrayList<Double> vals = new ArrayList<>();
		for (int i = 0 ; i < l.length ; i++){
			String[] split = (String[]) l[i];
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
		
		// The edge is the largest single coordinate over all axes plus 10, not an extent, so
		// coordinates up to 12.3 give 22.3; an empty list makes Collections.max throw.
		double box = Collections.max(vals) + 10;
		
		double[] a = new double[]{box, 0, 0};
		double[] b = new double[]{0, box, 0};
		double[] c = new double[]{0, 0, box};
		
		Vector[] cellVectors = new Vector[]{new Vector(a), new Vector(b), new Vector(c)};
		
		StructureBuilder builder = new StructureBuilder();
		builder.addSites(coords, species);
		builder.setCellVectors(cellVectors);
		
		return new Structure(builder);
		
		
	}
	
	private static double nextDouble(double origin, double bound){
		
		double r = new Random().nextDouble();
		 
	     // Maps [0,1) onto [origin, bound): for -0.8 and 0.8, r = 0.25 gives 0.25 × 1.6 - 0.8 =
	     // -0.4.
	     r = r * (bound - origin) + origin;
		
		if (r >= bound){
			// correct for rounding
			r = Math.nextDown(bound);
		}
		
		return r;
	}
	
	/**
	 * Reads the 8 characters that start two places after the first colon, so "Time: 12.34567"
	 * gives 12.34567; a short line or unparsable text returns 0.
	 */
	private static double getTime(String line){
		double time = 0;
		try{
			int colonIndex = line.indexOf(":");
			int startNumberIndex = colonIndex + 2;
			String string = (String) line.subSequence(startNumberIndex, startNumberIndex + 8);
			time = Double.parseDouble(string);
		}
		catch(Exception e){
			time = 0;
		}
		
		return time;
	}

}
