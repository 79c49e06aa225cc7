import java.io.FileNotFoundException;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class Swap {
	public static void main(String[] args) {
		String inputDirectory = "/Users/sample/Desktop/POSCAR_Al_3_2";
		String outputElement = "Tl";

		// In this section, a POSCAR file is read from the given input
		// directory. The worker function that follows will return a POSCAR
		// file that is then written to the input directory with a new name.
		// A missing input file is caught and reported.

		try {
			POSCAR poscar = new POSCAR(inputDirectory);
			Species outputSpecies = Species.get(outputElement);

			POSCAR outputPoscar = swap(poscar, outputSpecies);

			// Every "POSCAR" in the path is replaced, directory names included; for example
			// "/x/POSCAR_Al_3_2" becomes "/x/POSCAR_SWAPPED_Al_3_2".
			String outputDirectory = inputDirectory.replace("POSCAR", "POSCAR_SWAPPED");
			outputPoscar.writeFile(outputDirectory);
		}
		catch (FileNotFoundException e) {
			System.err.println("! Cannot find " + inputDirectory);
		}

	}

	/**
	* This function is where the meat of the program happens. In this function, I first create a StructureBuilder
	* object from the parameter poscar. StructureBuilder is capable of editing atomic coordinates. What
	* happens is that the coordinates get converted to an array. As long as it is in cartesian form,
	* scaling them to account for the differences in the nearest neighbor distances of the species is easy.
	* The main gist of the process involves scanning every coordinate in
	* the POSCAR, using that functionality to scale the coordinates, and then replacing that coordinate with
	* the newly scaled one. Then, the aspects of the cell vectors themselves are scaled. From this StructureBuilder
	* object I created a new POSCAR object and set its status as cartesian. This function returns the POSCAR object.
	*/

	private static POSCAR swap(POSCAR poscar, Species outputSpecies){
		StructureBuilder sb = new StructureBuilder(new Structure(poscar));
		// The coordinates are copied out before any site is edited, so each row holds the site's
		// original cartesian position.
		double cartMatrix[][] = getCartMatrix(sb);

		// Only site 0's element sets the input distance, so the ratio fits structures whose sites
		// all hold that element.
		double inputDistance = sb.getSiteSpecies(0).getElement().getNearestNeighborDistance();
		double outputDistance = outputSpecies.getElement().getNearestNeighborDistance();

		// Example: 3.0 / 2.5 = 1.2 makes every coordinate and cell vector 20% longer.
		double ratio = outputDistance/inputDistance;
		
		// This for statement loops over all of the sites in the array containing the POSCAR's
		// coordinate. For each coordinate, multiply by the ratio. Then, turn the coordinate into
		// a coordinate object and replace that site with it. We also change the species using a
		// function that comes with the Structure Builder object.
		for(int siteNum = 0; siteNum < cartMatrix.length; siteNum++){
			// Sites and cell vectors are scaled by the same ratio about the origin, so each site
			// keeps its fractional position in the cell.
			double cartArray[] = cartMatrix[siteNum];

			double adjustedCartArray[] = MSMath.arrayMultiply(cartArray, ratio);

			Coordinates c = new Coordinates(adjustedCartArray, CartesianBasis.getInstance());
			sb.setSiteCoordinates(siteNum, c);
			sb.setSiteSpecies(siteNum, outputSpecies);
		}
		
		// The cell vectors are then scaled in the same way. Then, they are
		// changed in the StructureBuilder object
		Vector cellVectors[] = sb.getCellVectors();
		for(int vectorNum = 0; vectorNum < cellVectors.length; vectorNum++){
			double cartArray[] = cellVectors[vectorNum].getCartesianDirection();
			double adjustedArray[] = MSMath.arrayMultiply(cartArray, ratio);
			cellVectors[vectorNum] = new Vector(adjustedArray);
		}
		sb.setCellVectors(cellVectors);

		// This POSCAR is set to "cartesian" and will be 
		// returned from this function
		POSCAR outputPoscar = new POSCAR(sb);
		// The file is written with cartesian coordinates rather than direct ones.
		outputPoscar.useDirectBasis(false); // sets to cartesian
		return outputPoscar;
	}

	// This function returns a matrix of coordinates for every site
	// in the given structure builder in cartesian form.
	// It outputs a double[][]
	private static double[][] getCartMatrix(StructureBuilder sb){	
		double returnArray[][] = new double[sb.numDefiningSites()][];
		for(int siteNum = 0; siteNum < sb.numDefiningSites(); siteNum++){
			returnArray[siteNum] = sb.getSiteCoords(siteNum).getCartesianArray();
		}
		return returnArray;
	}

}
