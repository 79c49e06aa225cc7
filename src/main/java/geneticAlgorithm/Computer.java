package geneticAlgorithm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import quadenor.io.vasp.POSCAR;

/**
 * Chooses cluster settings from the user name. It writes VASP inputs and batch scripts, submits
 * and polls jobs, and reads results from <working><element>/<size>/gen<N>/<individual>/.
 */
public class Computer {

	private String m_computerName; 
	private String m_workingDirectory;
	private String m_potcarDirectory; 
	private String m_element;
	private int m_individualSize;
	private int m_numProcessors;
	private int m_nodes; 
	private boolean m_isPartial; 
	private boolean m_isRestart; 
	private int m_partialIndividualNumber; 
	private int m_gensWithSameStructure;
	private double m_overallEnergy; 
	private int m_overallGeneration; 
	private int m_overallIndividualNum; 
	private Individual m_overallIndividual; 
	
	public String getComputerName() {
		String computerName = m_computerName;
		return computerName;
	}
	
	public String getMainDirectory(){
		String workingDirectory = m_workingDirectory;
		return workingDirectory; 
	}
	
	public int getNumberOfNodes(){
		int numNodes = m_nodes;
		return numNodes;
	}
	
	public int getGensWithSameStructure(){
		int gensWithSameStructure = m_gensWithSameStructure;
		return gensWithSameStructure; 
	}
	
	public String getClusterDirectory() {
		String algorithmType = EngineClass.getAlgorithmType(); 
		String clusterDirectory = null; // create position for storage of directory 
		if (algorithmType == null){ // if basic algorithm 
			// For example, working directory "/w/", element "Au" and size 20 give "/w/Au/20/". Any
			// algorithm type other than null or "incremental" returns null.
			clusterDirectory = m_workingDirectory + m_element + "/" +  
			m_individualSize + "/";
		}
		else if (algorithmType.equals("incremental")){ // if incremental algorithm
			clusterDirectory = m_workingDirectory + m_element + "/" +  
					m_individualSize + "/" + "inc/";
		}
		return clusterDirectory; 
	}
	
	public String getPotcarDirectory(){
		String potcarDirectory = m_potcarDirectory; 
		return potcarDirectory; 
	}
	
	public double getOverallEnergy(){
		double overallEnergy = m_overallEnergy; 
		return overallEnergy; 
	}
	
	
	public int getOverallIndividualNum(){
		int overallIndividualNum = m_overallIndividualNum; 
		return overallIndividualNum; 
	}
	
	public Individual getOverallIndividual(){
		Individual overallIndividual = m_overallIndividual;
		return overallIndividual; 
	}
	
	public int getOverallGeneration(){
		int overallGeneration = m_overallGeneration; 
		return overallGeneration; 
	}
	
	public int getNumProcessors(){
		int numProcessors = m_numProcessors; 
		return numProcessors; 
	}
	
	public int getPartialIndividualNumber(){
		int individualNumber = m_partialIndividualNumber; 
		return individualNumber; 
	}

	public Computer(String element, int individualSize) {
		
		m_element = element; 
		m_individualSize = individualSize;
		String systemName = null; // create position for storage of system name
		String workingDirectory = null; // create position for storage of directory
		String potcarDirectory = null; // create position for storage of potcar directory
	    int numProcessors = 0; // create position for storage of number of processors
		
		// read user name from system properties
		
		String userName = System.getProperty("user.name");
		
		if (userName.equals("Jane Doe")){ // if computer is my laptop
			systemName = "Windows"; // define laptop system
			workingDirectory = "/Users/Jane Doe/Documents/Research/Input/GA structures/"; 
			potcarDirectory = "/home/gauser1/GA_structures/VASP_POTCARS/PBE.5.4/"+
                    m_element.toString() +"/POTCAR"; // define potcar directory
			// If the plain POTCAR is not a file, the "_sv" variant is used. Its existence is not
			// checked.
			File f = new File(potcarDirectory); 
			if(! f.isFile()){	// if potcar doesn't exist
				potcarDirectory = "/home/gauser1/GA_structures/VASP_POTCARS/PBE.5.4/"+
                        m_element.toString() +"_sv"+"/POTCAR"; // define potcar_sv directory
			}
		}
		
		if (userName.equals("gauser1")){ // if computer is the HHPC
			systemName = "HHPC"; // define HP cluster
			workingDirectory = "/home/gauser1/GA_structures/";
			potcarDirectory = "/home/gauser1/GA_structures/VASP_POTCARS/PBE.5.4/"+
                    					m_element.toString() +"/POTCAR"; 
			// numProcessors stays 0 unless a user-name branch sets it. The branches test distinct
			// names, so at most one applies.
			numProcessors = 12;
			File f = new File(potcarDirectory); 
			if(! f.isFile()){	// if potcar doesn't exist
				potcarDirectory = "/home/gauser1/GA_structures/VASP_POTCARS/PBE.5.4/"+
						m_element.toString() +"_sv"+"/POTCAR"; // define potcar_sv directory
			}
			
		}
		
		if (userName.equals("gauser1@university.example")){ // if computer is MARCC
			systemName = "MARCC"; // define MARCC cluster
			workingDirectory = "/scratch/groups/group01/GA_structures/";
			potcarDirectory = "/home-3/gauser1@university.example/GA_structures/VASP_POTCARS/PBE.5.4/"+
                    m_element.toString() +"/POTCAR"; // define potcar directory
			numProcessors = 12; 
			File f = new File(potcarDirectory); 
			if(! f.isFile()){	// if potcar doesn't exist
				potcarDirectory = "/home-3/gauser1@university.example/GA_structures/VASP_POTCARS/PBE.5.4/"+
						m_element.toString() +"_sv"+"/POTCAR"; // define potcar directory
			}
		}
		
		if (userName.equals("gauser")){ // if computer is TACC
			systemName = "Stampede"; // define Stampede cluster
			workingDirectory = "/work/01234/gauser/GA_structures/";
			potcarDirectory = "/home1/01234/gauser/GA_structures/VASP_POTCARS/PBE.5.4/"+
                    m_element.toString() +"/POTCAR"; // define potcar directory
			numProcessors = 16; 
			File f = new File(potcarDirectory); 
			if(! f.isFile()){	// if potcar doesn't exist
				potcarDirectory = "/home1/01234/gauser/GA_structures/VASP_POTCARS/PBE.5.4/"+
						m_element.toString() +"_sv"+"/POTCAR"; // define potcar directory
			}
		}

		// If no user name matched, the name and directories are null.
		m_computerName = systemName; // set member variable 
		m_workingDirectory = workingDirectory; // set member variable 
		m_potcarDirectory = potcarDirectory; // set member variable 
		m_numProcessors = numProcessors; // set member variable 
		// The float cast avoids integer division before rounding. For example, 30 / 12 = 2.5
		// rounds to 3 nodes, and 5 / 12 = 0.42 rounds to 0, which the check below raises to 1.
		m_nodes = Math.round((float) m_individualSize/m_numProcessors); // determine number of nodes 
		if (m_nodes == 0){ // if there should be 0 nodes
			m_nodes = 1; // there should be 1 node 
		}
		m_isPartial = false; // set member variable 
	}
	 
	/**
	 * A restart is assumed exactly when gen1/ already exists under the cluster directory.
	 */
	public boolean determineRestart(){
		boolean isRestart = false; // declare position for storage of restart boolean
		String clusterDirectory = getClusterDirectory(); // determine cluster directory
		String generationDirectory = clusterDirectory + "gen1/"; // define first gen directory 
		File directory = new File(generationDirectory); // create file for directory 
		boolean directoryExists = directory.isDirectory(); // determine if directory exists 
		if (directoryExists){ 
			isRestart = true; // indicate restart 
		}
		return isRestart; // return restart boolean
	}
	
	public void makeDirectories(){
		// checks the cluster directory; nothing is created
        String CLUSTER = m_workingDirectory + m_element +"/"+m_individualSize+"/"; 
        File dirs = new File(CLUSTER); 
        dirs.isDirectory();
}
	
	public void makeVaspFiles(String filePath, boolean endCondition, boolean isElitist)
			throws IOException { // function to write vasp files to filePaths
		int NCORE = this.getNumProcessors(); // number of processors per node
		// Gamma-point-only k-points, matching the gamma-only VASP binaries named in the batch
		// scripts.
		String KPOINTScontent = "Gamma-point only\n1\nrec\n0 0 0 1"; // set KPOINTS 
		
		// INCAR contains details on how to perform vasp calculation
		
		// basic algorithm
		String INCARcontent = "ISTART = 0\nLCHARG = .FALSE.\nLWAVE = .FALSE.\nPREC = Normal\n" +
				"ALGO = Normal\nIBRION = 2\nNSW= 1000\nPOTIM = 0.1\nISIF = 2\nGGA = PE\n"+ "NCORE = "+ NCORE;
		
		// end condition uses the same INCAR content
		if (endCondition){
			INCARcontent = "ISTART = 0\nLCHARG = .FALSE.\nLWAVE = .FALSE.\nPREC = Normal\n" +
					"ALGO = Normal\nIBRION = 2\nNSW= 1000\nPOTIM = 0.1\nISIF = 2\nGGA = PE\n"+ "NCORE = "+ NCORE;
		}
		
		// create VASP files (INCAR, KPOINTS, and POTCAR)
		File KPOINTS = new File(filePath + "/KPOINTS"); 
		File INCAR = new File(filePath+"/INCAR");
		
		// write KPOINTS file 
		FileWriter fw = new FileWriter(KPOINTS.getAbsolutePath());
		// FileWriter truncates, so existing KPOINTS and INCAR files are replaced.
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(KPOINTScontent);
		bw.close();
		// write INCAR file 
		fw = new FileWriter(INCAR.getAbsolutePath());
		bw = new BufferedWriter(fw);
		bw.write(INCARcontent);
		bw.close();
		// copy POTCAR file 
		copyPotcar(filePath);
		
		// if elitist individual
		if (isElitist){
			// copy OSZICAR from elitist individual 
			copyOszicar(filePath);
		}
	}	
	
	private void copyOszicar(String filePath) throws IOException{
		
		System.out.println("Copying OSZICAR filePath to: " + filePath);
		
		int individualNum = Population.getMaxIndividualNumber(); // determine current elitist individual number
		int generationNum = EngineClass.getGenerationNum(); // determine current generation number
		// The elitist OSZICAR is taken from the previous generation. For example, generation 5
		// copies from gen4/<max individual>/OSZICAR.
		int printedGenerationNum = generationNum - 1; // value will be used to print individual
		
		// determine filepath of OSZICAR to copy
		String elitistOszicar = this.getClusterDirectory() + "gen" + printedGenerationNum  + "/" + individualNum 
				+ "/OSZICAR";
		
		System.out.println("Copying OSZICAR filePath from: " + elitistOszicar);
		
		// copy OSZICAR using system processes
		ProcessBuilder pb = new ProcessBuilder("cp", elitistOszicar, filePath);
		// start() does not wait, so the copy may still be running when this method returns.
		pb.start();
		
	}
	
	
	public void makeBatchFiles(String generationDirectory, int generationNumber, boolean endCondition) 
			throws IOException { // function to make batch file for cluster run

		int individualNumber = 1; // initialize individual number 
		
		// Only the first generation written after start-up (the resumed one on a restart) can resume
		// from the partial individual; the flags are cleared below on every call.
		if (m_isPartial && m_isRestart && generationNumber > 1){ // if partial & restart is true & not gen1
			individualNumber = m_partialIndividualNumber; // set individual number as last partial 
			// individual number
		}
		
		// Individual 1 of every later generation is the carried-over best, so otherwise the loop starts at
		// 2. For example, generation 3 with a population of 10 gives {2..10}.
		else if (generationNumber > 1){ // if not gen1 
			individualNumber = 2; // we do not need to reevaluate first individual (it's the lowest energy 
			// individual from previous generation)
		}
		m_isPartial = false; // declare flags as false
		m_isRestart = false;
		
		int populationSize = EngineClass.getPopulationSize(); // acquire fixed population size
		
		// if computer is HHPC
		if (m_computerName.equals("HHPC")){ 
			// record number of nodes, processors and total processors in correct format
			String nodes = Integer.toString(this.getNumberOfNodes()); 
			String numProcessors = Integer.toString(this.getNumProcessors()); 
			// For example, 3 nodes * 12 processors gives mpirun -np 36.
			String totalProcessors = Integer.toString(this.getNumberOfNodes() * this.getNumProcessors());
			// create batch file 
			String script = "#!/bin/sh\n"
					+ "#SBATCH --partition=shared\n"
					+ "#SBATCH --time=12:00:00\n"
					+ "#SBATCH --job-name=$i\n"
					+ "#SBATCH --nodes=" + nodes +"\n"
					+ "#SBATCH --ntasks-per-node=" + numProcessors + "\n"
					+ "#SBATCH --cpus-per-task=1" + "\n"
					+ "for i in {" + individualNumber + ".." + populationSize + "}" + "\n"
					+ "do" + "\n"
					+ " module load openmpi/intel/1.8.4" + "\n"
					+ " cd " + generationDirectory + "$i" + "\n"
					+ " mpirun -np " + totalProcessors + " /home/gauser2/Software/VASP/vasp.5.4.1-tst/vasp.5.4.1/bin/vasp_gam" + "\n"
					+ "done" + "\n"
					+ "\n";
			
			// create file for script to execute within 
			File scriptFile = new File(generationDirectory + "script.sh");
			// write script file
			FileWriter fw = new FileWriter(scriptFile.getAbsolutePath());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(script);
			bw.close();
		}

		// if computer is MARCC
		if (m_computerName.equals("MARCC")){
			
			// acquire fixed number of nodes from population 
			int nodes = this.getNumberOfNodes();	
			
			// create batch file 
			String script = "#!/bin/sh\n" + "\n" + "for i in {" + individualNumber + ".." + populationSize
					+ "}" + "\n" + "do" + "\n" + "\n" + "#!/bin/bash" + "\n" + "#SBATCH -J job"
					+ "\n" + "#SBATCH -t 12:00:00" + "\n" + "#SBATCH -N " + nodes
					+ "\n" + "#SBATCH -n " + nodes*m_numProcessors + "\n" + "#SBATCH -p shared"
					+ "\n" + "#SBATCH -o " + generationDirectory + "number/$i.log" + "\n"
					+ "#SBATCH -e " + generationDirectory + "number/$i.log" + "\n"
					+ "#SBATCH --mail-user=gauser1@university.example" + "\n" + "#SBATCH --mail-type=begin"
					+ "\n" + "\n" + "cd " + generationDirectory + "$i" + "\n" + "\n"
					+ "module load vasp" + "\n" + "mpirun vasp_gamma " + "\n" + "done" + "\n";
			
			// create file to house script
			File loopFile = new File(generationDirectory + "/script.sh");
			// write script file 
			FileWriter fw = new FileWriter(loopFile.getAbsolutePath());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(script);
			bw.close();
		}

		// if computer is Stampede
		if (m_computerName.equals("Stampede")){
			
			// acquire number of nodes 
			int nodes = this.getNumberOfNodes();
			
			// create script file 
			String script = 
					  "#!/bin/sh" + "\n"
					+ "\n" 
					+ "for i in {" + individualNumber + ".." + populationSize + "}" + "\n"
					+ "do" + "\n" 
					+ "\n"
					+ "#!/bin/bash" + "\n"
					+ "#SBATCH -J job" + "\n"
					+ "#SBATCH -t 12:00:00" + "\n"
					+ "#SBATCH -N " + nodes + "\n"
					+ "#SBATCH -n " + m_numProcessors*nodes + "\n"
					+ "#SBATCH -p normal" + "\n"
					+ "#SBATCH -o " + generationDirectory + "$i/out.log" + "\n"
					+ "#SBATCH -e " + generationDirectory + "$i/error.log" + "\n"
					+ "#SBATCH --mail-user=gauser1@university.example" + "\n"
					+ "#SBATCH --mail-type=begin" + "\n"
					+ "#SBATCH -A ALLOCATION_ID" + "\n"
					+ "\n" 
					+ "cd " + generationDirectory + "$i" + "\n"
					+ "\n" 
					+ "module load vasp/5.3.5" + "\n" 
					+ "ibrun vasp_gamma " + generationDirectory + "number" // ibrun differs
					+ "\n" + "done" + "\n";

			// create file to house script
			File loopFile = new File(generationDirectory + "/script.sh");
			// write script file 
			FileWriter fw = new FileWriter(loopFile.getAbsolutePath());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(script);
			bw.close();
		}
	}
	
	/**
	 * Loops until a job ID string is set. Each branch sets one, so one pass normally ends the
	 * loop.
	 */
	public String submitBatchJob(int generationNumber) throws IOException, InterruptedException{
		
		String jobID = null; // declare position for job ID variable
		
		String generationDirectory = this.getClusterDirectory(); // determine cluster directory 
		generationDirectory = generationDirectory + "gen" + generationNumber + "/"; // generation directory
		
		String computerName = this.getComputerName(); // determine computer name
		
		ProcessBuilder pb = null; // declare position for process builder
		
		// collect number of nodes, processors and jobs in correct form
		String nodes = Integer.toString(this.getNumberOfNodes()); 
		String numProcessors = Integer.toString(this.getNumProcessors()); // not required parameter
		String totalProcessors = null; // must be determined within while loops 
	 
		// while jobID is undetermined
		while (jobID == null){	
			
			// if HHPC is computer 
		if (computerName.equals("HHPC")){		
			
			// declare total processors here
			totalProcessors = Integer.toString(this.getNumberOfNodes() * this.getNumProcessors());
			
			// create process to handle ssh for HHPC
			pb = new ProcessBuilder("ssh", "login", "/usr/bin/sbatch", generationDirectory + "script.sh"); 
			Process p = pb.start(); 
			
			// assign error message from process 
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			String error = sb.toString();
			
			// if process timed out
			while (error.contains("timeout")){
				// Each retry starts a new ssh submission and reads its stderr again. Only the
				// stdout of the last attempt is used for the job ID.
				System.out.println("Script submission contains timeout. Restarting job."); // notify user 
				
				// restart process 
				p = pb.start(); 
				br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				sb = new StringBuilder();
				line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				error = sb.toString();
				
			}
			
			// record  result of process (jobID)
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			sb = new StringBuilder();
			line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			String result = sb.toString();
			String[] split = result.split(" ");
			
			// print get job ID success to user, and log error
			System.out.println("Result = " + result);
			System.out.println("Error = " + error);

			// The job ID is the last space-separated token of stdout. For example, "Submitted
			// batch job 123456" gives "123456". Empty output gives "", which is not null, so the
			// retry loop still ends.
			jobID = split[split.length - 1]; // parse jobID out of result
			
			// Waits one minute after each submission before returning or retrying.
			TimeUnit.MINUTES.sleep(1); // sleep 1 min

			}
		
		
		// if computer is MARCC
		if (computerName.equals("MARCC")){	

			String hostName = this.getHostName(); // determine host name from computer
	        totalProcessors = Integer.toString(Integer.parseInt(nodes) * this.getNumProcessors());
				
	        // create process to handle ssh for MARCC
			pb = new ProcessBuilder("ssh", hostName, "/cm/shared/apps/slurm/current/bin/sbatch", 
					"-t", "48:00:00", "-n", totalProcessors, "-N", nodes, generationDirectory + "script.sh");
			Process p = pb.start();
			
			// wait some time to ensure process completion 
			TimeUnit.SECONDS.sleep(15);
				
			// record result of process 
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			String result = sb.toString();
			jobID = getJobID(result); // isolate jobID from result
			
		}
		
		// if computer is Stampede
		if (computerName.equals("Stampede")){	

			String hostName = "login3";
	        totalProcessors = Integer.toString(Integer.parseInt(nodes) * this.getNumProcessors());

	        // create process to handle ssh & batch job submission 
			pb = new ProcessBuilder("ssh", hostName, "/usr/bin/sbatch", "-t", "48:00:00", "-n", totalProcessors, 
					"-N", nodes, "-p", "normal", "-A", "ALLOCATION_ID", generationDirectory + "script.sh");
			Process p = pb.start();
			
			// sleep to ensure process completion 
			TimeUnit.SECONDS.sleep(20);
			
			// record result of process 
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			String result = sb.toString();
			jobID = getJobID(result); // parse jobID from result
			
		}
		
			
		} 
		return jobID;
	}
		
    public boolean isJobRunning(String jobID) throws InterruptedException, IOException{
    	
    	// Each poll starts with a 30 s pause, so callers looping on this are paced by it.
    	TimeUnit.SECONDS.sleep(30); // wait to ensure completion
    	
        boolean isRunning = false; // initialize boolean
        
        String computerName = this.getComputerName(); // determine computer name
        
        ProcessBuilder pb = null; // declare position for process builder 
        
        String outputFile = null; // declare outputFile
        
        boolean endCondition = EngineClass.getEndCondition(); // determine if last generation

        // if HHPC is the computer
        if (computerName.equals("HHPC")){
        	outputFile = "/home/gauser1/slurm-" + jobID + ".out";
            pb = new ProcessBuilder("/usr/bin/ssh", "login", "squeue", "-u", "gauser1");
            Process p = pb.start();
            p.waitFor();

            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));

                StringBuilder builder = new StringBuilder();
                String line = null;
                while ( (line = reader.readLine()) != null) {
                   builder.append(line);
                   builder.append(System.getProperty("line.separator"));
                }
                
            // record result of process     
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            builder = new StringBuilder();
            String b;
            while ((b = br.readLine()) != null) {
                builder.append(b);
            }
            String result = builder.toString();

        	// determine if job is running 
            if (result.contains(jobID)){
            	isRunning = true;
            }
            if (!result.contains(jobID)){
            	isRunning = false;
            }
        }
 
        // if MARCC is the computer
        if (computerName.equals("MARCC")){
        	outputFile = "/home-3/gauser1@university.example/slurm-" + jobID + ".out"; 

        	// create process builder
            pb = new ProcessBuilder("squeue", "-u", "gauser1@university.example"); 
            Process p = pb.start();
            
            // record result of process, as well as error 
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuilder builder = new StringBuilder();
            String b;
            while ((b = br.readLine()) != null) {
                builder.append(b);
            }
            String error = builder.toString();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            builder = new StringBuilder();
            b = null;
            while ((b = br.readLine()) != null) {
                builder.append(b);
            }
            String result = builder.toString(); 

            // job counts as running if listed, if squeue printed nothing, or on socket timeout
            if (result.contains(jobID) || result.isEmpty() || error.contains("Socket timed out")){
            	isRunning = true;
            }
        }
        
        // if Stampede is the computer 
        if (computerName.equals("Stampede")){
        	outputFile = "/home1/01234/gauser/slurm-" + jobID + ".out"; 
        	
            pb = new ProcessBuilder("/usr/bin/ssh", "login4", "squeue", "-u", "gauser");
            Process p = pb.start();
                
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String b;
            while ((b = br.readLine()) != null) {
                builder.append(b);
            }
            String result = builder.toString();
            
        	// determine if job is running 
            if (result.contains(jobID)){
            	isRunning = true;
            }	
         
        }
        
        // If no cluster branch matched, outputFile is still null at this point.
        File file = new File(outputFile); // create file from output file

        // if output file doesn't exist && is not last generation
        if (!file.exists() && !endCondition){
        	// Until slurm-<jobID>.out appears, the job counts as running, so a queue check that
        	// misses the job does not end the wait. In the last generation, only the queue result
        	// decides.
        	isRunning = true; // assumes that job is still running
        }
        
        return isRunning;
}
    
    
    public boolean jobFinished(String jobID) throws IOException, InterruptedException{
    	
        TimeUnit.SECONDS.sleep(30); // sleep 30 sec
    	
        // Starts as true. Each check below can only clear it.
        boolean isDone = true;
        String outputFile = null;
        String errorFile = null;
        
        String computerName = this.getComputerName(); // determine computer name
        
        boolean endCondition = EngineClass.getEndCondition(); // determine if last generation
        
        // if HHPC is computer 
        if (computerName.equals("HHPC")){
        	outputFile = "/home/gauser1/slurm-" + jobID + ".out";
            File output = new File(outputFile); 
            if (!output.exists()){ // if output file doesn't exist
                isDone = false; // job is not done 
            }
        }
        
        // if MARCC is computer 
        if (computerName.equals("MARCC")){
        	outputFile = "/home-3/gauser1@university.example/slurm-" + jobID + ".out"; 
        }
        
        // if Stampede is computer 
        if (computerName.equals("Stampede")){
        	outputFile = "/home1/01234/gauser/slurm-" + jobID + ".out"; 
        }
       
        File file = new File(outputFile);
        	
        // The job counts as done only when the output file exists, or in the last generation, and
        // none of its lines holds one of the failure markers below.
        if (file.exists() || endCondition){ // if output file exists or last generation
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file))); 
            String line;
            while ((line = br.readLine()) != null) {
                // The if has no braces and governs only the assignment below. One matching line
                // anywhere marks the job as not done.
                if (line.contains("Segmentation fault") || line.contains("error during write") 
                		|| line.contains("failed after launch") || line.contains("CANCELLED") 
                		|| line.contains("Socket timed out") || line.contains("ZHEGV failed"))
                	isDone = false; // job is not done 
            }
        	br.close(); // close buffered reader 
        }
        else isDone = false; // job is not done 
        return isDone;
    } 
	
    public void copyPotcar(String filePath){
        
    	// function to put POTCAR in specified filePath
        // copy POTCAR from designated POTCAR directory to filePath
        ProcessBuilder pb = new ProcessBuilder("cp", m_potcarDirectory, filePath);
        
        // create process to manage copying
        try {
            // A failure to start cp is ignored, and the caller is not told. The copy is not waited
            // for.
            pb.start();
        } catch (IOException e) {

        }
    }	
	
    public int countDirectories(String filePath){
    	
    	// This function counts the numbered subdirectories (generations or individuals)
    	
    	File file = new File(filePath); // direct function at specified file directory 
        int number = 0;
        File[] files = file.listFiles();
        // find() accepts any name containing a digit from 1 to 9, so "gen1", "3" and "10" count,
        // but "0" and "chosen_candidates" do not.
        Pattern pattern = Pattern.compile("[1-9]+");
        // listFiles returns null when filePath is not a readable directory, and then the count is
        // 0.
        if (files != null) {
            EngineClass.getGenerationNum();
            for (int index = 0; index < files.length; index++) {
                if (files[index].isDirectory() && pattern.matcher(files[index].getName()).find()){
                    number++;
                }

            }
            return number; // count number of files/generations
        }
        else return number;
    }
	
   public int countUniqueStructures(String filePath){
        
        // This function counts the number of unique structures 
        File file = new File(filePath);
        int number = 0;
        File[] files = file.listFiles();
        // filePath must name an existing directory, since listFiles returns null otherwise. Every
        // subdirectory is counted, whatever its name.
        for (int index = 0; index < files.length; index++) {
            if (files[index].isDirectory()){
                number++;
            }
        }
        return number; // count number of unique structures
    }
   
   private String getHostName(){
	   
        String hostName = null;
        ProcessBuilder pb = new ProcessBuilder("hostname", "--short");
        try {
            Process p = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Returns the first output line of "hostname --short", or null if the process cannot
            // start or prints nothing.
            hostName = br.readLine();
        } catch (IOException e) {

        }
        return hostName;
    }
   
   // The job ID of an sbatch reply, "Submitted batch job <id>": its last space-separated token, or
   // null for an empty reply, so the submission is tried again.
   private static String getJobID(String reply){
	   String[] split = reply.trim().split(" ");
	   return split[split.length - 1].isEmpty() ? null : split[split.length - 1];
   }
   
   
    public void copyContcars(int generationNumber) throws IOException, InterruptedException{
        
    	// this function copies the contcars to poscars
    	// this is necessary to continue the algorithm after CONTCARs are made
    	
    	String clusterDirectory = this.getClusterDirectory();	// access cluster directory
        String generationDirectory = clusterDirectory + "gen"+generationNumber+"/"; // access generation directory
        // Individual directories are numbered from 1, so directory individualNumber + 1 is used
        // below.
        int totalIndividuals = countDirectories(generationDirectory); // use this value as loop limit

        // for total number of individuals
        for (int individualNumber = 0; individualNumber < totalIndividuals; individualNumber++){

            String contcarPath = generationDirectory + (individualNumber + 1) + "/CONTCAR"; // define contcar path
            String poscarPath = generationDirectory + (individualNumber + 1) + "/POSCAR"; // define poscar path
            File contcar = new File(contcarPath); // create file object based on contcar path
            
            // A missing or empty CONTCAR leaves the existing POSCAR in place.
            if (contcar.exists() && contcar.length() != 0) { // if contcar exists and is not blank

            	// The mv runs over ssh on this host. When m_computerName is "HHPC", it runs on
            	// "login" instead.
            	ProcessBuilder pb = new ProcessBuilder("/usr/bin/ssh", getHostName(), "/bin/mv", contcarPath, poscarPath); // default
            	// if computer is HHPC
            	if (m_computerName.equals("HHPC")){
            		pb = new ProcessBuilder("/usr/bin/ssh", "login", "/bin/mv", contcarPath, poscarPath); 
                }
            	
            	// start process for moving CONTCAR to POSCAR
                pb.start();
                // Each mv is started without waiting for it, and the 2 s pause spaces the moves
                // apart.
                TimeUnit.SECONDS.sleep(2); // sleep briefly 

            }           
            else {	// if it doesn't exist or it is blank 
                continue; // move on to the next individual
            }
        }
    }
    
    /**
     * The INCAR and script.sh are written first because the submission runs that script.sh.
     * individualDirectory must end with "/", since file names are appended directly.
     */
    public String relaxIndividual(String individualDirectory) 
    		throws IOException, InterruptedException{
    	
    	// This function makes the VASP and batch files for reevaluation by VASP 
    	createIndividualVaspFile(individualDirectory);
    	createIndividualBatchFile(individualDirectory);
    	
        // This function submits a batch job
        String jobID = submitIndividualJob(individualDirectory);
        return jobID;
    	
    }
    
        /**
         * Only INCAR is rewritten. Other inputs in the directory are left as they are.
         */
        private void createIndividualVaspFile(String individualDirectory) throws IOException{
	
    	// This function makes the INCAR for the relaxation of an individual
    	
		int NCORE = this.getNumProcessors(); // acquire number of processors 
	
		// INCAR is designed to control the parameters by which VASP runs the calculations
		String INCARcontent = 
						  "ISTART = 0" + "\n" // set constraint on initialization of wavefunctions 
						+ "ICHARG = 2" + "\n" 
						+ "INIWAV = 1" + "\n"
						+ "NELM = 40" + "\n" 
						+ "LCHARG=.FALSE." + "\n" // don't save density and orbitals
						+ "LWAVE=.FALSE." + "\n" // don't save density and orbitals
						+ "NELMIN = 10" + "\n" // minimum number of iterations = 10
						+ "NELMDL = -5" + "\n" // number of nonself-consistent iterations
						+ "EDIFF = 1E-5" + "\n" // accuracy level of self-consistency loop
						+ "PREC = Accurate" + "\n" 
						+ "ALGO = Normal" + "\n"
						+ "IBRION= 2" + "\n" // ionic update scheme=2 (conjugate gradient algorithm)
						+ "NSW= 101" + "\n" 
						+ "EDIFFG = -1E-6" + "\n" // break condition for ionic relaxation			
						+ "ISIF= 2" + "\n" 
						+ "GGA = PE" + "\n" // which exchange-correlation functional to apply (PE = PBE)
						+ "NCORE = " + NCORE; 
				
		// create INCAR file from above INCAR content
		File INCAR = new File(individualDirectory+"INCAR"); 
		FileWriter fw = new FileWriter(INCAR.getAbsolutePath());
		BufferedWriter bw = new BufferedWriter(fw);
		// write INCAR into file 
		bw.write(INCARcontent);
		bw.close(); // close buffered writer 
    }
		
    private String submitIndividualJob(String individualDirectory) throws IOException, InterruptedException{
	 
	   String jobID = null; // initialize position for jobID variable
	   
	   String computerName = this.getComputerName(); // acquire computer name
	   
	   ProcessBuilder pb = null; // create position for process builder variable 

	   // while jobID is undetermined 
	   while (jobID == null){		
		    
		   // if computer is HHPC
		   if (computerName.equals("HHPC")){
			   
				// This branch uses qsub with a PBS script, while the other clusters use sbatch.
				pb = new ProcessBuilder("ssh", "login", "/usr/bin/qsub", "-l", 
					   "walltime=48:00:00", individualDirectory + "script.sh"); 
				Process p = pb.start(); // start process to manage ssh
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String error = sb.toString();
				
				// if error contains timeout error 
				while (error.contains("timeout")){ // error handling
					
					System.out.println("Script submission contains timeout. Restarting job."); 
					 
					p = pb.start(); // restart process 
					br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					sb = new StringBuilder();
					line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					error = sb.toString();			
				}
			
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				sb = new StringBuilder();
				line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String result = sb.toString();
				// Unlike the sbatch branches, the ID here is read from the start of the qsub
				// reply, "<id>.<host>"; an empty reply leaves it undetermined.
				if (!result.isEmpty()) jobID = result.split("\\.")[0]; // jobID is the part of result before the first dot
		   }
			
		   //if computer is MARCC
		   if (computerName.equals("MARCC")){	
			   
			   String hostName = this.getHostName(); // determine host name of computer

				pb = new ProcessBuilder("ssh", hostName, "/cm/shared/apps/slurm/current/bin/sbatch", 
						"-t", "48:00:00", individualDirectory + "script.sh");
				Process p = pb.start(); // create process to manage ssh
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				// store result of process to jobID
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String result = sb.toString();
				jobID = getJobID(result);
		   }
			
			// if computer is Stampede
			if (computerName.equals("Stampede")){	
				
				   String hostName = "login3"; // define specific host name

					pb = new ProcessBuilder("ssh", hostName, "/usr/bin/sbatch", 
							"-t", "48:00:00", "-p", "normal", individualDirectory + "script.sh");
					Process p = pb.start(); // create process to manage ssh 
					// Waits 20 s for sbatch to reply before reading its output.
					TimeUnit.SECONDS.sleep(20); // sleep to wait for process completion 
					
					// store result of process to jobID
					BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					String result = sb.toString();
					jobID = getJobID(result);
			}
	   }
	   
	   return jobID; // return jobID for later use 
	   
}
	
   private void createIndividualBatchFile(String individualDirectory) throws IOException{
       // This function makes the batch file to execute job
        
        int totalProcessors = this.getNumProcessors() * this.getNumberOfNodes(); // determine total number of processors
        
        // for HHPC cluster 
        if (m_computerName.equals("HHPC")){
            
            int nodes = this.getNumberOfNodes(); // acquire number of nodes 
            // ppn=12 matches the 12 processors set in the constructor for this user.
            String script = "#!/bin/tcsh" + "\n"
                    + "#PBS -q batch" + "\n"
                    + "#PBS -l walltime=12:00:00" + "\n"
                    + "#PBS -N sol" + "\n"
                    + "#PBS -l nodes=" + nodes + ":" + "ppn=12" + "\n"
                    + "#PBS -o " + individualDirectory + "out.log" + "\n"
                    + "#PBS -e " + individualDirectory + "error.log" + "\n"
                    + "#PBS -j n" + "\n"
                    + "#PBS -m e" + "\n"
                    + "#PBS -M gauser1@university.example" + "\n"
                    + "\n" 
                    + "cd " + individualDirectory + "\n"
                    + "\n"
                    + "mpirun -np " + totalProcessors + " /data1/group-fs1/bin/vasp.5.4.1.gamma-only" + "\n"
                    + "\n";

            // make batch file 
           
            File scriptFile = new File(individualDirectory + "script.sh"); 
            FileWriter fw = new FileWriter(scriptFile.getAbsolutePath());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(script);
            bw.close();
        }
        
        // for MARCC cluster
        if (m_computerName.equals("MARCC")){
                
                int nodes = this.getNumberOfNodes(); // acquire number of nodes 
                String script = "#!/bin/bash" + "\n"
                        + "#SBATCH -J job" + "\n"
                        + "#SBATCH -t 12:00:00" + "\n"
                        + "#SBATCH -N " + nodes + "\n"
                        + "#SBATCH -n " + nodes*m_numProcessors + "\n"
                        + "#SBATCH -p shared" + "\n"
                        + "#SBATCH -o " + individualDirectory + "out.log" + "\n"
                        + "#SBATCH -e " + individualDirectory + "error.log" + "\n"
                        + "#SBATCH --mail-user=gauser1@university.example" + "\n"
                        + "#SBATCH --mail-type=begin" + "\n"
                        + "\n" 
                        + "cd " + individualDirectory + "\n"
                        + "\n"
                        + "module load vasp" + "\n"
                        + "mpirun vasp_gamma " + "\n"
                        + "done" + "\n";

                // make batch file 
                File loopFile = new File(individualDirectory + "script.sh");
                FileWriter fw = new FileWriter(loopFile.getAbsolutePath());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(script);
                bw.close();
        }
            
        // for Stampede cluster 
        if (m_computerName.equals("Stampede")){	
                
                int nodes = this.getNumberOfNodes(); // acquire number of nodes
                String script = "#!/bin/bash" + "\n"
                        + "#SBATCH -J job" + "\n"
                        + "#SBATCH -t 12:00:00" + "\n"
                        + "#SBATCH -N " + nodes + "\n"
                        + "#SBATCH -n " + m_numProcessors*nodes + "\n"
                        + "#SBATCH -p normal" + "\n"
                        + "#SBATCH -o " + individualDirectory + "out.log" + "\n"
                        + "#SBATCH -e " + individualDirectory + "error.log" + "\n"
                        + "#SBATCH --mail-user=gauser1@university.example" + "\n"
                        + "#SBATCH --mail-type=begin" + "\n"
                        + "#SBATCH -A ALLOCATION_ID" + "\n"
                        + "\n" 
                        + "cd " + individualDirectory + "\n"
                        + "\n" 
                        + "module load vasp/5.3.5" + "\n" 
                        + "ibrun vasp_gamma " + individualDirectory  // ibrun differs
                        + "\n" + "done" + "\n";
                
                // create script file 
                File loopFile = new File(individualDirectory + "script.sh");
                FileWriter fw = new FileWriter(loopFile.getAbsolutePath());
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(script);
                bw.close();
        }
        
    }	
	
  public String getChosenCandidatesDirectory(){	
	  
        // this function determines the name of the directory for chosen candidates	
	  	String clusterDirectory = this.getClusterDirectory();	// acquire cluster directory
	    String chosenCandidatesDirectory = clusterDirectory + "chosen_candidates/"; // generate name for chosen candidates directory
	    File directory = new File(chosenCandidatesDirectory); // create file for directory 
	    // Creating the directory is a side effect of this getter. mkdirs does nothing if it
	    // already exists.
	    directory.mkdirs(); // make directory if it doesn't exist 
	    return chosenCandidatesDirectory; // return directory 
}  
	  
  public boolean determineRelaxationStatus() throws IOException{
        
	  // this function determines whether the current relaxation is partial 
	  
        boolean isPartial = false; // initialize position
        
        String clusterDirectory = this.getClusterDirectory(); // determine cluster directory 
        String generationDirectory = clusterDirectory + "gen1/"; // set gen1 directory
        File cluster = new File(generationDirectory); // create file from directory 
        
        // if the cluster exists 
        if (cluster.exists()){
            
        	// countDirectories also counts "chosen_candidates"? No: it counts only names with a
        	// digit from 1 to 9, so only gen directories are counted here.
        	int numGenerations = countDirectories(clusterDirectory); // this gives the total count of generations 
            // The population size is taken from the number of individual directories in gen1 and
            // applied to every generation.
            int populationSize = countDirectories(clusterDirectory + "gen1/");  
            
            // if generation number is less than total number of generations
            for (int generationNum = 1; generationNum <= numGenerations; generationNum++) {    
                
            	// set initialization value 
            	int startingIndividual = 1;
            	// Later generations start at individual 2, matching the batch loop, which does not
            	// rerun the carried-over individual.
            	if (generationNum > 1){
            		startingIndividual = 2;
            	}
            	
                generationDirectory = clusterDirectory + "gen" + generationNum + "/"; // set generation directory
                // if individual number is less than or equal to population size 
                for (int individualNum = startingIndividual; individualNum <= populationSize; individualNum++) { 
                    
                    String outcarPath = generationDirectory + individualNum + "/OUTCAR"; 
                    
                    // if outcar doesn't exist, then indicate partial run
                    File outcar = new File(outcarPath);
                    // The first missing or unfinished OUTCAR in generation order marks the run as
                    // partial and records its individual number for makeBatchFiles.
                    if (!outcar.exists()) {
                    	System.out.println("outcar doesn't exist: " + outcarPath);
                        isPartial = true; // set partial condition as true and break from loops 
                        m_partialIndividualNumber = individualNum; // store individual number for later use 
                        break;                        
                    }
                    
                    // determine if job done
                    boolean jobDone = jobDone(outcar); 
                    
                    // if the job is not done
                    if ((!jobDone)){
                    	System.out.println("job isn't done: " + outcarPath);
                    	isPartial = true; // set partial boolean to true
                        m_partialIndividualNumber = individualNum; // store individual number for later use 
                        break;
                    }
                }
                
                // if partial run was determined, break from completely 
                if ((isPartial)){
                   break;
                }
            }
        }
        
        // if cluster doesn't exist, then generation needs to be started from the beginning
        else isPartial = true; 
       
		// m_isRestart is only ever set to true here. makeBatchFiles clears it again.
		m_isPartial = isPartial; // set value for member variable
		if (m_isPartial){ 
			m_isRestart = true; // restart generation
		}  
        return isPartial; // return value 
    }
   	   	
    private boolean jobDone(File outcar) throws IOException{
    
    	boolean jobDone = false; 
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(outcar)));
        String line;
        while ((line = br.readLine()) != null) {
            // An OUTCAR counts as finished if either timing footer line appears anywhere in it.
            if (line.contains("Voluntary context switches:") || line.contains("Total CPU time used")) {
            	jobDone = true;
            }
        }
        br.close();
        return jobDone;
   } 
      
 public ArrayList<Double> getCpuTimes() throws IOException{
 
	 ArrayList<Double> cpuTimes = new ArrayList<Double>(); // create array list for storage of CPU times
	 
	 String clusterDirectory = getClusterDirectory(); // determine cluster directory 
	 
	 // access total number of generations 
	 int numberOfGenerations = countDirectories(clusterDirectory);
	 int numGenerations = numberOfGenerations; // default value 
	 
	 // if restart 
	 if (m_isPartial){
		// A partial run's last generation is left out, because its OUTCARs may be missing or
		// incomplete.
		numGenerations = numberOfGenerations - 1; // don't include last partial generation
	 }
	 
	 int numProcessors = getNumberOfNodes() * getNumProcessors(); // acquire number of processors

	 int populationSize = countDirectories(clusterDirectory + "gen1/"); // acquire total of individuals in a population

    for (int generationNum = 1; generationNum <= numGenerations; generationNum++) {    
	 
        String generationDirectory = clusterDirectory + "gen" + generationNum + "/"; // set generation directory 
        // Slots that are not filled stay 0. For later generations this is slot 0, so the
        // carried-over individual adds no time.
        double[] individualTime = new double[populationSize];
	 
        // set starting value
		int individualNumber = 1;
		if (generationNum > 1){
			individualNumber = 2;
		}
        
        for (int individualNum = individualNumber; individualNum <= populationSize; individualNum++) {   // for all individuals  
       
        String outcarPath = generationDirectory + individualNum + "/OUTCAR";
        File outcar = new File(outcarPath);
        double time= getTime(outcar);
        // Wall time times total cores. For example, 120.5 s * 36 gives 4338 CPU-seconds.
        double cpuTime = time*numProcessors; // convert to time to CPU time 
        
        // Individual numbers are 1-based and the array is 0-based.
        individualTime[individualNum-1] = cpuTime; // store CPU time to array 
        
        }
       double totalTime = 0;
       for (int individualNum = 0; individualNum < individualTime.length; individualNum++) { // for all individuals 
           totalTime += individualTime[individualNum]; // add time to totalTime
       }
         
         cpuTimes.add(totalTime); // add total CPU time to CPU times
 
 	 }
    
     return cpuTimes; // return CPU times for future use 
 
 }
 
   /**
    * The time is read from a fixed line position near the end of OUTCAR.
    */
   private double getTime(File outcar) throws IOException{
  
	 int totalLines = countLines(outcar); // find how many lines are in the outcar
	 // Reads the line 11 lines short of the newline count, where the timing figure sits. If the
	 // file has fewer than 11 lines, the count is negative, the skip loop does nothing, and the
	 // first line is read.
	 int linesToRead = totalLines - 11; // this is  where we'll find our time
	 String line = getLine(outcar, linesToRead); // store line near the end of the file
	 double time = collectTime(line); // collect the xxx.x time number
	 return time;
   
 }

   private double collectTime(String line){
	   
   double time = 0;
   try{
   // Takes characters 50 to 56. A null line, a line shorter than 57 characters or text that is not
   // a number all fall through to the catch and give 0.
   String string = (String) line.subSequence(50, 57); // do this for most outcars/XXX.X form
   time = Double.parseDouble(string); // make the number a double
   }
   catch (Exception e){
   time = 0;
   }
   return time; // return the double
   
    }

	private String getLine(File outcar, int linesToRead) throws IOException{
	 
	String fileName = outcar.getAbsolutePath(); // this command will allow us to read out file
	FileInputStream fs = new FileInputStream(fileName);  // grab our outcar file and 
    BufferedReader br = new BufferedReader(new InputStreamReader(fs)); // split it into lines
	 // Skips linesToRead lines and returns the next one, or null if the file ends first.
	 for(int i = 0; i < linesToRead; i++){ // for the number of lines in we want to read
		 br.readLine(); // make the reader move down a line
	 } // end for
	String line = br.readLine(); // read the target line
	br.close(); // close up the buffered reader...
	return line; // ...and return the line we just read.
    }
	 
	private int countLines(File outcar) throws IOException{
	 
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
        // A non-empty file with no newline counts as one line. For example, "abc" gives 1 and
        // "a\nb\n" gives 2.
        if (count == 0 && !empty){
            count = 1;
        }
        return count;
    } finally {
        is.close();
    }
   } 
 
  /**
   * Reads back the parents chosen so far from chosen_candidates/<k>/POSCAR, k = 1, 2, ..., in order.
   */
  public ArrayList<Individual> getChosenCandidates() throws IOException {
        ArrayList<Individual> chosenCandidates = new ArrayList<Individual>();
        String directory = getChosenCandidatesDirectory();
        for (int k = 1; new File(directory + k + "/POSCAR").isFile(); k++)
            chosenCandidates.add(new Individual(new POSCAR(directory + k + "/POSCAR")));
        return chosenCandidates;
 }
 
   /**
    * Reads back every evaluated candidate: gen<g>/<k>/POSCAR of each generation that has its
    * Fitnesses.log, with the fitness recorded there, and with its own directory so that getEnergy()
    * reads its own OSZICAR.
    */
   public ArrayList<Individual> getAllCandidates() throws IOException {
        ArrayList<Individual> allCandidates = new ArrayList<Individual>();
        String clusterDirectory = getClusterDirectory();
        int populationSize = countDirectories(clusterDirectory + "gen1/");
        for (int generationNum = 1; generationNum <= countDirectories(clusterDirectory); generationNum++) {
            File log = new File(clusterDirectory + "gen" + generationNum + "/Fitnesses.log");
            if (!log.isFile())
                continue;
            double[] fitnesses = new double[populationSize + 1]; // lines "Individual k: fitness: f, energy: e"
            for (String line : java.nio.file.Files.readAllLines(log.toPath()))
                fitnesses[Integer.parseInt(line.split("[ :,]+")[1])] = Double.parseDouble(line.split("[ :,]+")[3]);
            for (int individualNum = 1; individualNum <= populationSize; individualNum++) {
                String directory = clusterDirectory + "gen" + generationNum + "/" + individualNum + "/";
                Individual individual = new Individual(new POSCAR(directory + "POSCAR"));
                individual.setDirectory(directory);
                individual.setFitness(fitnesses[individualNum]);
                allCandidates.add(individual);
            }
        }
        return allCandidates;
   }
 
   /**
    * Also sets m_overallEnergy, m_overallGeneration, m_overallIndividualNum, m_overallIndividual
    * and m_gensWithSameStructure for the getters.
    */
   public ArrayList<Individual> getStableCandidates() throws IOException{
		// this function determines the candidates which display the lowest energy (E0)
		// throughout the algorithm 
	   
        ArrayList<Individual> stableCandidates = new ArrayList<Individual>(); // declare position 
        
        String clusterDirectory = this.getClusterDirectory(); // determine cluster directory 
        int numberOfGenerations = countDirectories(clusterDirectory);
        int numGenerations = numberOfGenerations;
		// As in getCpuTimes, a partial run's last generation is skipped.
		if (m_isPartial){
			numGenerations = numberOfGenerations-1;
		}
        int populationSize = countDirectories(clusterDirectory + "gen1/"); // determine pop size
        int gensWithSameStructure = 0; // the number of generations with no new structure
        int overallGeneration = 0; // generation at end of algorithm
        int overallIndividualNum = 0; // individual num at end of algorithm
        int numIndividual = 0; // native individual count
        Individual overallIndividual = null; // overall individual
        double overallEnergy = Double.POSITIVE_INFINITY; // overall energy = infinity
        
        // For all generations 
        for (int generationNum = 1; generationNum <= numGenerations; generationNum++) {    

            String generationDirectory = clusterDirectory + "gen" + generationNum + "/"; // generation directory
            // Individual 1 is read in every generation here, unlike in the CPU time and
            // relaxation-status scans.
            double[] energies = new double[populationSize]; // energies will be measured by OSZICAR
            POSCAR[] poscars = new POSCAR[energies.length]; // poscars will be measured by fingerprints
            
            for (int individualNum = 1; individualNum <= populationSize; individualNum++) {   // for all individuals  
               
                String oszicarPath = generationDirectory + individualNum + "/OSZICAR"; // path for energy files
                String poscarPath = generationDirectory + individualNum + "/POSCAR";
                
                File oszicar = new File(oszicarPath);
                double energy = this.getEnergy(oszicar);
                
                energies[individualNum - 1] = energy;
                poscars[individualNum - 1] = new POSCAR(poscarPath);
            }    
          
            // determine most stable configuration for given generation
            double overallGenEnergy = Double.POSITIVE_INFINITY;
            Individual overallGenIndividual = null;
             // for all individuals in the generation study 
             for (int individualNum = 0; individualNum < energies.length; individualNum++) {  
                 // A strict < keeps the first individual on an energy tie. numIndividual is the
                 // 1-based number of the generation's minimum.
                 if (energies[individualNum] < overallGenEnergy){
                     overallGenEnergy = energies[individualNum];
                     overallGenIndividual = new Individual(poscars[individualNum]);
                     overallGenIndividual.setDirectory(generationDirectory + (individualNum + 1) + "/");
                     numIndividual = individualNum+1;
                 }
             }
                 
            // if generation-most-stable candidate is lower in energy than overall-most-stable candidate
            if (overallGenEnergy < overallEnergy){
                
                // The generation's best is appended before the uniqueness test, so the list also
                // keeps improvements that turn out not to be unique.
                stableCandidates.add(overallGenIndividual);
            
            	// determine whether this structure is unique 
                boolean isUnique = true;
                if (stableCandidates.size() > 1){
                	// size() - 1 leaves out the entry just added, so it is compared only with
                	// earlier entries.
                	for (int individual = 0; individual < stableCandidates.size() - 1; individual++){
                		if (!overallGenIndividual.isUnique(stableCandidates.get(individual))){
                			isUnique = false; 
                			break; 
                		}
                	}
                }
                 // if this candidate is unique, then 
                 if (isUnique) {
                     // The overall best moves only for a lower energy with a unique structure.
                     // Otherwise the stall count below grows.
                     overallEnergy = overallGenEnergy; // define overall energy as current overall gen energy
                     overallGeneration = generationNum; // define overall generation as current generation num 
                     overallIndividualNum = numIndividual;
                     overallIndividual = overallGenIndividual; // define overall individual as current overall gen individual
                     gensWithSameStructure = 0; // there are no generations with same structure
                     m_gensWithSameStructure = 0; // there are no generations with same structure
                    }
	              else if (!isUnique){
	            	  // gensWithSameStructure counts consecutive generations without a new unique
	            	  // improvement and resets to 0 on one.
	            	  gensWithSameStructure = gensWithSameStructure + 1; // number of gens with same structure + 1
	            	  m_gensWithSameStructure = gensWithSameStructure; // number of gens with same structure + 1	                  
	            	  }
                 }
		        else {
		               // A generation whose best energy is no lower than the overall best also
		               // counts as unchanged.
		               gensWithSameStructure = gensWithSameStructure + 1; // number of gens with same structure + 1
			           m_gensWithSameStructure = gensWithSameStructure; // number of gens with same structure + 1			    
		        }
        }
       
        // print this value to user 
        System.out.println("Lowest energy " + overallEnergy + " in generation " + 
                overallGeneration + " found.");
        m_overallEnergy = overallEnergy; 
        m_overallGeneration = overallGeneration;
        m_overallIndividualNum = overallIndividualNum; 
        m_overallIndividual = overallIndividual; 
        
        return stableCandidates; // return stable candidates
  
}
	
 private double getEnergy(File oszicar) throws IOException{
        
 	// This function collects the relaxed energy from the OSZICAR
 	
    String search = "E0= ";  // E0 denotes specified energy
        FileInputStream fis = new FileInputStream(oszicar); 
        BufferedReader br = new BufferedReader(new InputStreamReader(fis)); 
        String extractedText = null; 
        String extractedText2 = null;
        String line;    
        String lastLine = null;
        // Only the last line of OSZICAR is kept, so the energy is always that of the final ionic
        // step. The file needs at least one line, or lastLine stays null.
        while ((line = br.readLine()) != null) {
            lastLine = line; // continue through loop until lastLine is reached
        }   
        // Mantissa runs from column 27 (23 plus the 4 characters of "E0= ") to 23 characters
        // before the line end, so the last line's layout must stay fixed.
        int index1 = 23 + search.length(); // to get the E0 element, start at specified characters after
        int index2 = lastLine.length() - 23; // and end at specified characters before end
        int index3 = 39; // index3 and index4 refer to orders of magnitude
        int index4 = 41;
        extractedText = lastLine.substring(index1, index2); // set first number
        extractedText2 = lastLine.substring(index3, index4); // set second number
        double energy = Double.parseDouble(extractedText); // set energy using substring
        // The exponent comes from columns 39 and 40. y is 10 to the power x for x of 1 or more,
        // and stays 1 for x of 0 or less, because the loop does not run then. For example, x = 2
        // gives energy * 100.
        int x = Integer.parseInt(extractedText2); // set order of magnitude
        br.close(); // close buffered reader
        int y = 1; // initialize y
        for (int index = 0; index < x; index++) {
            y *= 10; 
        }
        energy *= y; // set energy to energy multiplied by y
        return energy; // return energy
    }
   
}
