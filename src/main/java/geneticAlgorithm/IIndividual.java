package geneticAlgorithm;

import java.io.IOException;
import java.util.ArrayList;

import quadenor.structure.Structure;

/**
 * Arguments and results use the concrete Individual class rather than this interface.
 */
public interface IIndividual {

	/*
	 * Returns the energy of the individual
	 */
	public double getExistingEnergy();

	/*
	 * Returns the energy for a given number of ionic relaxations Reads in file
	 * with alt location tag
	 */
	public double getEnergy(int altNum) throws IOException;

	/*
	 * Returns the fitness of the existing individual
	 */
	public double getFitness(ArrayList<Individual> oldBracket,
			ArrayList<Individual> newGen);

	/*
	 * Creates a child from this individual and the partner
	 */
	public Individual crossover(Individual partner);

	/*
	 * Mutates the existing individual
	 */
	public Individual mutate();

	/*
	 * Returns the contained structure Already relaxed, non-relaxed, and new
	 * individuals
	 */
	public Structure getStructure();

	/*
	 * Returns the contained structure with vacuum in case a structure is not
	 * returned
	 */
	public Structure getStructureWithVacuum();

	/*
	 * Returns whether this individual is a unique entity compared to a given
	 * comparison individual
	 */
	public boolean isUnique(Individual comparisonIndiv);

	/*
	 * Relaxes the individual
	 */
	public String relax() throws IOException, InterruptedException;

	/*
	 * Returns the wall time of an individual
	 */
	double collectTime() throws IOException;

	/*
	 * Returns the energy
	 */
	double getEnergy() throws IOException;

}
