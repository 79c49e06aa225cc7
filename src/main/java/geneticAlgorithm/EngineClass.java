package geneticAlgorithm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;
import quadenor.util.arrays.ArrayUtils;

/**
 * The main class of the genetic algorithm. Initializes the whole
 * system, creates new population and so on.
 * 
 *
 */

public class EngineClass
{
	private String m_Element;
	private int m_individualSize;
	
	/**
	 * These fields are static so other classes can read them through the getters without an
	 * instance. A second EngineClass overwrites them.
	 */
	private static int m_populationSize;
	private static String m_algorithmType;
	private String m_clusterDirectory; //set the directory of the cluster for the run
	private boolean m_isRestart; //is the GA restarting from a previously running one?
	private static int m_generationNumber;
	private static Computer m_Computer;
	private static boolean m_EndCondition;
	private ArrayList<Individual> m_chosenCandidates;
	private ArrayList<Individual> m_allCandidates;
	private ArrayList<Individual> m_stableCandidates;
	private ArrayList<Double> m_cpuTimes;
	
	private static Population m_Population;
	
	private static int m_Elitist = 1;
	
	private static double m_overallEnergy;
	private static int m_overallIndividualNum;
	private static Individual m_overallIndividual;
	private static int m_overallGeneration;
	
	private boolean m_loopInitiated;
	private boolean m_isPartial;
	
	private int m_generationsWithSameStructure;
	
	
	/**
	 * Sets the element type and size of the cluster
	 * @param element
	 * @param individualSize
	 */
	public void setCluster(String element, int individualSize)
	{
		m_Element = element;
		m_individualSize = individualSize;
	}
	
	
	/**
	 * Gets the population created at initialization
	 * @return a Population object with all the information
	 * about the initial population
	 */
	public static Population getPopulation()
	{
		return m_Population;
	}
	
	/**
	 * Gets the lowest energy found during the running of the GA
	 * @return a double of the lowest energy found
	 */
	public static double getOverallEnergy()
	{
		return m_overallEnergy;
	}
	
	
	/**
	 * Gets the size of the population
	 * @return an integer giving the size of the population
	 */
	public static int getPopulationSize()
	{
		return m_populationSize;
	}
	
	/**
	 * Gets the individual number that has the lowest energy during
	 * the run of the GA
	 * @return an integer for the individual number of the lowest
	 * energy candidate overall
	 */
	public static int getOverallIndividual()
	{
		return m_overallIndividualNum;
	}
	
	/**
	 * Gets the generation that has the lowest energy during
	 * the run of the GA
	 * @return an integer for the generation number of the lowest
	 * energy candidate overall
	 */
	public static int getOverallGeneration()
	{
		return m_overallGeneration;
	}
	
	
	public static Computer getComputer()
	{
		return m_Computer;
	}
	
	public static boolean getEndCondition()
	{
		return m_EndCondition;
	}
	
	/**
	 * Returns the total number of elitist structures to keep track of
	 * during the running of the GA
	 * @return an integer of the number of elitist structures
	 */
	public static int getElitist()
	{
		return m_Elitist;
	}
	
	/**
	 * Returns the algorithm genetic operator type for this
	 * run of the GA
	 * @return a string with the algorithm used
	 */
	public static String getAlgorithmType()
	{
		return m_algorithmType;
	}
	
	/**
	 * Returns the current generation number
	 * @return an integer of the current generation number
	 */
	public static int getGenerationNum()
	{
		return m_generationNumber;
	}
	
	
	/**
	 * setCluster must be called before runGA, because initializeEnvironment builds the Computer
	 * from the element and size.
	 */
	public EngineClass(String algorithmType)
	{
		m_algorithmType = algorithmType;
	}
	
	//-----MAIN LOOP----//
	
	
	/**
	 * The main loop of the genetic algorithm. Keeps on creating new
	 * generations of candidates until a defined end condition has been
	 * reached and goes until that.
	 * After all tests, the lowest-energy solution is relaxed once more.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void runGA() throws IOException, InterruptedException
	{
		initializeEnvironment();
		
		Population population = this.initializePopulation();
		IIndividual [] indivList = new IIndividual[m_populationSize];
		int generationNumber = m_generationNumber;
		Computer computer = m_Computer;
		int generationsWithSameStructure = m_generationsWithSameStructure;
		double [] fitnesses = new double[indivList.length];
		// Local copies of the run state. Updates are written back to the statics so the static
		// getters reflect progress.
		double maxFitEnergy = 0.0;
		double maxStableEnergy = 0.0;
		double overallStableEnergy = m_overallEnergy;
		int overallStableIndividualNumber = 0;
		Individual maxStableIndividual = null; //the stable candidate with the lowest energy
		if (m_isRestart)
		{
			overallStableIndividualNumber = m_overallIndividualNum;
			maxStableIndividual = m_overallIndividual;
		}
		int overallStableGeneration = m_overallGeneration;
		int elitist = m_Elitist;
		
		String chosenCandidatesDirectory = computer.getChosenCandidatesDirectory();
		
		while (!m_EndCondition)
		{	
			System.out.println("------------GENERATION " +
					generationNumber + "------------");
			
			indivList = population.getPopulation();
			
			String jobID = null;
			
			//Relax the population before calculating energies
			
			if (m_isPartial)
			{
				jobID = population.relaxPopulation();
				boolean isRunning = true;
				System.out.println("Relaxing population. Submitted job " + jobID);
				while (isRunning)
				{
					isRunning = computer.isJobRunning(jobID);
				}
				
				boolean isDone = population.verifyCompletion(jobID);
				
				while (!isDone)
				{
					System.out.println(jobID + " failed to relax population.");
					population.collectTimes();
					computer.copyContcars(generationNumber);
					jobID = population.relaxPopulation();
					System.out.println("Relaxing population. Submitted job " + jobID);
					isRunning = true;
					while (isRunning)
					{
						isRunning = computer.isJobRunning(jobID);
					}
					isDone = population.verifyCompletion(jobID);
				}
				
				System.out.println("Getting relaxed candidates...");
				
				population.collectTimes();
				double totalTime = population.calculateTime();
				// One CPU time entry is added per relaxed generation. The final step indexes this
				// list by generation.
				m_cpuTimes.add(totalTime);
				computer.copyContcars(generationNumber);
				
				indivList = population.getRelaxedPopulation();
			}
			
			// On restart, only the generations evaluated before the stop were loaded from disk, so
			// the resumed generation adds its candidates here like any other. contains() keeps
			// duplicates out.
			{
				int startingIndividual = 0;
					
				for (int individualNumber = startingIndividual; individualNumber < indivList.length;
					individualNumber++)
				{
					if (!m_allCandidates.contains(indivList[individualNumber]))
						m_allCandidates.add((Individual) indivList[individualNumber]);
					
				}
			}
			
			indivList = population.getSortedPopulation(m_allCandidates, m_chosenCandidates);
			fitnesses = population.getFitnesses();
			maxFitEnergy = population.getEnergyOfFittestIndiv();
			//calculate which individual is the one with lowest energy
			maxStableEnergy = Population.getMinimumEnergy();
			int maxStableIndividualNumber = population.getIndividualNumberWithLowestEnergy();
			// A new record needs strictly lower energy. On a fresh run the record starts at 0, so
			// only negative minima can set it. On restart it starts from the saved value.
			if(maxStableEnergy < overallStableEnergy)
			{
				boolean isUnique = true;
				overallStableGeneration = generationNumber;
				m_overallGeneration = overallStableGeneration;
				overallStableIndividualNumber = maxStableIndividualNumber;
				m_overallIndividualNum = overallStableIndividualNumber;
				overallStableEnergy = maxStableEnergy;
				m_overallEnergy = overallStableEnergy;
				m_overallIndividual = maxStableIndividual = population.getIndividualWithLowestEnergy();
				if(generationNumber != 1 || m_stableCandidates.size() < 0)
				{
					for (int individualNumber = 0; individualNumber < m_stableCandidates.size();
							individualNumber++)
					{
						Individual lowestEnergyIndividual = m_stableCandidates.get(individualNumber);
						isUnique = lowestEnergyIndividual.isUnique(maxStableIndividual);
						if(!isUnique) break;
					}
				}
				if(isUnique)
				{
					m_stableCandidates.add(maxStableIndividual);
					System.out.println("Lowest energy structure found so far: " + m_overallEnergy + 
							" of generation " + m_overallGeneration);
					// The stagnation counter resets only when a new unique lowest structure is
					// found. Otherwise it grows, and only once relaxation is partial.
					generationsWithSameStructure = 0;
					if (m_isRestart)
					{
						m_isRestart = false;
					}
				}
				else
				{
					System.out.println("New redundant low-energy structure found: " + m_overallEnergy +
							" of generation " + m_overallGeneration);
					if (m_isPartial)
					{
						generationsWithSameStructure++;
						System.out.println("Generations with same structure: " + generationsWithSameStructure);
					}
					if (m_isRestart)
						m_isRestart = false;
				}
			}
			else
			{
				if (m_isPartial)
				{
					generationsWithSameStructure++;
					System.out.println("Generations with same structure: " + generationsWithSameStructure);
				}
				if (m_isRestart)
					m_isRestart = false;
			}
			
			// Fifteen generations without a new unique lowest structure end the search before
			// another generation is bred. initializeEnvironment applies the same threshold on
			// restart.
			if (generationsWithSameStructure >= 15)
			{
				m_EndCondition = true;
				break; //End the condition of the algorithm, as a stable structure has been found
			}
			printCpuTimes();
			System.out.println("Creating new generation...");
			// Selection runs over every candidate seen so far, not just the last generation.
			Individual elitistIndividual = (Individual) indivList[0]; // this generation's fittest
			population = new Population(m_allCandidates);
			indivList = population.getPopulation();
			fitnesses = population.getFitnesses();
			// The copy starts as the parent population. Slots not yet filled by crossover keep
			// their parent.
			IIndividual [] secondPopList = (IIndividual[]) ArrayUtils.copyArray(indivList);
			secondPopList[0] = elitistIndividual;
			boolean isUnique = false;
			int tries = 0;
			int stoppingCandidate = 0;
			while(!isUnique)
			{
				m_loopInitiated = true;
				stoppingCandidate = 0;
					int individualNumber = elitist;
					int uniqueTries = 0;
					ArrayList<Integer> needToMutate = new ArrayList<Integer>();
					while (individualNumber < indivList.length)
					{
						int randomIndex = individualNumber;
						int randomIndex2 = individualNumber;
						
						//select two different parents by fitness-weighted roulette
						while (individualNumber == randomIndex || randomIndex == randomIndex2)
						{
							double formula = 0;
							for(int i = 0; i < fitnesses.length; i++)
							{
								formula = formula + fitnesses[i];
							}
							double[] normalizedFitnesses = new double [fitnesses.length];
							for(int i = 0; i < normalizedFitnesses.length; i++)
							{
								normalizedFitnesses[i] = fitnesses[i] / formula;
							}
							double selector = Math.random();
							double selector2 = Math.random();
							double sum = 0.0;
							// Roulette scan from the last index downward. For example, with
							// normalized fitnesses [0.5, 0.3, 0.2] and selector 0.4, the sum goes
							// 0.2 then 0.5, and the index ends at 1. With selector 0.1 it ends at
							// 2.
							randomIndex = normalizedFitnesses.length - 1;
							randomIndex2 = normalizedFitnesses.length - 1;
							while (selector > sum)
							{
								sum = sum + normalizedFitnesses[randomIndex];
								randomIndex--;
							}
							
							// The scan decrements once more after the threshold is crossed, so the
							// index is moved back up to the element whose share crossed it.
							randomIndex = Math.min(randomIndex + 1, normalizedFitnesses.length - 1);
							
							sum = 0.0;
							
							while (selector2 > sum)
							{
								sum = sum + normalizedFitnesses[randomIndex2];
								randomIndex2--;
							}

							
							randomIndex2 = Math.min(randomIndex2 + 1, normalizedFitnesses.length - 1);
						}
						
						Individual crossoverIndividual =
								((Individual)indivList[randomIndex2]).crossover((Individual)indivList[randomIndex]);
						boolean individualOkay = true;
						if(crossoverIndividual != null)
						{
							// A child is compared only with the slots already filled in this pass,
							// 0 to individualNumber-1. Later slots still hold old individuals that
							// will be replaced.
							for (int i = 0; i < individualNumber; i++)
							{
								boolean compareUnique = ((Individual)secondPopList[i]).isUnique(crossoverIndividual);
								
								if(!compareUnique)
								{
									individualOkay = false;
									// After 10000 failed uniqueness tries the child is accepted
									// anyway. Its slot goes into needToMutate so the mutation step
									// makes it distinct. The removal just before this keeps a slot
									// from being listed twice.
									if(randomIndex != i)
									{
										if (!needToMutate.isEmpty()&&
												needToMutate.get(needToMutate.size()-1) == individualNumber)
												needToMutate.remove(needToMutate.size()-1);
										if (uniqueTries >= 10000)
										{
											needToMutate.add(individualNumber);
											individualOkay = true;
										}
										break;
									}
									else if (uniqueTries >= 10000)
									{
											needToMutate.add(individualNumber);
											individualOkay = true;
									}
								}
							}
							
							if (individualOkay)
							{
								// Each accepted child appends both parents to m_chosenCandidates.
								// These entries are written to disk after the generation, or
								// trimmed if the generation is redone.
								m_chosenCandidates.add((Individual) indivList[randomIndex]);
								m_chosenCandidates.add((Individual) indivList[randomIndex2]);
								stoppingCandidate += 2;
								secondPopList[individualNumber] = crossoverIndividual;
								individualNumber++;
								System.out.println("Crossover'd " + (individualNumber) + " from " +
										(randomIndex2+1) + " and " + (randomIndex+1) + ", uniqueTries: " +
										uniqueTries + ", tries: " + tries);
								tries = 0;
								uniqueTries = 0;
							}
							else
							{
								{
									uniqueTries++;
								}
							}
						}
						else
						{
							tries++;
						}
						// After 10000 crossovers in a row return null, the whole generation
						// restarts from slot 0. secondPopList is reset to a copy of the parents.
						if (tries == 10000)
						{
							tries = 0;
							individualNumber = elitist;
							int chosenCandidatesSize = m_chosenCandidates.size();
							if (chosenCandidatesSize != 0)
							{
								for (int i = chosenCandidatesSize - 1; i > chosenCandidatesSize-1-stoppingCandidate; i--)
								{
									m_chosenCandidates.remove(i);
								}
								stoppingCandidate = 0;
							}
							
							secondPopList = (IIndividual[]) ArrayUtils.copyArray(indivList);
							secondPopList[0] = elitistIndividual;
						}
					}
					
					//mutate certain conflicting individuals
					int mutatedNum = 0;
					int mutationTries = 0;
					ArrayList<Integer> chosenMutations = new ArrayList<Integer>();
					// At least 30% of the population is mutated, and more if more slots are
					// flagged. For example, with 10 individuals (int)(10 * 0.3) = 3, so 3
					// mutations unless needToMutate holds more.
					int mutated = needToMutate.size();
					if (needToMutate.size() < (int) (secondPopList.length * 0.3))
					{
						mutated = (int) (secondPopList.length * 0.3);
					}
					while (mutatedNum < mutated)
					{
						// Flagged slots are mutated first, in order. Once they are used up, slots
						// are drawn at random from 1 to length-1 (slot 0 is the elitist).
						int randomIndex = (int) ((indivList.length - elitist) * Math.random() + elitist);
						if (!needToMutate.isEmpty())
						{
							if (mutatedNum < needToMutate.size())
								randomIndex = needToMutate.get(mutatedNum);
						}
						
						boolean hasMutated = false;
						// Each slot is mutated at most once per pass. A repeat draw just loops and
						// picks again without counting as a mutation.
						if (!chosenMutations.isEmpty())
						{
							for (int j = 0; j < chosenMutations.size(); j++)
							{
								if (randomIndex == chosenMutations.get(j))
									hasMutated = true;
							}
						}
						if(!hasMutated)
						{
							Individual mutateIndiv = (Individual) secondPopList[randomIndex].mutate();
							if(mutateIndiv != null)
							{
								// A mutant is kept only if it is unique against the other slots.
								// Otherwise the same or another slot is tried again.
								boolean isOkay = true;
								for (int i = 0; i < secondPopList.length; i++)
								{
									if (i == randomIndex) continue;
									if (!mutateIndiv.isUnique((Individual) secondPopList[i]))
									{
										isOkay = false;
									}
								}
								
								if(isOkay)
								{
									secondPopList[randomIndex] = mutateIndiv;
									System.out.println("Mutated " + (randomIndex+1));
									chosenMutations.add(randomIndex);
									mutatedNum++;
									mutationTries = 0;
								}
							}
							else
							{
								mutationTries++;
							}
						}
						
					}
					
					Population candidatePopulation = new Population((Individual[]) secondPopList);
					// If the finished population still has duplicates, the parents recorded for
					// this generation are dropped and crossover and mutation repeat from scratch.
					isUnique = candidatePopulation.isUnique();
					
					if (!isUnique)
					{
						int candidatesChosenInGeneration = (generationNumber - 1) * 2 * (m_populationSize - elitist);
						for (int individualNum = m_chosenCandidates.size()-1; individualNum
								>= candidatesChosenInGeneration; individualNum--)
						{
							m_chosenCandidates.remove(individualNum);
						}
						needToMutate.clear();
						chosenMutations.clear();
					}
				
			}
			
			ArrayList<Individual> chosenCandidates = m_chosenCandidates;
			System.out.println("Number of chosen candidates: " + m_chosenCandidates.size());
			
			// Only entries from this generation's offset onward are written. Folder names are the
			// 1-based position in the overall list.
			for (int individualNumber = (generationNumber - 1) * 2 * (m_populationSize - elitist); individualNumber < chosenCandidates.size(); individualNumber++)
			{
				String outFilepath = chosenCandidatesDirectory + (individualNumber+1) + "/";
				File outDirectory = new File(outFilepath);
				outDirectory.mkdirs();
				String outPoscar = outFilepath + "POSCAR";
				Individual candidate = chosenCandidates.get(individualNumber);
				Structure structure = candidate.getStructure();
				POSCAR poscar = new POSCAR(structure);
				poscar.useDirectBasis(false);
				poscar.writeFile(outPoscar);
			}
		
			generationNumber++;
			m_generationNumber = generationNumber;
			m_loopInitiated = false;
			// After the first generation, relaxation is always performed.
			if (!m_isPartial)
			{
				m_isPartial = true;
			}
			
			//make a new population
			population = new Population ((Individual[]) secondPopList);
			population.writeFiles();
		}
		
		//After Loop and completion
		System.out.println("Solution found! Submitting lowest energy " +
				"structure: individual " + overallStableIndividualNumber +
				" of generation " + overallStableGeneration);
		Individual solutionCandidate = maxStableIndividual;
		String jobID = solutionCandidate.relax();
		boolean isRunning = true;
		System.out.println("Relaxing candidate. Submitted job " + jobID);
		while (isRunning)
		{
			isRunning = computer.isJobRunning(jobID);
		}
		
		double time = solutionCandidate.collectTime();
		double energy = solutionCandidate.getEnergy();
		System.out.println("Final energy: " + energy);
		System.out.println("Time to calculate candidate: " + time + " CPU-seconds");
		// Requires an m_cpuTimes entry for the generation of the overall lowest structure. Entries
		// exist only for generations that went through relaxation.
		int timeIndex = overallStableGeneration - 1;
		double oldTime = m_cpuTimes.get(timeIndex);
		double newTime = oldTime + time;
		m_cpuTimes.set(timeIndex, newTime);
		
		printStableCandidate();
		printCpuTimes();
		printUniqueStructures();
		System.out.println("Finished!");
	}
	
	
	/**
	 * Initializes the computing environment, the file system and other
	 * relevant parameters, especially when it is a restarted run.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void initializeEnvironment() throws IOException, InterruptedException
	{
		Computer computer = new Computer(m_Element, m_individualSize);
		// The population size is fixed here. On restart, the generation number is the count of
		// directories in the cluster directory.
		m_populationSize = 10;
		m_clusterDirectory = computer.getClusterDirectory();
		m_isRestart = computer.determineRestart();
		m_isPartial = computer.determineRelaxationStatus();
		m_cpuTimes = new ArrayList<Double>();
		m_Computer = computer;
		m_chosenCandidates = new ArrayList<Individual>();
		m_stableCandidates = new ArrayList<Individual>();
		m_allCandidates = new ArrayList<Individual>();
		m_generationNumber = 1;
		m_loopInitiated = false;
		m_generationsWithSameStructure = 0;
		m_overallEnergy = 0;
		m_overallGeneration = 1;
		m_EndCondition = false;
		
		if (m_isRestart)
		{
			m_generationNumber = computer.countDirectories(m_clusterDirectory);
			computer.copyContcars(m_generationNumber); // relaxed while the GA was stopped
			System.out.println("Collecting times...");
			m_cpuTimes = computer.getCpuTimes();
			System.out.println("Collecting chosen candidates...");
			m_chosenCandidates = computer.getChosenCandidates();
			m_stableCandidates = computer.getStableCandidates();
			System.out.println("Collecting all candidates...");
			m_allCandidates = computer.getAllCandidates();
			m_generationsWithSameStructure = computer.getGensWithSameStructure();
			m_overallEnergy = computer.getOverallEnergy();
			m_overallGeneration = computer.getOverallGeneration();
			m_overallIndividualNum = computer.getOverallIndividualNum();
			m_overallIndividual = computer.getOverallIndividual();
			System.out.println("Generations with same lowest energy structure: " +
					m_generationsWithSameStructure);
			// A restart with the counter already at 15 skips the loop and goes straight to
			// relaxing the final candidate.
			if (m_generationsWithSameStructure >= 15)
				m_EndCondition = true;
		}
	}
	
	/**
	 * Initiates the first (or restarted) Population of the GA
	 * @return a Population instance with the first population;
	 * the fitnesses can be obtained from here.
	 * @throws IOException
	 */
	public Population initializePopulation() throws IOException
	{
		Population init_Population = new Population(m_Element,
				m_individualSize, m_algorithmType, m_isRestart);
		m_Population = init_Population;
		
		return init_Population;
	}
	
	/**
	 * Saves the chosen candidates and the CPU times when the GA is
	 * terminated before finishing.
	 * @throws IOException
	 */
	public void catchException() throws IOException
	{
		Computer computer = m_Computer;
		String chosenCandidatesDirectory = computer.getChosenCandidatesDirectory();
		int generationNumber = m_generationNumber;
		int elitist = m_Elitist;
		
		//trim chosen candidates of the unfinished generation
		if (m_loopInitiated)
		{
			// Keeps only the entries of finished generations. For example, in generation 3 with 10
			// individuals the first 36 stay.
			int candidatesChosenInGeneration = (generationNumber - 1) * 2 * (m_populationSize - elitist);
			for (int individualNum = m_chosenCandidates.size()-1; individualNum
					>= candidatesChosenInGeneration; individualNum--)
			{
				m_chosenCandidates.remove(individualNum);
			}
		}
		ArrayList<Individual> chosenCandidates = m_chosenCandidates;
		
		// Unlike the main loop, this rewrites every chosen candidate starting from folder 1.
		for (int individualNumber = 0; individualNumber < chosenCandidates.size(); individualNumber++)
		{
			String outFilepath = chosenCandidatesDirectory + (individualNumber+1) + "/";
			File outDirectory = new File(outFilepath);
			outDirectory.mkdirs();
			String outPoscar = outFilepath + "POSCAR";
			Individual candidate = (Individual) chosenCandidates.get(individualNumber);
			Structure structure = candidate.getStructure();
			POSCAR poscar = new POSCAR(structure);
			poscar.useDirectBasis(false);
			poscar.writeFile(outPoscar);
		}
		this.printCpuTimes();
	}
	
	/**
	 * Saves the CPU time spent in each generation into the log file,
	 * to be read again in case the run needs to be restarted
	 * @throws IOException
	 */
	private void printCpuTimes() throws IOException
	{
		String clusterDirectory = m_Computer.getClusterDirectory();
		String filePath = clusterDirectory + "time.log";
		File f = new File(filePath);
		
		// time.log is overwritten on each call. The total line is added only once the end
		// condition is set.
		if(!m_EndCondition)
		{
			FileWriter fw = new FileWriter(f, false);
			PrintWriter pw = new PrintWriter(fw);
			for (int cpuTimeNum = 0; cpuTimeNum < m_cpuTimes.size(); cpuTimeNum++)
			{
				pw.println("Generation " + (cpuTimeNum+1) + ": " + m_cpuTimes.get(cpuTimeNum));
			}
			pw.close();
		}
		else
		{
			FileWriter fw = new FileWriter(f, false);
			PrintWriter pw = new PrintWriter(fw);
			double totalTime = 0.0;
			
			for (int cpuTimeNum = 0; cpuTimeNum < m_cpuTimes.size(); cpuTimeNum++)
			{
				pw.println("Generation " + (cpuTimeNum+1) + ": " + m_cpuTimes.get(cpuTimeNum));
				totalTime += m_cpuTimes.get(cpuTimeNum);
			}
			
			pw.println("\nTotal CPU Time: " + totalTime);
			pw.close();
		}
	}
	
	/**
	 * Saves the lowest energy structure, as the final job relaxed it (its CONTCAR), to
	 * final_structure.vasp in the cluster directory
	 * @throws IOException
	 */
	private void printStableCandidate() throws IOException
	{
		POSCAR poscar = new POSCAR(m_overallIndividual.getIndividualDirectory() + "CONTCAR");
		poscar.useDirectBasis(false);
		poscar.writeFile(m_Computer.getClusterDirectory() + "final_structure.vasp");
	}
	
	/**
	 * Saves the unique structures found within an energy window of the
	 * lowest energy structure to a separate folder
	 * @throws IOException
	 */
	private void printUniqueStructures() throws IOException
	{
		Computer computer = m_Computer;
		double overallEnergy = m_overallEnergy;
		String clusterDirectory = computer.getClusterDirectory();
		ArrayList<Individual> fittestIndividualList = new ArrayList<Individual>();
		ArrayList<Individual> uniqueFittestIndividuals = new ArrayList<Individual>();
		String generationDirectory = clusterDirectory + "gen1/";
		
		// Every generation is assumed to have as many individual folders as gen1.
		int numGenerations = computer.countDirectories(clusterDirectory);
		int numIndividuals = computer.countDirectories(generationDirectory);
		
		ArrayList<Double> energies = new ArrayList<Double>();
		double energyDifference = 0.1;
		
		// The energy window widens by 0.1 eV per pass until at least (int)(0.2 * populationSize)
		// unique structures fall inside it. That is 2 for a population of 10.
		while(uniqueFittestIndividuals.size() < (int) (0.2 * m_populationSize))
		{
			for (int generationNumber = 0; generationNumber < numGenerations; generationNumber++)
			{
				for (int individualNumber = 0; individualNumber < numIndividuals; individualNumber++)
				{
					//get the energy from OSZICAR
					generationDirectory = clusterDirectory + "gen" + (generationNumber+1)+"/";
					String OSZICAR = generationDirectory + (individualNumber+1) + "/OSZICAR";
					String inPoscar = generationDirectory + (individualNumber+1) + "/POSCAR";
					POSCAR POSCAR1 = new POSCAR(inPoscar);
					String search = "E0= ";
					
					FileInputStream fis = new FileInputStream(OSZICAR);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					
					String extractedText = null;
					String extractedText2 = null;
					String line;
					String lastLine = null;
					
					// Only the last line of OSZICAR is parsed.
					while((line = br.readLine()) != null)
					{
						lastLine = line;
					}
					br.close();
					
					//fixed column positions of the mantissa and exponent in the last line
					int index1 = 23 + search.length();
					// The end of the mantissa is counted back from the end of the line, while the
					// other positions are counted from the start.
					int index2 = lastLine.length() - 23;
					int index3 = 39;
					int index4 = 41;
					extractedText = lastLine.substring(index1, index2);
					extractedText2 = lastLine.substring(index3, index4);
					double snEnergy = Double.parseDouble(extractedText);
					int power = Integer.parseInt(extractedText2);
					
					//apply the exponent of the scientific notation
					
					int powerOfTen = 1; int powersOfTen = 1;
					// A non-positive exponent leaves the factor at 1. For example, mantissa -0.12
					// with exponent 2 gives -12.
					for (int index = 0; index < power; index++)
					{
						powerOfTen *= 10;
						powersOfTen = powerOfTen;
					}
					
					double energy = snEnergy * powersOfTen;
					
					// The window is symmetric: the absolute distance from the lowest energy must
					// be below energyDifference.
					if (Math.abs(energy - overallEnergy) < energyDifference)
					{
						energies.add(energy);
						Individual individual = new Individual(POSCAR1);
						fittestIndividualList.add(individual);
					}
				}
			}
			
			uniqueFittestIndividuals = getUniqueStructures(fittestIndividualList);
			if (uniqueFittestIndividuals.size() < (int)(0.2 * m_populationSize)) energyDifference += 0.1;
		}
		System.out.println("Found " + uniqueFittestIndividuals.size() +
				" unique structures within " + energyDifference + " eV of the lowest " +
						"energy structure");
		
		for (int uniqueIndividual = 0; uniqueIndividual < uniqueFittestIndividuals.size(); uniqueIndividual++)
		{
			Structure structure = uniqueFittestIndividuals.get(uniqueIndividual).getStructure();
			POSCAR out = new POSCAR(structure);
			out.useDirectBasis(false);
			String outDirectory = clusterDirectory + "unique_structures/" + (uniqueIndividual+1) + "/";
			File directory = new File(outDirectory);
			directory.mkdirs();
			String output = outDirectory + "POSCAR";
			out.writeFile(output);
		}
	}
	
	/**
	 * Function for getting rid of identical structures found
	 * @param fittestIndividuals Input of all fittest found structures
	 * @return A list with only unique structures within the input.
	 */
	public ArrayList<Individual> getUniqueStructures(ArrayList<Individual> fittestIndividuals)
	{
		// Duplicates are marked null in the input list itself and then removed, so the caller's
		// list is changed. The first of each group of identical structures survives, and order is
		// kept.
		ArrayList<Individual> uniqueFittestIndividuals = new ArrayList<Individual>();
		
		for (int individualNum = 0; individualNum < fittestIndividuals.size(); individualNum++)
		{
			boolean willContinue = true;
			for (int otherIndividualNum = individualNum +1;
					otherIndividualNum < fittestIndividuals.size();
					otherIndividualNum++)
			{
				if (fittestIndividuals.get(individualNum) == null)
				{
					break;
				}
				// Moves past entries already marked as duplicates. It stops the inner scan if only
				// nulls remain.
				while (fittestIndividuals.get(otherIndividualNum) == null)
				{
					if (otherIndividualNum == fittestIndividuals.size()-1)
					{
						willContinue = false;
						break;
					}
					otherIndividualNum++;
				}
				
				if (!willContinue)
					break;
				Individual individualA = fittestIndividuals.get(individualNum);
				Individual individualB = fittestIndividuals.get(otherIndividualNum);
				
				boolean isUnique = individualA.isUnique(individualB);
				if(!isUnique)
				{
					fittestIndividuals.set(otherIndividualNum, null);
				}
			}
		}
		
		for (int individualNum = 0; individualNum < fittestIndividuals.size(); individualNum++)
		{
			if (fittestIndividuals.get(individualNum) == null)
			{
				fittestIndividuals.remove(individualNum);
				// Steps back after a removal so the element shifted into this index is checked
				// too.
				individualNum--;
			}
		}
		
		uniqueFittestIndividuals = new ArrayList<Individual>(fittestIndividuals);
		
		return uniqueFittestIndividuals;
	}
}
