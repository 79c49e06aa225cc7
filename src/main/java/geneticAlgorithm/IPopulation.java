/*
 * Defines a population of individuals: it exposes the members, their fitnesses and the
 * lowest-energy individual, relaxes them, checks completion for a named file, gathers wall times
 * and writes output files.
 */
package geneticAlgorithm;

import java.io.IOException;
import java.util.ArrayList;

public interface IPopulation {
	public Individual[] getPopulation();

	public int getPopulationGenerationNum();

	public double getEnergyOfFittestIndiv();

	public double[] getFitnesses();

	public int getIndividualNumberWithLowestEnergy();

	public Individual getIndividualWithLowestEnergy();

	public String relaxPopulation() throws IOException, InterruptedException;

	public Individual[] getRelaxedPopulation() throws IOException;

	/**
	 * Both lists are passed in alongside this population to produce the sorted array.
	 */
	Individual[] getSortedPopulation(ArrayList<Individual> quantumPopulationBest30, ArrayList<Individual> previousPopulation)
			throws IOException;

	public boolean verifyCompletion(String qsubfile) throws IOException;

	public void collectTimes() throws IOException;

	public double calculateTime();

	public boolean isUnique();

	public void writeFiles() throws IOException;

}
