package geneticAlgorithm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;
import quadenor.util.arrays.ArrayUtils;

public class Population implements IPopulation {
    private Individual[] m_Individuals;
    private	int m_generationNumber;
	private ArrayList<Double> m_cpuTimes;
	/**
	 * These static fields are shared by every Population, so the last call to getEnergies or
	 * getFitnesses sets them for all instances.
	 */
	private static double m_minEnergy;
	private static double m_maxEnergy;
	private	double m_maxFitnessEnergy;
	private	int m_minEnergyIndividualNumber;
	private Individual m_minEnergyIndividual;
	private double[] m_Fitnesses;
	private	static int m_maxIndividualNumber;
	
	public Population(String element,int individualSize,String createdBy, boolean isRestart) throws IOException {
		// Generate the ground generation.
		
		// Get population size
		int 		populationSize 		= EngineClass.getPopulationSize();
		// The generation number is also stored in the field here because writeFiles reads it back
		// through getPopulationGenerationNum.
		int 		generationNumber 	= m_generationNumber = EngineClass.getGenerationNum();
		Computer 	computer			= EngineClass.getComputer();
		
		//		Create a container for the individuals
		Individual[] individuals = new Individual[populationSize];
		
    	// On restart, individuals are rebuilt from the 1-based directories gen<N>/<k>/POSCAR of
    	// the current generation. The files are then rewritten and the method returns before any
    	// other branch runs.
    	if(isRestart) {
    		// Rebuild the individuals from the POSCAR files of the current generation
    		String clusterDirectory	= computer.getClusterDirectory();
    		for(int individualNumber = 0; individualNumber < populationSize; individualNumber++) {
    			String poscarPath = clusterDirectory+"gen"+generationNumber+"/"+(individualNumber+1)+"/POSCAR";
    			POSCAR poscar = new POSCAR(poscarPath);
    			Individual individual = new Individual(poscar);
       			individuals[individualNumber] = individual;
    		}
    		// Copy the constructed population array to the population class.
    		m_Individuals = (Individual[]) ArrayUtils.copyArray(individuals);
    		m_cpuTimes = new ArrayList<Double>();
    		
    		writeFiles();
    		return;
    		
    	} else if(createdBy == null) {
    	
	        // Unless the population is really small, we can be confident that our structures will be unique.
	        // In these cases, a check will be performed to ensure this.
	        boolean isUnique = false;
	        
	        // The whole population is regenerated until no pair of individuals matches.
	        while(isUnique == false) {
	        
				// Create random populationSize individuals
				for(int individualNum = 0; individualNum < populationSize; individualNum++) {
					// Make a new random individual structure, of width individualSize.
					Individual individual = new Individual(element,individualSize,individualNum); 
					
					// Make sure the new random individual is unique to those that already exist in this population.
					if(individualNum != 0) {
						for(int individualNumber = 0; individualNumber < individualNum; individualNumber++){
							// Regenerate the candidate until it differs from the existing individuals.
							while(individuals[individualNumber].isUnique(individual) == false) {
								individual = new Individual(element,individualSize,individualNum);
								individualNumber = 0;
							}
						}
					}
		       			individuals[individualNum] = individual;
				}
				// Copy the constructed population array to the population class.
				m_Individuals = (Individual[]) ArrayUtils.copyArray(individuals);
	
	    			// Set the current generation number
	    			m_generationNumber = generationNumber;
	    			m_cpuTimes = new ArrayList<Double>();
	        		isUnique = isUnique();
	        }
	        
	        writeFiles();
    	}
    	if("incremental".equals(createdBy)) {
    		String mainDirectory = computer.getMainDirectory();
	        boolean isUnique 	 = false;
	        
	        while(isUnique == false) {
		        int 		individualNumber 	= 0;
		        // Unique structures from the size one smaller seed the population, and random
		        // individuals fill the remaining slots.
		        String		uniqueStructDir		= mainDirectory+element+"/"+(individualSize-1)+"/unique_structures/";
		    	int			numIndividuals 		= computer.countUniqueStructures(uniqueStructDir);
		    	
		    	for(int i=0;i<(numIndividuals-1);i++) {
		    		for(int j=(i+1);j<numIndividuals;j++) {
		    			POSCAR poscarA = new POSCAR(uniqueStructDir+(i+1)+"/POSCAR");
		    			POSCAR poscarB = new POSCAR(uniqueStructDir+(j+1)+"/POSCAR");
		    			poscarA.useDirectBasis(false); poscarB.useDirectBasis(false);
		    			new Individual(poscarA);
		    			new Individual(poscarB);
		    		}
		    	}
		    	
		    	// At most 19 earlier unique structures are used, and slot 19 takes the stable
		    	// structure. This needs a population size of at least 20.
		    	if(numIndividuals >= 20) {
		    		numIndividuals = 19;
				    String			stablePath		= mainDirectory+element+"/"+(individualSize-1)+"/final_structure.vasp";
				    POSCAR			stablePoscar	= new POSCAR(stablePath);
				    stablePoscar.useDirectBasis(false);
				    Structure		stableStructure = new Structure(stablePoscar);
				    Individual		stableIndividual= new Individual(stableStructure);
				    individuals[19] = stableIndividual;
		    	}
		    	while(individualNumber < numIndividuals) {
		    		String poscar = uniqueStructDir+(individualNumber+1)+"/POSCAR";
		    		POSCAR in = new POSCAR(poscar);
		    		in.useDirectBasis(false);
		    		Structure structure = new Structure(in);
		    		Individual individual = new Individual(structure); 
					// Make sure the new individual is unique to those that already exist in this population.
					if(individualNumber != 0) {
						for(int individualNum = 0; individualNum < individualNumber; individualNum++){
							// Regenerate the candidate until it differs from the existing individuals.
							while(individuals[individualNum].isUnique(individual) == false) {
								individual = new Individual(structure);
								individualNum = 0;
							}
						}
					}
		       			individuals[individualNumber] = individual;
		       			individualNumber++;
		    	}
		        int resumedIndividuals = individualNumber;
				for(int individualNum = resumedIndividuals; individualNum < populationSize; individualNum++) {
					// Make a new random individual structure, of width individualSize.
					Individual individual = new Individual(element,individualSize,individualNum); 
		       			individuals[individualNum] = individual;
				}
				// Copy the constructed population array to the population class.
				m_Individuals = (Individual[]) ArrayUtils.copyArray(individuals);
	
	    			m_cpuTimes = new ArrayList<Double>();
	        		isUnique = isUnique();
	        }
	        
	        writeFiles();
    	}
		
	}
	/**
	 * The generation number is taken from EngineClass at construction time.
	 */
	public	Population(Individual[] newIndividuals) {
		
		m_Individuals 		= (Individual[]) ArrayUtils.copyArray(newIndividuals);
		m_generationNumber 	= EngineClass.getGenerationNum();
		m_cpuTimes			= new ArrayList<Double>();
		
	}
	
	public	Population(ArrayList<Individual> allCandidates) {
		int 	generationNumber 	= EngineClass.getGenerationNum();
		int		individualNumber	= 0;
    	int 	totalIndividuals	= EngineClass.getPopulationSize(); 												// totalIndividuals is the total number of lowest energy structures to be put into the new generation.
    	double[] fitnesses 	 		= new double[totalIndividuals]; 												// An array for the numeric fitness values of each chosen candidate.
    	double[] energies 			= new double[allCandidates.size()]; 											// An array for the numeric energy values of each candidate.
    	Individual[] sortedIndividuals 	= new Individual[energies.length]; 										// A sorted array of candidates from the most fit of their energy (lowest to highest) to least fit.
    	ArrayList<Individual> newPopulation = new ArrayList<Individual>();											// This is the array that finally holds the next generation.
    	for(int individualNum=0; individualNum<allCandidates.size(); individualNum++) {									// For all candidates...
    		try {
    			Individual individual = allCandidates.get(individualNum);
    			System.out.println("newPopulation individual: "+individual);
    			System.out.println("Energy: "+individual.getEnergy());
    			// If reading the energy fails, this candidate keeps the array default of 0.0 and
    			// is still sorted with the others.
    			energies[individualNum] = allCandidates.get(individualNum).getEnergy(); 						// Obtain their energy and store it in the energy array.
    		} catch(IOException e) {
    			e.printStackTrace();
    		}																										// This step is meant to get around the IOException.
    	}
    	int[] 		 	map 			= ArrayUtils.getSortPermutation(energies); 									// This method returns an array giving the permutation for the
    																												// sorted array. The array is sorted lowest energy to highest energy.
    	double[] sortedEnergies = new double[energies.length];															// Get a new sorted energy array.
    	for(int individualNum=0;individualNum<energies.length;individualNum++) {										// For all candidates in the energy array
    		sortedEnergies[individualNum] 		= energies[map[individualNum]]; 									// Sort the energy array.
    		System.out.println("sortedEnergies[individualNum]: "+sortedEnergies[individualNum]);
    		sortedIndividuals[individualNum] 	= allCandidates.get(map[individualNum]);
    	}
    	int individualIndex = 0;
    	// This needs enough acceptable candidates in sorted order to fill totalIndividuals.
    	// Otherwise individualIndex runs past the end of sortedIndividuals.
    	while(individualNumber < totalIndividuals) {																// Until the new population is full...
    		System.out.println("newPopulation individualNumber: "+individualNumber);
		    Individual individual 	= sortedIndividuals[individualIndex]; 											// Give the next sorted individual to the next generation if it is unique and dissimilar.
		    boolean isUnique		= true;
    		// A candidate is compared only with individuals already accepted into the new
    		// population.
    		if(newPopulation.size() > 0)																			// If there are already candidates in the next generation...
    			for(int individualNum2=0; individualNum2<individualNumber; individualNum2++) {							// For all individualNumber individuals...
    				Individual otherIndividual = newPopulation.get(individualNum2); 									// Compare the first chosen individual to the rest of the best of the others.
    				if(individual.isUnique(otherIndividual) == false) {												// If the individual is not unique...
    					isUnique	= false;																		// Mark it as not unique.
    				}
    			}
    		// In generation 1, duplicates are accepted, so the population fills with the lowest
    		// energies regardless of uniqueness.
    		if(isUnique || generationNumber == 1) {																	// If unique, or the first generation...
    			newPopulation.add(individual); 																		// Add the unique or first generation individual to the new population array for the next generation.
    			individualNumber++;
    		}
    		individualIndex++;
    	}
    	System.out.println(newPopulation.size());
    	
		Individual[] individuals = new Individual[totalIndividuals];
    	for(int i=0;i<newPopulation.size();i++) {
    		individuals[i] = newPopulation.get(i);
    		// Fitnesses are taken as already computed and are not recalculated for the new
    		// population.
    		fitnesses[i] = newPopulation.get(i).getExistingFitness();
    		System.out.println("new population directory: "+individuals[i].getIndividualDirectory());
    	}
		m_Individuals = (Individual[]) ArrayUtils.copyArray(individuals);
		m_Fitnesses = ArrayUtils.copyArray(fitnesses);
    	
	}
	
	public	Population(int generationNumber) {
			// Only the generation number is set, and all other fields are left unset.
			m_generationNumber	= generationNumber;
	}

	public String 			relaxPopulation() throws IOException, InterruptedException{
		// Get the generation number.
		int generationNumber = getPopulationGenerationNum();
		
		// Grab the computer from the EngineClass
		Computer computer = EngineClass.getComputer();
		
	    String jobID = computer.submitBatchJob(generationNumber);		

	 	return jobID;
	};
	public Individual[] 	getRelaxedPopulation() throws IOException {
		
		Individual[] relaxedIndividuals = new Individual[m_Individuals.length];
		// Each individual is rebuilt from its POSCAR and renumbered 1-based, and the rebuilt array
		// replaces the current population.
		for(int individualNumber = 0; individualNumber < m_Individuals.length; individualNumber++){
			POSCAR poscar = m_Individuals[individualNumber].getIndividualPOSCAR();
			relaxedIndividuals[individualNumber] = new Individual(poscar);
			relaxedIndividuals[individualNumber].setDirectory(individualNumber+1);
		}
			
		m_Individuals = relaxedIndividuals;
		
		return relaxedIndividuals;
		
	};
	public Individual[] 	getSortedPopulation(ArrayList<Individual> allCandidates, ArrayList<Individual> chosenCandidates) throws IOException {
	    
		Individual[] 	sortedIndividuals 	= new Individual[m_Individuals.length];
	    
	    Individual[] 	individuals 		= m_Individuals;
	    // Energies are read before fitnesses, which refreshes the static minimum and maximum
	    // energy and the lowest-energy individual first.
	    double[] 		energies			= getEnergies();
	    double[] 		fitnesses			= getFitnesses(allCandidates, chosenCandidates);
	    double[]		sortedFitnesses		= new double[fitnesses.length];
	    double[]		sortedEnergies		= new double[fitnesses.length];
	    int[] 		 	map 				= ArrayUtils.getSortPermutation(fitnesses);
	    
	    //Creates a new ArrayList of sorted Individuals based on the sorting of the fitnesses.
	    for(int individualNumber = (individuals.length -1);individualNumber>=0;individualNumber--){
	    	// The permutation sorts fitness from lowest to highest, so filling from the back
	    	// leaves the fittest at index 0. Example: fitnesses {0.2, 0.9, 0.5} give map {0, 2,
	    	// 1}, and the result is individuals 1, 2, 0.
	    	int returnedIndex = map[individuals.length -1 -individualNumber];
	    	Individual individual 	= individuals[returnedIndex];
	    	double 	   energy 		= energies[returnedIndex];
	    	double     fitness		= fitnesses[returnedIndex];
	    	
	    	sortedIndividuals[individualNumber] = individual;
	    	sortedEnergies[individualNumber] 	= energy;
	    	sortedFitnesses[individualNumber] 	= fitness;
	    }
	    
    	printGeneration(map,individuals,sortedFitnesses,sortedEnergies);	
	    // Index 0 is the fittest after the reverse fill, so this is the energy of the fittest
	    // individual, not the lowest energy.
	    m_maxFitnessEnergy 	= sortedEnergies[0];
	    
	    return sortedIndividuals;
	};
	
	public Individual		getIndividualWithLowestEnergy(){
		return m_minEnergyIndividual;
	}
	public	int				getIndividualNumberWithLowestEnergy(){
		return m_minEnergyIndividualNumber;
	}
	public static double	getMinimumEnergy(){
		return m_minEnergy;
	}
	public static double 	getMaximumEnergy() {
		return m_maxEnergy;
	}
	public double[]			getFitnesses() {
		return m_Fitnesses;
	}
	public Individual[]		getPopulation() {
		return m_Individuals;
	}
	public	double			getEnergyOfFittestIndiv() {
		return m_maxFitnessEnergy;
	}
	public int				getPopulationGenerationNum() {
		return m_generationNumber;
	}
	public static int		getMaxIndividualNumber() {
		return m_maxIndividualNumber;
	}
	public boolean verifyCompletion(String jobID) throws IOException{
		Computer computer = EngineClass.getComputer();
		boolean isDone	  = false;
		try {
				// An interrupted wait reports the job as not finished.
				isDone	= computer.jobFinished(jobID);
			} catch (InterruptedException e) {
			}
		return isDone;
	}
	public void				collectTimes() throws IOException{
		System.out.println("Collecting times...");
		Computer computer = EngineClass.getComputer();
		ArrayList<Double> times = m_cpuTimes;
		boolean isEmpty			= times.isEmpty();
		int	individualNumber = 0;
		// The first call appends one entry per individual, and later calls add onto the entry at
		// the same index. The population size must therefore match the size used on the first
		// call.
		for(int individualNum = 0; individualNum<m_Individuals.length; individualNum++,individualNumber++) {
			String individualDirectory = m_Individuals[individualNumber].getIndividualDirectory();
			String outcarPath = individualDirectory+"OUTCAR";
			System.out.println("outcarPath: "+outcarPath);
			File outcar = new File(outcarPath);
			if(outcar.exists()) {
				double time = getTime(outcar);
				if(isEmpty == false) {
					double oldTime = times.get(individualNumber);
					double newTime = time+oldTime;
					times.set(individualNumber, newTime);
				} else {
					times.add(time);
				}
					
			}
			else {
				// A missing OUTCAR still adds 0.0, so the list stays aligned with the individual
				// numbers.
				double time = 0.0d;
				if(isEmpty == false) {
					double oldTime = times.get(individualNumber);
					double newTime = time+oldTime;
					times.set(individualNumber, newTime);
				} else {
					times.add(time);
				}
			}
		}
			
		m_cpuTimes = times;
		
		return;
		
	}

	public	double			calculateTime() {
		
		double time = 0.0d;
	    // Get total number of processors used to evaluate this generation.
	    Computer computer = EngineClass.getComputer();
	    // The total processor count is processors per node times the number of nodes.
	    int numProcessors = computer.getNumProcessors()*computer.getNumberOfNodes();
	    // Add up all running times to get the total time taken in CPU time.
	    for(int timeIndex=0;timeIndex<m_cpuTimes.size();timeIndex++) {
	    	time += m_cpuTimes.get(timeIndex);
	    }
	    // Wall time is scaled by processors times nodes. Example: times of 100 and 50 seconds on
	    // 16 processors and 2 nodes give 150 × 32 = 4800 CPU-seconds.
	    double cpuTime = time*numProcessors;
	    System.out.println("Population relaxed in real-time: "+(float)time+" seconds");
		System.out.println("Population relaxed in CPU time: "+(float)cpuTime+" CPU-seconds");
	   
		return cpuTime;
		
	}
	public boolean			isUnique() {
		// Return a true or a false based on whether the population is unique.
		Individual[] individuals = (Individual[]) ArrayUtils.copyArray(m_Individuals);
		boolean isUnique = true;
		// This is a pairwise check that stops at the first matching pair. Populations of zero or
		// one individual count as unique.
		for(int individualNumber = 0; individualNumber < (individuals.length - 1); individualNumber++) {
			for(int otherIndividualNumber = individualNumber + 1; otherIndividualNumber < individuals.length; otherIndividualNumber++){
				Individual individual 		= individuals[individualNumber];
				Individual otherIndividual  = individuals[otherIndividualNumber];
				if(individual.isUnique(otherIndividual) == false){
					isUnique = false;
					return isUnique;
				}
			}
		}

		return isUnique;
		
	};
	private void			printGeneration(int[] map, Individual[] individuals, double[] newFitnesses, double[] newIndividualEnergies) throws FileNotFoundException {
    	int 		generationNumber 		= EngineClass.getGenerationNum();
    	Computer 	computer				= EngineClass.getComputer();
    	String 		clusterDirectory 		= computer.getClusterDirectory();
		String		generationDirectory = clusterDirectory+"gen"+generationNumber+"/";
    	File file 				= new File(generationDirectory+"/Fitnesses.log");
    	PrintWriter pw			= new PrintWriter(file);
    	
	    for(int index = 0; index < individuals.length; index++)
	    	pw.println("Individual "+(map[map.length-1-index]+1)+": fitness: "+newFitnesses[index]+", energy: "+newIndividualEnergies[index]);
    	pw.close();
	    
	};
	private	double[]		getEnergies() throws IOException{
		int individualNumber = 1;
		double energies[] 			= new double[m_Individuals.length];
		Individual[] 		individuals 		=  m_Individuals;
		double energy 					= 0.0;
		double 		   minEnergy 			= Double.POSITIVE_INFINITY;
		double  	   maxEnergy 			= Double.NEGATIVE_INFINITY;
		int 		   lowestEnergyIndividualNumber = 0;
		Individual 	   lowestEnergyIndividual				= null;
		for(int individualNum = 0; individualNum < m_Individuals.length; individualNum++) {
			energy 		= individuals[individualNum].getEnergy(individualNumber++);
			// From the second generation on, slot 0 holds the elitist that writeFiles also saves
			// as CONTCAR. Its stored energy replaces the value just read.
			if(m_generationNumber != 1 && individualNum == 0)
				energy = individuals[individualNum].getExistingEnergy();
			if(energy 	> maxEnergy) {
				maxEnergy 			= energy;
			}
			if(energy 	< minEnergy) {
				minEnergy 			= energy;
				// This number is 1-based. On ties the first individual is kept, and with no
				// individuals the minimum stays positive infinity.
				lowestEnergyIndividualNumber = individualNum+1;
				lowestEnergyIndividual = individuals[individualNum];
			}
			energies[individualNum] = energy;
		}
		m_maxEnergy = maxEnergy;
		m_minEnergy = minEnergy;
	    m_minEnergyIndividualNumber = lowestEnergyIndividualNumber;
	    m_minEnergyIndividual = lowestEnergyIndividual;
	    
	    for(int i=0;i<energies.length;i++) {
	    }
		
		return energies;
		
	};

	private	double[] 		getFitnesses(ArrayList<Individual> allCandidates, ArrayList<Individual> chosenCandidates) throws IOException{
		double[] fitnesses 					= new double[m_Individuals.length];
		Individual[] individuals 			=  m_Individuals;
		double fitness 					= 0.0;
		double 		   maxFitness 			= 0.0;
		int 		   maxIndividualNum		= 0;
		for(int individualNumber = 0; individualNumber < m_Individuals.length; individualNumber++) {
			fitness 		= individuals[individualNumber].getFitness(allCandidates,chosenCandidates);
			// Because the maximum starts at 0.0, the stored number stays 0 when no fitness is
			// positive. Otherwise it is the 1-based number of the first maximum.
			if(fitness 	> maxFitness) {
				maxFitness			= fitness;
				maxIndividualNum	= individualNumber+1;
			}
			fitnesses[individualNumber] = fitness;
		}
		
		m_Fitnesses = ArrayUtils.copyArray(fitnesses);
		m_maxIndividualNumber	= maxIndividualNum;
		
		return fitnesses;
		
	};
	public void				writeFiles() throws IOException {
		System.out.println("Writing files...");
		Individual[] individuals 			= (Individual[]) ArrayUtils.copyArray(m_Individuals);
		int generationNumber 				= getPopulationGenerationNum();
		// Grab the computer from EngineClass
		Computer 	computer 				= EngineClass.getComputer();
		boolean 	endCondition 			= EngineClass.getEndCondition();
		String 		clusterDirectory 		= computer.getClusterDirectory();
		String		gen_directory			= clusterDirectory+"gen"+generationNumber+"/";
		
		for(int individualNumber = 0; individualNumber < individuals.length; individualNumber++){
			boolean isElitist 	= false;
			// The directory depends on this 1-based slot, so it must be set before
			// getIndividualDirectory is called. The restart path reads the same numbering.
			individuals[individualNumber].setDirectory(individualNumber+1);
			System.out.println("Writing directory: "+individuals[individualNumber].getIndividualDirectory());
			// Get the working directory.
			String individualDirectory = individuals[individualNumber].getIndividualDirectory();
			
			// Convert that directory into a File.
			File directory = new File(individualDirectory+"/");
			
			// Make the directories.
			directory.mkdirs();
			
			// Build the POSCAR writer from the structure with vacuum
			Structure structure = individuals[individualNumber].getStructureWithVacuum();
			POSCAR out = new POSCAR(structure);
			// False means Cartesian coordinates rather than fractional ones.
			out.useDirectBasis(false);
			
			// POSCAR Data
			String POSCAR = individualDirectory+"POSCAR";
			
			out.writeFile(POSCAR);
			
			// Only slot 0 in generations after the first is marked elitist, and its POSCAR is also
			// written as CONTCAR.
			if(generationNumber > 1 && individualNumber == 0){
				isElitist = true;
				String CONTCAR = individualDirectory+"CONTCAR";
			
				out.writeFile(CONTCAR);
			}
			
		    computer.makeVaspFiles(individualDirectory,endCondition,isElitist);
			
    	}
		// Batch files are written once, after every individual directory and its VASP files exist.
		computer.makeBatchFiles(gen_directory, generationNumber, endCondition);
	};
	private double			getTime(File outcar) throws IOException {
		// This reads the line 11 lines above the last newline. Example: with 100 newline
		// characters, 89 lines are skipped and line 90 is returned. With fewer than 11 lines,
		// nothing is skipped and the first line is returned.
		int totalLines 	= countLines(outcar)-11;
		String line		= getLine(outcar,totalLines);
		double time		= collectTime(line);
		return time;		
	}
	private double			collectTime(String line) {
		double time = 0.0D;
		try {
			// The time is the 12 characters at columns 45 to 56. A short line, a null line or text
			// that is not a number all give 0.0.
			String string 	= (String) line.subSequence(45, 57);
			time 			= Double.parseDouble(string);
		}
		catch(Exception e) {
			time 			= 0.0D;
		}
		return time;
	}
	private	String			getLine(File outcar, int linesToRead) throws IOException {
        String fileName = outcar.getAbsolutePath();
        FileInputStream fs= new FileInputStream(fileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(fs));
    	for(int i=0;i<linesToRead;i++) {
    		br.readLine();
    	}
        String line = br.readLine();
        br.close();
        return line;
	}
	private int 			countLines(File outcar) throws IOException {
	    String fileName = outcar.getAbsolutePath();
	    InputStream is = new BufferedInputStream(new FileInputStream(fileName));
	    try {
	        byte[] c = new byte[1024];
	        int count = 0;
	        int readChars = 0;
	        boolean empty = true;
	        while ((readChars = is.read(c)) != -1) {
	            empty = false;
	            for (int i = 0; i < readChars; ++i) {
	                if (c[i] == '\n') {
	                    ++count;
	                }
	            }
	        }
	        // A non-empty file with no newline counts as one line, and an empty file counts as
	        // zero. When there are newlines, a final line without one is not counted.
	        int finalValue = (count == 0 && !empty) ? 1 : count;
	        return finalValue;
	    } finally {
	        is.close();
	    }
	}
	private double			getRelativeDifference(Individual firstIndividual, Individual secondIndividual) {
		double[] bondDistance1 = getBondDistances(firstIndividual);
		double[] bondDistance2 = getBondDistances(secondIndividual);
		double numeratorSum = 0.0D;
		double denominatorSum = 0.0D;
		for(int distance = 0; distance < bondDistance1.length; distance++) {
			double difference = Math.abs(bondDistance1[distance] - bondDistance2[distance]);
			numeratorSum+=difference;
			double sum =  bondDistance1[distance]+bondDistance2[distance];
			denominatorSum+=sum;
		}
		// This is the summed absolute difference divided by the mean of the two summed distance
		// lists. Example: {2, 1} against {3, 1} gives 1 / 3.5 ≈ 0.286. Both structures must have
		// at least as many site pairs as the first one.
		double relativeDifference=numeratorSum/(0.5D*denominatorSum);
		return relativeDifference;
	}
	private	double[] 		getBondDistances(Individual individual) {
		Structure structure=individual.getStructure();
		ArrayList<Double> bondDistances = new ArrayList<Double>();
		for(int siteNumber = 0; siteNumber < structure.numDefiningSites()-1; siteNumber++){
			for(int otherSiteNumber = siteNumber+1; otherSiteNumber < structure.numDefiningSites(); otherSiteNumber++){
				//Get the distances between each site.
				double bondDistance 		= structure.getSiteCoords(siteNumber).distanceFrom(structure.getSiteCoords(otherSiteNumber));
				bondDistances.add(bondDistance);
			}
		}
		//Instantiate the array of boxed bond distances
		Double[] bonds = new Double[bondDistances.size()];
		
		//Turns the arrayList into a static Array so it can be sorted
		for(int index =0; index<bonds.length;index++){
			bonds[index] = bondDistances.get(index);
		}
		
		// Sorting longest first makes the comparison independent of site numbering. n sites give
		// n(n-1)/2 distances.
		Arrays.sort(bonds,Collections.reverseOrder());
		
		//Turns the bonds array into a primitive data type and returns it.
		double [] sortedBonds = new double[bonds.length];
		for(int index=0; index<bonds.length;index++){
			sortedBonds[index] = bonds[index];
		}
		return sortedBonds;
	}
}
