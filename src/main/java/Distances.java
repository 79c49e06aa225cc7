/*
 * Computes a symmetric matrix of pairwise site distances from a StructureBuilder's coordinates and
 * prints it; main always throws an Error.
 */
import java.util.Arrays;

import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class Distances 
{
	public static void main(String[] args)
	{
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	
	private static double[][] getDistanceMatrix(StructureBuilder builder)
	{
		double[][] dm = new double[builder.numDefiningSites()][builder.numDefiningSites()];
		int k = 0;
		for(int i = 0; i < dm.length; i++)
		{
			// The diagonal holds 1000 instead of 0; each pair above it is computed once and
			// mirrored.
			dm[i][i] = 1000;
			for(int j = i + 1; j < dm.length; j++)
			{
				double[] d = MSMath.arraySubtract(builder.getSiteCoords(j).getArrayCopy(), builder.getSiteCoords(i).getArrayCopy());
				double rij = MSMath.magnitude(d);
				dm[i][j] = rij;
				dm[j][i] = rij;
			}
		}
		
		System.out.println(Arrays.deepToString(dm));
		return dm;
	}
	
}
