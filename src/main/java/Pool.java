import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

public class Pool {

	// Contains name of file to read lowest energy from.
	static File poolFile = null;
	// List of lines from pool file.
	static List<String> poolList = new ArrayList<String>();
	static double distanceBetweenPeriodicImages = 10;

	/**
	 * Constructor.
	 */
	public Pool() {
		if (poolFile == null) {
			// Only the first constructor call sets the path, which is pool.dat in the working
			// directory.
			String poolDirectory = System.getProperty("user.dir") + "/pool.dat";
			poolFile = new File(poolDirectory);
		}
	}
	
	/**
	 * Gets number of lines in pool file.
	 * @return
	 */
	public int getNumLines() {
		// The file is read at most once, while the list is still empty. A read failure ends the
		// process.
		if (poolList.size() == 0) {
			try {
				read();
			} catch (IOException e) {
				System.out.println("Cannot read pool file");
				System.exit(1);
			}
		}
		return poolList.size();
	}

	/**
	 * Returns lowest energy cluster as a Structure.
	 */
	public Structure getLowestEnergyCluster() {
		// Loads the pool list first, because getLowestEnergyIndex does not read the file itself.
		int numAtoms = this.getNumAtoms();
		// Get index of lowest energy structure.
		int lowestEnergyIndex = getLowestEnergyIndex();
		// Create the structure for the lowest energy cluster.
		Structure returnStructure = getStructureFromPool(lowestEnergyIndex, numAtoms);
		
		return returnStructure;
	}

	/**
	 * Returns structure from pool file.
	 * @param startIndex
	 * @param numAtoms
	 * @return
	 */
	public Structure getStructureFromPool(int startIndex, int numAtoms) {
		// startIndex points at the atom-count line, and the next line holds the energy. Atoms
		// follow, one "symbol x y z" line each, separated by single spaces.
		int start = startIndex + 2; // Jump past line with number of atoms and energy in pool file.
		int stop = start + numAtoms;
		int numSites = stop - start;
		StructureBuilder sb = new StructureBuilder();
		Coordinates[] coords = new Coordinates[numSites];
		Species[] species = new Species[numSites];
		int adder = 0;
		double[][] arrays = new double[numSites][];
		for (int i = start; i < stop; i++) {
			String[] split = poolList.get(i).split(" ");
			String eleSymbol = split[0];
			double x = Double.parseDouble(split[1]);
			double y = Double.parseDouble(split[2]);
			double z = Double.parseDouble(split[3]);
			double[] cartArray = new double[] { x, y, z };
			Coordinates c = new Coordinates(cartArray, CartesianBasis.getInstance());
			Species s = Species.get(eleSymbol);
			arrays[adder] = cartArray;
			coords[adder] = c;
			species[adder++] = s;
		}
		Vector[] cellVectors = getCellVectors(arrays);
		// Create structure.
		sb.addSites(coords, species);
		sb.setCellVectors(cellVectors);
		return new Structure(sb);
	}

	/**
	 * Gets box size of input cluster.
	 * @param arrays
	 * @return
	 */
	private static double getBoxSize(double[][] arrays) {
		// Box size from the largest extent of the cluster along x, y or z.
		arrays = MSMath.transpose(arrays);
		double maxExtent = 0;
		for (int i = 0; i < 3; i++) {
			double extent = ArrayUtils.maxElement(arrays[i]) - ArrayUtils.minElement(arrays[i]);
			if (extent > maxExtent) {
				maxExtent = extent;
			}
		}
		return maxExtent + distanceBetweenPeriodicImages;
	}

	/**
	 * Converts cluster coordinates into cubic cell vectors.
	 * @param arrays
	 * @return
	 */
	private Vector[] getCellVectors(double[][] arrays) {
		double boxLength = getBoxSize(arrays);
		// Size of box.
		double[][] vectorArrays = { 
									{ boxLength, 0, 0 }, 
									{ 0, boxLength, 0 }, 
									{ 0, 0, boxLength } };
		Vector[] returnArray = new Vector[vectorArrays.length];
		for (int i = 0; i < vectorArrays.length; i++) {
			Vector v = new Vector(vectorArrays[i]);
			returnArray[i] = v;
		}
		return returnArray;
	}

	/**
	 * Returns lowest energy index from pool file.
	 * @return
	 */
	private int getLowestEnergyIndex() {
		double lowestEnergy = Double.POSITIVE_INFINITY;
		int lowestIndex = 1;
		for (int i = 0; i < poolList.size(); i++) {
			String l = poolList.get(i);
			if (l.contains(" Dir")) {
				double energy = Double.parseDouble(l.split(" ")[2]);
				if (energy < lowestEnergy) {
					lowestEnergy = energy;
					lowestIndex = i - 1;
				}
			}
		}
		return lowestIndex;
	}

	/**
	 * Returns the directory containing the pool file.
	 * @return
	 */
	public String getPath() {
		return poolFile.getParent();
	}

	/**
	 * Gets the number of atoms in the pool file.
	 */
	public int getNumAtoms() {
		// First, read file to list.
		if (poolList.size() == 0) {
			try {
				read();
			} catch (IOException e) {
				System.out.println("Cannot read pool file");
				System.exit(1);
			}
		}
		// The first line of the pool file holds the atom count.
		String numClusterAtoms = poolList.get(0);

		return Integer.parseInt(numClusterAtoms);

	}

	/**
	 * Reads pool to list.
	 * 
	 * @throws IOException
	 */
	private static void read() throws IOException {
		// Appends lines in file order. The list is not cleared first.
		FileInputStream fis = new FileInputStream(poolFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		String line = null;
		while ((line = br.readLine()) != null) {
			poolList.add(line);
		}
		br.close();
	}

}
