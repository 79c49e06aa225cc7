/*
 * Fits a cluster expansion. It loads or builds the ECI input, output and update files and the
 * FSPECS file, turns per-structure weights into a weighted least-squares fitter, picks which
 * cluster groups are active, and writes the fitted coefficients back into the expansion. File
 * locations and method names come from the nested parameter parser, which carries a built-in
 * default for each key. The methods chain as follows: weights from getWeights, forced, candidate
 * and initial groups from the ECI input, the search in findActiveClusters, then
 * fitECILeastSquares, makeECIOut and writeECIOut. Fatal problems are logged through Status and end
 * the process with System.exit.
 */
package quadenor.app.ce.anton;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import quadenor.engine.monte.GroundStateRecorder;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.engine.monte.metropolis.Metropolis;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.ECIIn;
import quadenor.io.clusterexpansion.ECIOut;
import quadenor.io.clusterexpansion.FSPECS;
import quadenor.model.linear.LeastSquaresFitter;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.clusters.ClusterSelector;
import quadenor.structure.decorate.function.ce.structures.StructureList;
import quadenor.structure.function.ce.structures.ClustStructureData;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

/**
 * Holds the parsed ECI parameters and the cached file objects for the process; the private
 * constructor means every instance comes from getModule.
 */
public class CEECIModule
	{
	/**
	 * Shared instance created by the first getModule call; later calls return it and ignore the
	 * parameters they pass, so the first caller fixes the configuration.
	 */
	private static CEECIModule MODULE_INSTANCE;
	private Parameters m_Parameters;
	private ECIParam m_ECIParam;
	private ECIIn m_ECIIn;
	/**
	 * Unlike the other cached files, this one is never read from disk; only makeECIUpdate sets it,
	 * so it must run before writeECIUpdate.
	 */
	private ECIIn m_ECIUpdate;
	private FSPECS m_FSPECS;
	private ECIOut m_ECIOut;

	private CEECIModule(Parameters parameters)
		{
		m_Parameters = parameters;
		m_ECIParam = new ECIParam(parameters);
		}

	public static CEECIModule getModule(Parameters parameters)
		{
		if(MODULE_INSTANCE == null)
			{
			MODULE_INSTANCE = new CEECIModule(parameters);
			}
		return MODULE_INSTANCE;
		}

	/**
	 * The ECI input file is read only on first use. After makeECIIn or readECIInFile, the cached
	 * object is returned, so later edits to the file on disk are not seen by this module.
	 */
	public ECIIn getECIIn()
		{
		if(m_ECIIn == null)
			{
			readECIInFile();
			}
		return m_ECIIn;
		}
	
	public ECIOut getECIOut()
		{
		if(m_ECIOut == null)
			{
			readECIOutFile();
			}
		return m_ECIOut;
		}

	public FSPECS getFSPECS()
		{
		if(m_FSPECS == null)
			{
			readFSPECSFile();
			}
		return m_FSPECS;
		}

	public void makeECIOut(ClusterGroup[] activeGroups)
		{
		m_ECIOut = new ECIOut(activeGroups);
		}

	public void writeECIOut()
		{
		// If neither makeECIOut nor readECIOutFile has set m_ECIOut, writeFile throws
		// NullPointerException, which the RuntimeException handler below turns into a logged error
		// and exit.
		String eciOutLocation =m_ECIParam.getECIOutLocation(); 
		Status.flow("Writing eci out file to " + eciOutLocation + "...");
		try
			{
			m_ECIOut.writeFile(eciOutLocation);
			} 
		catch(RuntimeException e)
			{
			Status.error("Error writing ECI out file: " + e);
			System.exit(-1);
			}
		}
	
	public void makeECIIn(ClusterExpansion ce)
		{
		// The default inclusion state given to the new ECI input is decoded from
		// DEFAULT_ECI_INCLUSION, which is IGNORE unless configured.
		m_ECIIn = new ECIIn(ce, getDefaultECIInclusionValue());
		}
	
	public void writeECIIn()
		{
		String fileName = m_ECIParam.getECIInLocation();
		Status.flow("Writing ECI infile to " + fileName + "...");
		try
			{
			m_ECIIn.writeFile(fileName);
			} 
		catch(IOException e)
			{
			Status.error(e.toString());
			System.exit(-1);
			}
		}
	
	public void makeECIUpdate(ClusterExpansion ce, ClusterGroup[] candidateGroups, ClusterGroup[] includeGroups)
		{
		// Starts from the ignore state, marks each candidate group by group number, then each
		// include group, so the include marks are applied after the candidate marks.
		m_ECIUpdate = new ECIIn(ce, ECIIn.IGNORE_ECI());
		for(int candidateNum = 0; candidateNum < candidateGroups.length; candidateNum++)
			{
			m_ECIUpdate.setCandidateGroup(candidateGroups[candidateNum].getGroupNumber());
			}
		for(int includeNum = 0; includeNum < includeGroups.length; includeNum++)
			{
			m_ECIUpdate.setIncludeGroup(includeGroups[includeNum].getGroupNumber());
			}
		}
	
	public void writeECIUpdate()
		{
		String fileName = m_ECIParam.getECIUpdateLocation();
		Status.flow("Writing ECI update file to " + fileName + "...");
		try
			{
			m_ECIUpdate.writeFile(fileName);
			} 
		catch(IOException e)
			{
			Status.error(e.toString());
			System.exit(-1);
			}
		}
	
	public void readECIInFile()
		{
		String fileName = m_ECIParam.getECIInLocation();
		Status.flow("Reading ECI infile from " + fileName + "...");
		m_ECIIn = new ECIIn(fileName);
		}
	
	public void readECIOutFile()
		{
		String fileName = m_ECIParam.getECIOutLocation();
		Status.flow("Reading ECI out file from " + fileName + "...");
		m_ECIOut = new ECIOut(fileName);
		}

	public void readFSPECSFile()
		{
		String fileName = m_ECIParam.getFSPECSLocation();
		Status.flow("Reading FSPECS file from " + fileName + "...");
		m_FSPECS = new FSPECS(fileName);
		}
	
	public int getDefaultECIInclusionValue()
		{
		// Matching trims spaces and ignores case, so " Candidate " selects CANDIDATE_ECI; any word
		// other than the four ends the run.
		String defaultInclusion = m_ECIParam.getDefaultECIInclusion().trim().toLowerCase();
		if(defaultInclusion.equals("include"))
			{
			return ECIIn.INCLUDE_ECI();
			}
		else if(defaultInclusion.equals("candidate"))
			{
			return ECIIn.CANDIDATE_ECI();
			}
		else if(defaultInclusion.equals("ignore"))
			{
			return ECIIn.IGNORE_ECI();
			}
		else if(defaultInclusion.equals("force"))
			{
			return ECIIn.FORCE_ECI();
			}
		else
			{
			Status.error("Unknown eci inclusion state: " + defaultInclusion);
			System.exit(-1);
			}
		// Java requires a value on this path, but System.exit above ends the process before it is
		// reached.
		return 0;
		}
	
	public ClusterGroup[] getForcedGroups(ClusterExpansion ce)
		{
		ECIIn eciIn = getECIIn();
		/** get the maximum size of this array */
		ClusterGroup[] returnArray = new ClusterGroup[eciIn.numForcedGroups()];
		int returnIndex = 0;
		// Group numbers run from 0 through getMaxGroupNumber inclusive. A forced number with no
		// group ends the run, so the array comes up short only when forced numbers lie above that
		// maximum and are never visited. For example, three forced entries with one above the
		// maximum fill two slots, and the array is cut to two.
		for(int groupNum = 0; groupNum <= ce.getMaxGroupNumber(); groupNum++)
			{
			if(eciIn.isGroupForced(groupNum))
				{
				Status.basic("Forcing inclusion of cluster " + groupNum);
				ClusterGroup group = ce.getClusterGroup(groupNum);
				if(group == null)
					{
					Status.error("Forced cluster " + groupNum + " is not known.");
					System.exit(-1);
					}
				returnArray[returnIndex++] = group;
				}
			}
		/** take care if some groups are forced that are not known */
		if(returnIndex < returnArray.length)
			{
			Status.warning("Some forced clusters listed in the ECI_IN file are not known to the cluster expansion.");
			returnArray = (ClusterGroup[])ArrayUtils.truncateArray(returnArray, returnIndex);
			}
		return returnArray;
		}
	
	public ClusterGroup[] getCandidateGroups(ClusterExpansion ce)
		{
		ECIIn eciIn = getECIIn();
		/** get the maximum size of this array */
		ClusterGroup[] returnArray = new ClusterGroup[eciIn.numCandidateGroups()];
		int returnIndex = 0;
		// Same scan as for forced groups. An empty result only warns, and the run continues with
		// no candidates.
		for(int groupNum = 0; groupNum <= ce.getMaxGroupNumber(); groupNum++)
			{
			if(eciIn.isGroupCandidate(groupNum))
				{
				ClusterGroup group = ce.getClusterGroup(groupNum);
				if(group == null)
					{
					Status.error("Candidate cluster " + groupNum + " is not known.");
					System.exit(-1);
					}
				returnArray[returnIndex++] = group;
				}
			}
		/** take care if some candidate groups are not known */
		if(returnIndex < returnArray.length)
			{
			Status.warning("Some candidate clusters listed in the ECI_IN file are not known to the cluster expansion.");
			returnArray = (ClusterGroup[])ArrayUtils.truncateArray(returnArray, returnIndex);
			}
		/** warn if there are no candidate groups */
		if(returnArray.length == 0)
			{
			Status.warning("There are no candidate clusters!  Check the ECI In file.");
			}
		return returnArray;
		}
	
	public ClusterGroup[] getInitialGroups(ClusterExpansion ce)
		{	
		ECIIn eciIn = getECIIn();
		// A positive RANDOM_INITIAL_CLUSTERS overrides the include marks entirely, and the initial
		// set is then drawn at random from the candidate groups.
		int numGroups = m_ECIParam.numRandomInitialClusters();
		if(numGroups > 0)
			{
			return getRandomInitialGroups(ce);
			}
		/** get the max size of the array */
		ClusterGroup[] returnArray = new ClusterGroup[eciIn.numIncludedGroups()];
		int returnIndex = 0;
		// Included groups are collected in ascending group number, and the array is trimmed when
		// included numbers lie above the maximum group number.
		for(int groupNum = 0; groupNum <= ce.getMaxGroupNumber(); groupNum++)
			{
			if(eciIn.isGroupIncluded(groupNum))
				{
				ClusterGroup group = ce.getClusterGroup(groupNum);
				if(group == null)
					{
					Status.error("Included cluster " + groupNum + " is not known.");
					System.exit(-1);
					}
				returnArray[returnIndex++] = group;
				}
			}
		if(returnIndex < returnArray.length)
			{
			Status.warning("Some included groups listed in the ECI_IN file are not known to the cluster expansion.");
			returnArray = (ClusterGroup[])ArrayUtils.truncateArray(returnArray, returnIndex);
			}		
		return returnArray;
		}

	public ClusterGroup[] getRandomInitialGroups(ClusterExpansion ce)
		{
		// Candidates are collected afresh from the ECI input before drawing, including the warning
		// when there are none.
		return getRandomInitialGroups(getCandidateGroups(ce));
		}
	
	public ClusterGroup[] getRandomInitialGroups(ClusterGroup[] candidateGroups)
		{
		int numGroups = m_ECIParam.numRandomInitialClusters();
		Status.flow("Generating a random initial set of " + numGroups + " clusters...");
		ClusterGroup[] returnArray = new ClusterGroup[numGroups];
		// The generator is unseeded, so repeated runs draw different initial sets.
		Random generator = new Random();
		/** fill in the output array */
		for(int returnIndex = 0; returnIndex < returnArray.length; returnIndex++)
			{
			/** get a random cluster group */
			int candidateIndex = generator.nextInt(candidateGroups.length);
			// Each pick is removed from the local candidate array by reassigning it to the result
			// of removeElement, so no group is drawn twice. The configured count must not exceed
			// the number of candidates, because nextInt(0) throws IllegalArgumentException once
			// the array is empty.
			ClusterGroup group = candidateGroups[candidateIndex];
			Status.detail("Adding cluster " + group.getGroupNumber());
			/** add the group to the output array and remove it from the candidate array */
			returnArray[returnIndex] = group;
			candidateGroups = (ClusterGroup[])ArrayUtils.removeElement(candidateGroups, candidateIndex);
			}
		return returnArray;
		}
	
	public ClusterGroup[] findActiveClusters(ClusterExpansion ce, ClusterGroup[] candidateGroups, ClusterGroup[] initialGroups, ClusterGroup[] forcedGroups, double[] weights)
		{
		// The method name is trimmed and lower-cased. "use_given" returns the initial groups
		// unchanged, without building a fitter or applying forced groups.
		String fitMethod = m_ECIParam.getClusterSelectionMethod();
		Status.flow("Finding cluster set with method '" + fitMethod + "' ...");
		fitMethod = fitMethod.trim().toLowerCase();
		if(fitMethod.equals("use_given"))
			{
			/** just use the given groups */
			return initialGroups;
			}
		else
			{
			// The structure mask is built here for the selector; getLeastSquaresFitter rebuilds
			// the same mask from the same weights for its rows.
			boolean[] allowedStructures = getIncludedStructures(ce, weights);
			LeastSquaresFitter initFitter = getLeastSquaresFitter(ce, candidateGroups, weights);
			Status.flow("Checking singularity of input data... ");
			// A trial fit over all candidate groups tests the data. A NaN score marks it singular,
			// and then incremental updates and the no-singular guarantee stay off.
			double score = initFitter.scoreFit();
			if(Double.isNaN(score))
				{
				Status.warning("Input data is singular.  Updates will be slow.");
				}
			else
				{
				/** input is good.  do incremental updates */
				Status.basic("Allowing incremental updates");
				initFitter.setNoSingularGuarantee(true);
				initFitter.allowIncrementalUpdates(true);
				}
			// Clears the variables loaded for the trial fit before the selector takes over the
			// same fitter.
			initFitter.clearVariables();
			/** set up the selector with the forced and initial groups */
			ClusterSelector selector = new ClusterSelector(ce.getStructureList(), candidateGroups, initFitter, allowedStructures);
			// Forced groups are set before the initial groups, and the subgroup constraint from
			// SUBCLUSTER_CONSTRAINT is applied after both.
			selector.forceGroups(forcedGroups);
			selector.activateGroups(initialGroups);
			selector.setSubGroupConstraint(m_ECIParam.useSubGroupConstraint());
			Status.basic("Initial score: " + selector.getValue());
			
			/** do the chosen fit */
			if(fitMethod.equals("greedy_add"))
				{
				greedyAddClusters(selector);
				}
			else if(fitMethod.equals("greedy_remove"))
				{
				greedyRemoveClusters(selector);
				}
			else if(fitMethod.equals("greedy_add_remove"))
				{
				/** alternate greedy adding and removing until removal makes no more changes */
				greedyAddRemoveClusters(selector);
				}
			else if(fitMethod.equals("metropolis"))
				{
				/** do metropolis selection */
				findClustersWithMetropolis(selector);
				}
			/** get the active groups and report them */
			ClusterGroup[] activeGroups = selector.getActiveGroups();
			// Builds a comma list: groups 3, 7 and 9 give "Final clusters included: 3, 7, 9", and
			// an empty set gives "none.". A method name matching none of the four searches leaves
			// the selector at its forced-plus-initial state, and that state is what is reported
			// and returned.
			String groupString = "Final clusters included: "; 
			if(activeGroups.length > 0)
				{
				groupString += activeGroups[0].getGroupNumber();
				}
			else
				{
				groupString += "none.";
				}
			for(int groupIndex = 1; groupIndex < activeGroups.length; groupIndex++)
				{
				groupString += ", " + activeGroups[groupIndex].getGroupNumber();
				}
			Status.basic(groupString);
			return activeGroups;
			}
		}
	
	public void fitECILeastSquares(ClusterExpansion ce, ClusterGroup[] groups, double[] weights)
		{
		Status.flow("Fitting eci...");
		/** get the least squares fitter */
		LeastSquaresFitter fitter = getLeastSquaresFitter(ce, groups, weights);
		/** make the fit */
		double[] coefficients = fitter.getCoefficients();
		/** check the fit */
		if(coefficients == null)
			{
			// A null coefficient array means the fit could not be made, and the run ends because
			// no ECI can be set.
			Status.error("Could not perform least-squares fit.  Check singularity of data.");
			System.exit(-1);
			}
		Status.basic("RMS: " + fitter.getRMSError());
		Status.basic("Leave-one-out CV: " + fitter.getLOOCVScore());
		Status.basic("Unweighted Leave-one-out CV: " + fitter.getUnweightedLOOCVScore());
		/** calculate some additional information and write it to the screen */
		Status.basic("Structure details:");
		// The false argument pairs with the "Unweighted" label printed below. The index counts the
		// fitter's rows, which hold only the included structures, in their original order.
		double[] cvErrors = fitter.getCVErrors(false);
		for(int structNum = 0; structNum < cvErrors.length; structNum++)
			{
			Status.basic("Input structure #" + structNum + ", Value: " + fitter.getOutputValue(structNum) + ", Unweighted LOO CV Error: " + cvErrors[structNum]);
			}
		/** set the ce to the new values */
		ce.setECI(coefficients, groups, true);
		}
	
	protected void findClustersWithMetropolis(ClusterSelector selector)
		{
		Status.flow("Finding clusters using metropolis algorithm...");
		Metropolis metropolis = new Metropolis();
		metropolis.setTemp(m_ECIParam.getClusterSelectorTemp());
		// The iteration count scales with the number of allowed groups: 100 passes over 40 allowed
		// groups give 4000 iterations.
		metropolis.setNumIterations(m_ECIParam.numClusterSelectorIterations() * selector.numAllowedGroups());
		metropolis.setOptimistic(true);
		// The recorded ground state is restored into the selector and rescored, so the tracked and
		// recalculated minimum scores can be compared in the log.
		GroundStateRecorder gs = metropolis.runGroundState(selector);
		Object groundState = gs.getGroundState();
		if(groundState == null)
			{
			Status.error("No ground state found!");
			System.exit(-1);
			}
		Status.basic("Tracked minimum score: " + gs.getMinValue());
		selector.setState(groundState);
		Status.basic("Recalculated minimum score: " + selector.getValue());
		Status.basic("Percentage of events triggered: " + gs.getTriggerRatio());
		}
	
	public boolean[] getIncludedStructures(ClusterExpansion ce, double[] weights)
		{
		StructureList structureList = ce.getStructureList();
		/** depending on the weights assigned to the structures,
		 * get a list of structures that will be included in this fit */
		boolean[] includeStructures = new boolean[weights.length];
		// The mask length follows the weights array, one entry per structure index. A structure is
		// used only when its data exists, its value is not NaN and its weight is strictly greater
		// than zero; a zero, negative or NaN weight leaves it out.
		for(int structNum = 0; structNum < includeStructures.length; structNum++)
			{
			/** get the structure data */
			ClustStructureData knownStructure = structureList.getKnownStructureData(structNum);
			if(knownStructure == null || Double.isNaN(knownStructure.getValue()))
				{
				/** the structure value is unknown, skip this structure */
				continue;
				}
			/** this structure value is defined */
			includeStructures[structNum] = weights[structNum] > 0;
			}
		return includeStructures;
		}
	
	public double[] getIncludedWeights(double[] weights, boolean[] includedStructures)
		{
		/** count the included structures */
		int numIncludedStructures = 0;
		// Works in two passes, counting and then copying, and keeps the original order. For
		// example, the mask {true, false, true} with weights {2, 5, 3} gives {2, 3}. The same mask
		// is passed to getCorrelations and getValues in getLeastSquaresFitter.
		for(int structNum = 0; structNum < includedStructures.length; structNum++)
			{
			if(includedStructures[structNum])
				{
				numIncludedStructures++;
				}
			}
		double[] returnArray = new double[numIncludedStructures];
		int returnIndex = 0;
		for(int structNum = 0; structNum < includedStructures.length; structNum++)
			{
			if(includedStructures[structNum])
				{
				returnArray[returnIndex++] = weights[structNum];
				}
			}
		return returnArray;
		}
	
	protected LeastSquaresFitter getLeastSquaresFitter(ClusterExpansion ce, ClusterGroup[] activeGroups, double[] weights)
		{
		StructureList structureList = ce.getStructureList();
		double origNumStructures = ce.getStructureList().numKnownStructures();
		
		/** depending on the weights assigned to the structures,
		 * get a list of structures that will be included in this fit */
		boolean[] includeStructures = getIncludedStructures(ce, weights);
		Status.basic("Including " + includeStructures.length + " of " + origNumStructures + " structures.");
		/** output the include structures */
		for(int structNum = 0; structNum < includeStructures.length; structNum++)
			{
			if(includeStructures[structNum])
				{
				Status.detail("Including structure " + structNum + " with weight " + weights[structNum]);
				}
			}
		/** now that we know which structures will be included, get the weights corresponding to
		 * the included structures */
		double[] includedWeights = getIncludedWeights(weights, includeStructures);
		/** get the correlations and values for the structures with weights */
		double[][] correlations = structureList.getCorrelations(activeGroups, includeStructures);
		// Correlations, values and weights are all selected by includeStructures, so the three
		// arrays given to the fitter describe the same structures.
		double[] values = structureList.getValues(includeStructures);
		/** get the fitter */
		LeastSquaresFitter fitter = new LeastSquaresFitter(correlations, values, includedWeights);
		/** set the method that will be used to score this fitter */
		String scoreMethod = m_ECIParam.getScoreMethod();
		Status.flow("Setting scoring method to '" + scoreMethod +"'...");
		// Score names are matched after trimming and lower-casing. The default is LOO_CV, and an
		// unknown name ends the run.
		scoreMethod = scoreMethod.trim().toLowerCase();
		if(scoreMethod.equals("rms"))
			{
			fitter.useRMSScore();
			}
		else if(scoreMethod.equals("loo_cv"))
			{
			fitter.useLOOCVScore();
			}
		else if(scoreMethod.equals("unweighted_loo_cv"))
			{
			fitter.useUnweightedLOOCVScore();
			}
		else
			{
			Status.error("Unknown scoring method: " + m_ECIParam.getScoreMethod());
			System.exit(-1);
			}
		return fitter;
		}
	
	public boolean greedyAddClusters(ClusterSelector selector)
		{
		Status.flow("Greedy adding clusters...");
		IMetropolisEvent event = selector.getGreedyActivationEvent();
		// Records whether the selector offered at least one activation, then keeps triggering the
		// event it offers until it returns null. Each step applies only the single event chosen
		// for the current state.
		boolean madeChange = event != null;
		while(event != null)
			{
			event.trigger();
			event = selector.getGreedyActivationEvent();
			}
		return madeChange;
		}
	
	public boolean greedyRemoveClusters(ClusterSelector selector)
		{
		Status.flow("Greedy removing clusters...");
		IMetropolisEvent event = selector.getGreedyDeactivationEvent();
		// The removal pass mirrors greedyAddClusters, triggering deactivation events until the
		// selector offers none.
		boolean madeChange = event != null;
		while(event != null)
			{
			event.trigger();
			event = selector.getGreedyDeactivationEvent();
			}
		return madeChange;
		}
	
	public boolean greedyAddRemoveClusters(ClusterSelector selector)
		{
		Status.flow("Greedy adding and removing clusters...");
		// Runs an add pass and then a remove pass, and repeats the pair while the remove pass
		// changed something. The loop therefore ends after a removal pass that finds nothing to
		// drop.
		boolean added = greedyAddClusters(selector);
		boolean removed = greedyRemoveClusters(selector);
		boolean madeChange = added | removed;
		while(removed)
			{
			added = greedyAddClusters(selector);
			removed = greedyRemoveClusters(selector);
			}
		return madeChange;
		}

	public double[] getWeightsFromFSPECS(ClusterExpansion ce)
		{
		Status.flow("Getting weights from FSPECS...");
		/** get the fspecs */
		FSPECS fspecs = getFSPECS();
		/** get the structurelist from the ce */
		StructureList structureList = ce.getStructureList();
		/** set initial weight values to 1 */
		double[] weights = new double[structureList.numKnownStructures()];
		// Indexed like weights. A slot stays null for a structure whose value is NaN, and the
		// FSPECS loop below looks up structures here by each entry's index.
		ClustStructureData[] keeperStructures = new ClustStructureData[weights.length];
		Arrays.fill(weights, 1.0);
		/** first make changes to the structures on the convex hull */
		int weightIndex = 0;
		// For a structure with a known value that lies on the convex hull, the default weight of 1
		// is replaced by the slope-change weight; every other structure keeps 1.
		for(int structNum = 0; structNum < structureList.numKnownStructures(); structNum++)
			{
			/** get the structure data */
			ClustStructureData structData = structureList.getKnownStructureData(structNum);
			/** make sure the structure value is known */
			if(!Double.isNaN(structData.getValue()))
				{
				/** structure value is known.  is this structure on the convex hull? */
				if(structureList.isOnHull(structNum))
					{
					/** structure is on convex hull.  get its weight from the slope change value in fspecs */
					weights[structNum] = fspecs.getSlopeChangeWeight();
					}
				/** put this structure in the array that will stand for known structures */
				keeperStructures[structNum] = structData;
				weightIndex++;
				}
			}
		/** make changes based on the structures which are listed in the weights part of the fspecs */
		for(int entryNum = 0; entryNum < fspecs.numEntries(); entryNum++)
			{
			/** get the corresponding entry from the keeper structures array */
			int structIndex = fspecs.getStructIndex(entryNum);
			/** get the hull distance */
			double hullDistance = structureList.getHullDistance(keeperStructures[structIndex]);
			// Each entry scales its structure's weight by the entry weight over the hull distance.
			// For example, a weight of 1 with an entry weight of 0.02 and a hull distance of 0.01
			// becomes 2. Listing a structure twice applies both factors, and a zero hull distance
			// gives an infinite or NaN weight by double division.
			weights[fspecs.getStructIndex(entryNum)] *= fspecs.getHullDistanceWeight(entryNum) / hullDistance;
			}
		// One weight per known structure, as getWeights multiplies it with the other sources.
		return weights;
		}

	public double[] getWeights(ClusterExpansion ce)
		{
		Status.flow("Getting weights...");
		// Starts at all ones and multiplies in each configured source in turn, which by default is
		// FSPECS and then ENER_IN.
		double[] returnArray = new double[ce.getStructureList().numKnownStructures()];
		Arrays.fill(returnArray, 1.0);
		/** get the weight sources */
		String[] weightSources = m_ECIParam.getWeightSource();
		/** get the weights corresponding to each weight source */
		for(int sourceNum = 0; sourceNum < weightSources.length; sourceNum++)
			{
			String origWeightSource = weightSources[sourceNum];
			// Sources are matched after trimming and lower-casing; an unknown source only logs a
			// warning, and the product is left unchanged.
			String weightSource = origWeightSource.trim().toLowerCase();
			if(weightSource.equals("ener_in"))
				{
				/** get weights from the ener_in file */
				Status.flow("Getting weights from ener_in file...");
				double[] weights = CEStructuresModule.getModule(m_Parameters).getEnerIn().getWeights();
				returnArray = multiplyWeights(returnArray, weights);
				}
			else if(weightSource.equals("structure_list"))
				{
				/** get weights from the structure list */
				Status.flow("Getting weights from structure_list file...");
				double[] weights = CEStructuresModule.getModule(m_Parameters).getStructureList().getWeights();
				returnArray = multiplyWeights(weights, returnArray);
				}
			else if(weightSource.equals("structure_source"))
				{
				/** get weights from the structure source */
				double[] weights = CEStructuresModule.getModule(m_Parameters).getWeightsFromStructureSource();
				returnArray = multiplyWeights(weights, returnArray);
				}
			else if(weightSource.equals("fspecs"))
				{
				/** get weights from the fspecs file */
				double[] weights = getWeightsFromFSPECS(ce);
				returnArray = multiplyWeights(weights, returnArray);
				}
			else
				{
				Status.warning("Unknown weight source: " + origWeightSource + ". Ignoring.");
				}
			} 
		return returnArray;
		}
	
	protected double[] multiplyWeights(double[] weights1, double[] weights2)
		{
		/** assume one array could be null */
		if(weights1 == null)
			{
			// A null array acts as all ones, so a source that supplies no weights leaves the
			// running product as it was; two nulls give null.
			return weights2;
			}
		else if(weights2 == null)
			{
			return weights1;
			}
		/** multiply them together */
		return MSMath.arrayMultiply(weights1, weights2);
		}
	

/** nested class */
private static class ECIParam extends ParameterParser
	{
	/**
	 * Defaults keyed by parameter name. Each value is an array of lines, so WEIGHT_SOURCE can list
	 * several sources.
	 */
	protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();
	static
		{
		DEFAULT_PARAMS.put("ECI_IN_FILE", new String[] {"eci.in"});
		DEFAULT_PARAMS.put("DEFAULT_ECI_INCLUSION", new String[] {"IGNORE"});
		DEFAULT_PARAMS.put("SUBCLUSTER_CONSTRAINT", new String[] {"TRUE"});
		DEFAULT_PARAMS.put("RANDOM_INITIAL_CLUSTERS", new String[] {"0"});
		DEFAULT_PARAMS.put("WEIGHT_SOURCE", new String[] { "FSPECS", "ENER_IN" });
		DEFAULT_PARAMS.put("FSPECS_FILE", new String[] {"FSPECS"});
		DEFAULT_PARAMS.put("SCORE_METHOD", new String[] {"LOO_CV"});
		DEFAULT_PARAMS.put("CLUSTER_SELECTION_METHOD", new String[] {"USE_GIVEN"});
		DEFAULT_PARAMS.put("CLUSTER_SELECTOR_TEMP", new String[] {"1E-3"});
		DEFAULT_PARAMS.put("CLUSTER_SELECTOR_PASSES", new String[] {"100"});
		DEFAULT_PARAMS.put("ECI_UPDATE_FILE", new String[] {"eci.update"});
		DEFAULT_PARAMS.put("ECI_OUT_FILE", new String[] {"eci.out"});
		}
	
	public ECIParam(Parameters file)
		{
		// The parameters and a label for this parameter group go to the parser base class.
		super(file, "cluster expansion ECI");
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HashMap<String, String[]> getDefaultValues()
		{
		// Supplies the defaults map to ParameterParser.
		return DEFAULT_PARAMS;
		}
	
	public String getECIInLocation()
		{
		return getSingleLineParameter("ECI_IN_FILE");
		}
	
	public String getDefaultECIInclusion()
		{
		return getSingleLineParameter("DEFAULT_ECI_INCLUSION");
		}
	
	public boolean useSubGroupConstraint()
		{
		return isTrue("SUBCLUSTER_CONSTRAINT");
		}
	
	public int numRandomInitialClusters()
		{
		// The default of zero keeps the include marks as the initial set; a positive value
		// switches getInitialGroups to random draws of that many candidates.
		return intValue("RANDOM_INITIAL_CLUSTERS");
		}
	
	public String[] getWeightSource()
		{
		return getParameter("WEIGHT_SOURCE");
		}
	
	public String getFSPECSLocation()
		{
		return getSingleLineParameter("FSPECS_FILE");
		}
	
	public String getScoreMethod()
		{
		return getSingleLineParameter("SCORE_METHOD");
		}

	public String getClusterSelectionMethod()
		{
		return getSingleLineParameter("CLUSTER_SELECTION_METHOD");
		}
	
	public double getClusterSelectorTemp()
		{
		return doubleValue("CLUSTER_SELECTOR_TEMP");
		}
	
	public int numClusterSelectorIterations()
		{
		// The value is read as a number of passes; findClustersWithMetropolis multiplies it by the
		// number of allowed groups to get iterations.
		return intValue("CLUSTER_SELECTOR_PASSES");
		}
	
	public String getECIUpdateLocation()
		{
		return getSingleLineParameter("ECI_UPDATE_FILE");
		}
	
	public String getECIOutLocation()
		{
		return getSingleLineParameter("ECI_OUT_FILE");
		}
	}
}
