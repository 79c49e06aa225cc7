/*
 * Ranks other elements by how closely their per-atom cluster energies follow those of the element
 * named in args[0]. main lists the subdirectories of the working directory as candidate elements,
 * reads the lowest energy of each cluster size from 3 to 55 from pool.dat files, and divides it by
 * the atom count. It then takes the Pearson correlation of each candidate's energy curve with the
 * reference curve. Candidates are ordered by that correlation and each one is mapped to a
 * probability. Results are kept in the static fields and printed to standard output.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import quadenor.util.arrays.ArrayUtils;

public class Correlation
{
	/**
	 * Filled by setSortedElements in correlation order; findProbabilities prints names from it, so
	 * it must be assigned before that call.
	 */
	private static String[] m_sortedElements;
	/**
	 * Parallel to m_sortedElements: entry i belongs to element i.
	 */
	private static double[] m_sortedProbabilities;
	/**
	 * Must be set before getThisEleEnergies runs, because that method builds its directory path
	 * from this field.
	 */
	private static String m_thisElement;
	
	public static void main(String[] args)
	{
		String thisElement = args[0];
		m_thisElement = thisElement;
		String[] m_calculatedEles = findCalculatedElements(thisElement);
		setSortedElements(m_calculatedEles);
		
	}
	
	private static String getWorkingDirectory()
	{
		String currentDir = new File(System.getProperty("user.dir")).getAbsolutePath() + "/";
		return currentDir;
	}
	
	private static String[] findCalculatedElements(String thisElement)
	{
		String workingDirectory = getWorkingDirectory();
		File[] clusterDirectories = new File(workingDirectory).listFiles(File::isDirectory);
		ArrayList<String> elements = new ArrayList<String>();
		for(int i  = 0; i < clusterDirectories.length; i++)
		{
			String[] split = clusterDirectories[i].getPath().split("/");
			// The name is the last segment of the path split on '/'; only names of at most four
			// characters other than the reference element count as candidates.
			if(!split[split.length - 1].equals(thisElement) && split[split.length - 1].length() <= 4)
				elements.add(split[split.length - 1]);
		}
		String[] elementArray = new String[elements.size()];
		for(int i = 0; i < elements.size(); i++)
			elementArray[i] = elements.get(i);
		
		return elementArray;
	}
	
	private static void setSortedElements(String[] calculatedEles)
	{
		// Each candidate adds exactly one row in order, because every size from 3 to 55 has at
		// most two digits, so row i matches calculatedEles[i].
		ArrayList<double[]> otherEleEnergies = getOtherEleEnergies(calculatedEles);
		double[] thisEleEnergies = getThisEleEnergies();
		
		double[] correlation = new double[otherEleEnergies.size()];
		String[] sortedEles = new String[calculatedEles.length];
		double[] sortedCorrelations = new double[correlation.length];
		
		for(int i = 0; i < otherEleEnergies.size(); i++)
		{
			correlation[i] = correlation(thisEleEnergies, otherEleEnergies.get(i));
			System.out.println("otherEleEnergies.get(" + i + ") = " + calculatedEles[i] + " Correlation = " + correlation[i]);
		}
		int[] map = ArrayUtils.getSortPermutation(correlation);
		
		int adder = 0;
		// Walking the permutation from its last entry to its first reverses the order
		// getSortPermutation returns, so index 0 gets the largest correlation when that order is
		// ascending.
		for(int i = map.length - 1; i >= 0; i--)
		{
			sortedEles[adder] = calculatedEles[map[i]];
			sortedCorrelations[adder] = correlation[map[i]];
			adder++;
		}
		
		m_sortedElements = sortedEles;
		
		// m_sortedElements is assigned above first, because findProbabilities prints element names
		// by index.
		double[] sortedProbabilities = findProbabilities(sortedCorrelations);
		m_sortedProbabilities = sortedProbabilities;
	}
	
	private static double[] findProbabilities(double[] sortedCorrelations)
	{
		double[] probs = new double[sortedCorrelations.length];
		
		// Needs at least one correlation, since index 0 seeds both the minimum and the maximum.
		double minCorrelation = sortedCorrelations[0];
		for(int i = 1; i < sortedCorrelations.length; i++)
		{
			if(sortedCorrelations[i] < minCorrelation)
				minCorrelation = sortedCorrelations[i];
		}
		
		double maxCorrelation = sortedCorrelations[0];
		for(int i = 1; i < sortedCorrelations.length; i++)
		{
			// Entries equal to the minimum are skipped, but index 0 still seeds the maximum.
			if(sortedCorrelations[i] != minCorrelation && sortedCorrelations[i] > maxCorrelation)
				maxCorrelation = sortedCorrelations[i];
		}

		double range = maxCorrelation - minCorrelation;
	
		for(int i = 0; i < sortedCorrelations.length; i++)
		{
			double num = sortedCorrelations[i] - minCorrelation;
			double probability;
			// Example with 0.9, 0.5 and 0.1: min 0.1 and range 0.8 give 1-e^-1 ≈ 0.632, 1-e^-0.5 ≈
			// 0.393 and 0. When every correlation is equal, each gets 1.
			if(range != 0)
				probability = 1 - Math.exp(-num/range);
			else
				probability = 1;
			probs[i] = probability;
			System.out.println("Element " + m_sortedElements[i] + " Correlation = " + sortedCorrelations[i] + " Probability = " + probs[i]);
		}
		
		return probs;
	}
	
    private static double correlation(double[] array1, double[] array2) 
    {
        // Curves of different lengths are treated as uncorrelated.
        if (array1.length != array2.length)
            return 0;
 
        double sum_x = 0;
        double sum_y = 0;
        double sum_xx = 0;
        double sum_yy = 0;
        double sum_xy = 0;
 
        int n = array1.length;
 
        double array1sum = 0;
        double array2sum = 0;
        for (int i = 0; i < n; ++i) 
        {
        	array1sum += array1[i];
            array2sum += array2[i];
	    }
        
        double array1avg = array1sum / n;
        System.out.println("This ele average: " + array1avg);
        
        double array2avg = array2sum / n;
        System.out.println("Other ele average: " + array2avg);
        
        for (int i = 0; i < n; ++i) 
        {
        	double x = array1[i] - array1avg;
            double y = array2[i] - array2avg;
 
            sum_x += x;
            sum_y += y;
            sum_xx += x * x;
            sum_yy += y * y;
            sum_xy += x * y;
        }
 
        // Centred deviations sum to about zero, so this is the usual Pearson ratio; for [1,2,3]
        // and [2,4,6], sum_xy=4, sum_xx=2 and sum_yy=8 give 12/sqrt(6*24)=1.
        double nr = n * sum_xy - sum_x * sum_y;
 
        double sum_x2 = sum_x * sum_x;
        double sum_y2 = sum_y * sum_y;
        double dr_1 = n * sum_xx - sum_x2;
        double dr_2 = n * sum_yy - sum_y2;
 
        double dr = Math.sqrt(dr_1 * dr_2);
 
        double r = nr / dr;
        // A constant curve makes dr zero and r 0/0; that NaN is reported as 0.
        if(Double.isNaN(r)) r = 0;
        return r;
    }
	
	private static double[] getThisEleEnergies()
	{
		String dir = getWorkingDirectory() + m_thisElement + "/";
		// 53 cluster sizes, 3 through 55, shared with getOtherEleEnergies so that the two curves
		// line up index by index.
		int[] sizes = new int[53];
		int size = 3;
		for(int i = 0; i < sizes.length; i++)
		{
			sizes[i] = size;
			size++;
		}
		double[] energies = new double[sizes.length];
		
		for(int j = 0; j < sizes.length; j++)
		{
			String structurePath = dir + sizes[j] + "/";
			double lowestEnergy = getLowestEnergy(structurePath);
			// Per-atom energy; a size with no pool file contributes 0.
			energies[j] = lowestEnergy / sizes[j];
			System.out.println("Cluster " + m_thisElement + sizes[j] + " Energy = " + energies[j]);
		}
		
		return energies;
	}
	
	private static ArrayList<double[]> getOtherEleEnergies(String[] calculatedEles)
	{
		String dir = getWorkingDirectory();
		int[] sizes = new int[53];
		int size = 3;
		for(int i = 0; i < sizes.length; i++)
		{
			sizes[i] = size;
			size++;
		}
		
		ArrayList<double[]> energies = new ArrayList<double[]>();
		
		for(int i = 0; i < calculatedEles.length; i++)
		{
			double[] structureLowestEnergies = new double[sizes.length];
			
			String structurePath = dir + calculatedEles[i] + "/" + sizes[0];
			String[] split = structurePath.split("/"); 

			if(split[split.length - 1].length() <= 2)
			{
				for(int j = 0; j < sizes.length; j++)
				{
					structurePath = dir + calculatedEles[i] + "/" + sizes[j];
					split = structurePath.split("/"); 
					if(split[split.length - 1].length() <= 2)
					{
						double lowestEnergy = getLowestEnergy(structurePath) / sizes[j];
						structureLowestEnergies[j] = lowestEnergy;
						System.out.println("Cluster " + calculatedEles[i] + sizes[j] + " Energy = " + structureLowestEnergies[j]);
					}
				}
				energies.add(structureLowestEnergies);
			}
		}
		
		return energies;
	}
	
	private static double getLowestEnergy(String structurePath)
	{
		// Looks for pool.dat directly, then in Incremental, then in Swap; the first one found is
		// used and 0 is returned if none exists.
		File p = new File(structurePath + "/pool.dat");
		if(!p.exists())
		{
			p = new File(structurePath + "/Incremental/pool.dat");
			if(!p.exists())
			{
				p = new File(structurePath + "/Swap/pool.dat");
				if(!p.exists())
				{
					return 0; 
				}
			}
		}
		// If no line contains "Energy", the result stays positive infinity.
		double lowestEnergy = Double.POSITIVE_INFINITY;
		try 
		{
			FileInputStream fis = new FileInputStream(p);
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			while((line = br.readLine()) != null)
			{
				if(line.contains("Energy"))
				{
					String[] split = line.split(" ");
					// The third space-separated token of an energy line is parsed; a malformed
					// number throws and is not caught below.
					double energy = Double.parseDouble(split[2]);
					if(energy < lowestEnergy)
						lowestEnergy = energy;
				}
			}
			
			br.close();
		} 
		catch (IOException e) 
		{
			// A read failure reports 0, the same as a missing file.
			lowestEnergy = 0; 
		}
		
		return lowestEnergy;
	}
}
