/*
 * Recentres an atomic cluster inside a cubic periodic cell. The main path reads an XYZ file and
 * measures the cluster's largest Cartesian extent. It then expresses each site in fractional
 * coordinates of the structure's own cell divided by that extent and wraps each fraction by half.
 * Finally it scales the values back to Cartesian and overwrites the input file with a cube of that
 * edge. A second path, structureWriter, works on rows of {symbol, x, y, z} objects: it subtracts
 * the centroid, adds half of a cell edge equal to the extent plus 15, rebuilds a Structure and
 * writes a Cartesian POSCAR.
 */
import java.io.FileNotFoundException;

import quadenor.Species;
import quadenor.io.structure.XYZFile;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

public class MoveIntoMiddle {
	
	
	public static void main(String[] args) throws FileNotFoundException {
		// Path of the XYZ cluster file to move into the middle of the cell.
		String core = args[0];
		
		String[] split = core.split("/");
		String name = split[split.length - 1];
		
		XYZFile xyz = new XYZFile(core);
		Structure coreStr = new Structure(xyz);
		// Find the width of the structure.
		double width = getWidth(coreStr);
		// Translate structure into scaled direct coordinates.
		double[][] directCoords = new double[coreStr.numDefiningSites()][];
		for(int site = 0 ; site < coreStr.numDefiningSites() ; site++){
			double[] coordArray = coreStr.getSiteCoords(site).getCoordArray(coreStr.getDirectBasis());
			// Dividing by width here is undone when the wrapped values are multiplied by width
			// below; a zero width (one site, or all sites at one point) makes this factor
			// infinite.
			directCoords[site] = MSMath.arrayMultiply(coordArray, 1 / width);
		}
		// Interact currently with direct coordinates, but will rewrite structure in cartesian coordinates.
		directCoords = structureProcessor(directCoords, width);
		
		// The builder is seeded from the read structure and only coordinates and cell vectors are
		// set afterwards, so species and site order come from the input.
		StructureBuilder sb = new StructureBuilder(coreStr);
		Coordinates[] coords = new Coordinates[directCoords.length];
		
		for (int siteNum = 0 ; siteNum < sb.numDefiningSites() ; siteNum++){
			// The wrapped fractions are scaled by width and then read as Cartesian values, not in
			// the basis of the cell that was read.
			coords[siteNum] = new Coordinates(MSMath.arrayMultiply(directCoords[siteNum], width), CartesianBasis.getInstance());
		}
		
		sb.setSiteCoordinates(coords);
		
		//  Set cell vectors based on extremes of structure.
		Vector[] cellVectors = {	new Vector(new double[]{width, 0, 0}), 
								new Vector(new double[]{0, width, 0}), 
								new Vector(new double[]{0, 0, width})};
	
		// The cube edge equals the width exactly, with no padding beyond the cluster's extent.
		sb.setCellVectors(cellVectors);
		Structure finalStructure = new Structure(sb);
		
		 XYZFile x = new XYZFile(finalStructure);
		 
		 // Writes to the same path that was read, replacing the input file.
		 x.writeFile(core);

	}

	

	/**
	 * Returns the maximum width of the structure. Some projection onto x, y, or z axis. 
	 */
	private static double getWidth(Structure coreStr) {
		double[][] xyz = getCartMatrix(coreStr);
		double[][] transpose = MSMath.transpose(xyz);
		double maxWidth = Double.NEGATIVE_INFINITY;
		// Rows of the transpose are the x, y and z columns, and the widest span wins: x from 1 to
		// 4, y from 0 to 6 and z from 2 to 3 give spans 3, 6 and 1, so 6 is returned.
		for (int dimNum = 0 ; dimNum < transpose.length ; dimNum++){
			double max = ArrayUtils.maxElement(transpose[dimNum]);
			double min = ArrayUtils.minElement(transpose[dimNum]);
			double w = max - min;
			if (w > maxWidth){
				maxWidth = w;
			}
		}
		return maxWidth;
	}

	/**
	 * Translates structure to cartesian coordinates and returns them as an array of doubles per site.
	 */
	private static double[][] getCartMatrix(Structure coreStr) {
		double[][] returnArray = new double[coreStr.numDefiningSites()][];
		
		for (int siteNum = 0 ; siteNum < coreStr.numDefiningSites() ; siteNum++){
			double[] cartArray = coreStr.getSiteCoords(siteNum).getCartesianArray();
			returnArray[siteNum] = cartArray;
		}
		
		return returnArray;
	} 
	
	/**
	 * Wraps each fractional component independently and returns new rows; the input rows are left
	 * as they are.
	 */
	private static double[][] structureProcessor(double[][] directCoords, double width){
		double cellSize = width;
		double[][] returnArray = new double[directCoords.length][];
		
		for (int siteNum = 0 ; siteNum < directCoords.length ; siteNum++){
			double[] coordArray = directCoords[siteNum];
			double x = coordArray[0]; // Shift x by half a cell.
			// Values up to and including 0.5 move up and larger ones move down, so values in [0,1]
			// stay in [0,1]: 0.2 becomes 0.7, 0.9 becomes 0.4 and 0.5 becomes 1.0.
			if (x <= 0.5){
				x = x + 0.5;
			}
			else{
				x = x - 0.5;
			}

			double y = coordArray[1]; // Shift y by half a cell.
			if (y <= 0.5){
				y = y + 0.5;
			}
			else{
				y = y - 0.5;
			}
			
			double z = coordArray[2]; // Shift z by half a cell.
			if (z <= 0.5){
				z = z + 0.5;
			}
			else{
				z = z - 0.5;
			}
			
			returnArray[siteNum] = new double[]{x, y, z};
			}
		
		return returnArray;
	}
	
	
	/**
	 * Centres the cluster in its cell by moving its centroid to half the edge of the new cube
	 * cell on every axis. It then writes a Cartesian POSCAR named after the structure
	 * description.
	 */
	public static void structureWriter(Structure str){

		Object[] obj = structureToObjectArray(str);

		// The edge is computed before translating; translation keeps the extents, so
		// objectToStructure later arrives at the same size.
		double cellSize = getCellSize(obj);
		// The centroid is taken from the Structure, which matches the rows because
		// structureToObjectArray keeps the same site order.
		double[] cg = getCG(str);
		// Both translators change each row array in place and return the same outer array.
		obj = negObjTranslator(obj,cg);
		// With a cellSize of 21, the centroid ends at 10.5, 10.5, 10.5.
		double[] v = {cellSize/2,cellSize/2,cellSize/2};

		obj = posObjTranslator(obj, v);
		Structure s = objectToStructure(obj);
		

		POSCAR p = new POSCAR(s);
		p.useDirectBasis(false);
		p.writeFile("/Users/someuser/Desktop/" + s.getDescription() + ".vasp");


	}

	/**
	 * Unweighted mean of Cartesian site positions; with no sites each division is 0/0 and gives
	 * NaN.
	 */
	private static double[] getCG(Structure str) {

		double sumX = 0;
		double sumY = 0;
		double sumZ = 0;
		double[] cg = new double[3];
		Coordinates[] Coords = new Coordinates[str.numDefiningSites()];
		for(int i = 0; i < str.numDefiningSites(); i++){
			Coords[i] = str.getSiteCoords(i);

			sumX += Coords[i].cartCoord(0);
			sumY += Coords[i].cartCoord(1);
			sumZ += Coords[i].cartCoord(2);

		}

		cg[0] = sumX/str.numDefiningSites();
		cg[1] = sumY/str.numDefiningSites();
		cg[2] = sumZ/str.numDefiningSites();

		return cg;
	}



	/**
	 * Subtracts disp from columns 1 to 3 of each row; those columns must hold Double values, or
	 * the casts throw.
	 */
	private static Object[] negObjTranslator(Object[] clusList, double[] disp){

		for(int i = 0; i < clusList.length; i++){
			Object[] atom = (Object[])clusList[i];
			double x = (double)atom[1]-disp[0];
			double y = (double)atom[2]-disp[1];
			double z = (double)atom[3]-disp[2];
			double[] displacedxyz = {x,y,z};
			atom[1] = displacedxyz[0];
			atom[2] = displacedxyz[1];
			atom[3] = displacedxyz[2];
			clusList[i] = atom;
		}



		return clusList;
	}

	/**
	 * Mirror of negObjTranslator that adds disp to each row in place.
	 */
	private static Object[] posObjTranslator(Object[] clusList, double[] disp){
		for(int i = 0; i < clusList.length; i++){
			Object[] atom = (Object[])clusList[i];
			double x = (double)atom[1]+disp[0];
			double y = (double)atom[2]+disp[1];
			double z = (double)atom[3]+disp[2];
			double[] displacedxyz = {x,y,z};
			atom[1] = displacedxyz[0];
			atom[2] = displacedxyz[1];
			atom[3] = displacedxyz[2];
			clusList[i] = atom;
		}
		return clusList;
	}

	/**
	 * Loads a Structure from a POSCAR at the given path.
	 */
	private static Structure stringToStructure(String name) throws FileNotFoundException{
	
		POSCAR file = new POSCAR(name);
		Structure ligand = new Structure(file);
		
		return ligand;
		
	}
	
	/**
	 * Each row is {element symbol, x, y, z} with the Cartesian values boxed as Double, the shape
	 * the translators and objectToStructure cast back from.
	 */
	private static Object[] structureToObjectArray(Structure structure){
		Object[] returnArray = new Object[structure.numDefiningSites()];
		for(int siteNum = 0 ; siteNum < returnArray.length ; siteNum++){
			String ele = structure.getSiteSpecies(siteNum).getElementSymbol();
			double[] cartArray = structure.getSiteCoords(siteNum).getCartesianArray();
			double x = cartArray[0];
			double y = cartArray[1];
			double z = cartArray[2];
			Object[] atom = {ele, x, y, z};
			returnArray[siteNum] = atom;
		}
		return returnArray;
		
	}
	
	/**
	 * Same mean as the Structure overload, read from columns 1 to 3 of each row; an empty array
	 * gives NaN.
	 */
	private static double[] getCG(Object[] obj){
		double sumX = 0;
		double sumY = 0;
		double sumZ = 0;
		double[] cg = new double[3];
		Coordinates[] coords = new Coordinates[obj.length];
		for(int i = 0; i < coords.length; i++){
			Object[] atom = (Object[])obj[i];
			sumX += (double) atom[1];
			sumY += (double) atom[2];
			sumZ += (double) atom[3];
		}
		cg[0] = sumX/obj.length;
		cg[1] = sumY/obj.length;
		cg[2] = sumZ/obj.length;
		return (cg);
	}
	
	/**
	 * Rebuilds a Structure from rows, resolving each symbol with Species.get and wrapping the
	 * sites in a cube sized by getCellSize.
	 */
	private static Structure objectToStructure(Object[] clusList){ // Contains all 
		// atoms and coordinates of the cluster. 
		Species[] species = new Species[clusList.length];
		Coordinates[] coords = new Coordinates[clusList.length];
		
		
		for (int i = 0 ; i < coords.length ; i++){
			Object[] atom = (Object[])clusList[i];
			String element = (String)atom[0];
			double[] xyz = {	(double) atom[1], 
								(double) atom[2], 
								(double) atom[3]};
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
			species[i] = Species.get(element);
			}
		
		double cellSize = getCellSize(clusList);
		double[][] abc = 	{{cellSize, 0, 0}, 
							{0, cellSize, 0}, 
							{0, 0, cellSize}};
	
		
		Vector[] cellVectors = {	new Vector(abc[0]), 
									new Vector(abc[1]), 
									new Vector(abc[2])};
	
	
		StructureBuilder sb = new StructureBuilder();
		sb.addSites(coords, species);
		sb.setCellVectors(cellVectors);
		return new Structure(sb);
	}
	
	/**
	 * The cube edge is the largest axis extent plus a fixed padding of 15.
	 */
	private static double getCellSize(Object[] cluster){
		Species[] species = new Species[cluster.length];
		Coordinates[] coords = new Coordinates[cluster.length];
		
		for (int i = 0 ; i < coords.length ; i++){
			Object[] atom = (Object[])cluster[i];
			String element = (String)atom[0];
			double[] xyz = {	(double) atom[1], 
								(double) atom[2], 
								(double) atom[3]};
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
			species[i] = Species.get(element);
			}
		
		double[] xCoords = new double[coords.length];
		double[] yCoords = new double[coords.length];
		double[] zCoords = new double[coords.length];
		for (int i = 0 ; i < coords.length ; i++){
			xCoords[i] = coords[i].cartCoord(0);
			yCoords[i] = coords[i].cartCoord(1);
			zCoords[i] = coords[i].cartCoord(2);
		}
		
		double xWidth = getMax(xCoords) - getMin(xCoords);
		double yWidth = getMax(yCoords) - getMin(yCoords);
		double zWidth = getMax(zCoords) - getMin(zCoords);
		
		double[] cellArray = new double[]{xWidth, yWidth, zWidth};
		
		// Extents of 4, 6 and 5 give 6 + 15 = 21.
		double cellSize = getMax(cellArray) + 15;
		
		return cellSize;
	}
	
	/**
	 * Linear scan seeded with the first element; the array must be non-empty, or reading index 0
	 * throws.
	 */
	private static double getMax(double[] inputArray){ 
	    double maxValue = inputArray[0]; 
	    for(int i=1;i < inputArray.length;i++){ 
	    if(inputArray[i] > maxValue){ 
	           maxValue = inputArray[i]; 
	       } 
	    } 
	    return maxValue; 
	  } 
		/**
		 * Same scan as getMax with the comparison reversed.
		 */
		private static double getMin(double[] inputArray){ 
	    double minValue = inputArray[0]; 
	    for(int i=1;i < inputArray.length;i++){ 
	    if(inputArray[i] < minValue){ 
	           minValue = inputArray[i]; 
	       } 
	     } 
	    return minValue; 
	  } 

} // end class
