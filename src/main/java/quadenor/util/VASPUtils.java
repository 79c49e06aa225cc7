/*
 * Compares two POSCAR files site by site. It writes one tab-separated line per site with the
 * coordinate difference, its magnitude, the species name from the first file and the one-based
 * site number.
 */
package quadenor.util;

import java.io.BufferedWriter;
import java.io.FileWriter;

import quadenor.Species;
import quadenor.io.vasp.POSCAR;

public class VASPUtils
{
	public static void diffPOSCAR(String poscar1, String poscar2, String outFile, Species[] species) throws Exception
	{
		POSCAR pc1 = new POSCAR(poscar1, species);
		POSCAR pc2 = new POSCAR(poscar2, species);
		int numSites1 = pc1.numDefiningSites();
		int numSites2 = pc2.numDefiningSites();
		// Only the first min(numSites1, numSites2) sites are compared; extra sites in the longer
		// file are left out.
		int minSites = numSites1 < numSites2 ? numSites1 : numSites2;
		BufferedWriter diffWriter = new BufferedWriter(new FileWriter(outFile));
		String spacer = "\t";
		
		for (int siteNum = 0; siteNum < minSites; siteNum++)
		{
			double[] coordArray1 = pc1.getSiteCoords(siteNum).getCartesianArray();
			double[] coordArray2 = pc2.getSiteCoords(siteNum).getCartesianArray();
			double[] arrayDiff = MSMath.arrayDiff(coordArray1, coordArray2);
			double mag = MSMath.magnitude(arrayDiff);
			// Only three components are written, so each Cartesian coordinate array is expected to
			// have at least three entries.
			diffWriter.write(arrayDiff[0] + spacer + arrayDiff[1] + spacer + arrayDiff[2] + spacer + mag + spacer + pc1.getSiteSpecies(siteNum).getName() + spacer + (siteNum + 1));
			diffWriter.newLine();
		}
		
		diffWriter.close();
	}
}
