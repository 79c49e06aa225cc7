/*
 * Manages the structure side of a cluster expansion: it generates supercells, enumerates every
 * allowed decoration of each supercell to collect correlations, loads known structures with their
 * energies into a ClusterExpansion's structure list, and reads or writes the SCEL, con,
 * correlations and energy files. One lazily created instance holds the Parameters, a
 * StructureParam that resolves every file location and option, and cached file objects. Each get
 * method reads its file from the configured location on first use and returns the cached object
 * afterwards. Each write method needs its object to exist first, built in memory by makeSCEL,
 * addCorrelations with makeConFile true or makeCorrelationsList, or read back from disk; otherwise
 * it logs an error and exits the process.
 */
package quadenor.app.ce.anton;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;

import quadenor.app.StructureModule;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.ConFile;
import quadenor.io.clusterexpansion.CorrelationsList;
import quadenor.io.clusterexpansion.Ener;
import quadenor.io.clusterexpansion.EnerIn;
import quadenor.io.clusterexpansion.StructureListFile;
import quadenor.io.structure.SCEL;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.decorate.SiteDecorator;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.structures.StructureList;
import quadenor.structure.function.ce.structures.ClustStructureData;
import quadenor.structure.superstructure.SuperLatticeGenerator;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.arrays.ArrayUtils;

public class CEStructuresModule {


    /**
     * Private so that instances come only from getModule; the StructureParam is built from the
     * same Parameters object that is kept for looking up other modules.
     */
    private CEStructuresModule(Parameters parameters) {
	m_Parameters = parameters;
	m_StructureParam = new StructureParam(parameters);
    }

    /**
     * Returns the single shared instance, creating it on the first call; the parameters passed on
     * any later call are ignored, so the module keeps the Parameters it was first given.
     */
    public static CEStructuresModule getModule(Parameters parameters) {
	if (MODULE_INSTANCE == null) {
	    MODULE_INSTANCE = new CEStructuresModule(parameters);
	}
	return MODULE_INSTANCE;
    }

    /**
     * Lazily reads ENER_IN_FILE on the first call; later calls return the cached object even if
     * the file has changed on disk.
     */
    public EnerIn getEnerIn() {
	if (m_EnerIn == null) readEnerIn();
	return m_EnerIn;
    }

    /**
     * Lazily reads STRUCTURE_LIST_FILE once and caches it; both loadStructuresFromStructuresList
     * and getWeightsFromStructureSource go through this getter.
     */
    public StructureListFile getStructureList() {
	if (m_StructureList == null) readStructureListFile();
	return m_StructureList;
    }

    /**
     * Returns the con file built in memory by addCorrelations when that ran with makeConFile true;
     * otherwise reads CON_FILE from disk on the first call.
     */
    public ConFile getConFile() {
	if (m_ConFile == null) readConFile();
	return m_ConFile;
    }

    /**
     * Returns the SCEL made by makeSCEL if there is one; otherwise reads SCEL_FILE from disk on
     * the first call.
     */
    public SCEL getSCEL() {
	if (m_SCEL == null) readSCEL();
	return m_SCEL;
    }

    public CorrelationsList getCorrelationsList() {
	if (m_CorrelationsList == null) {
	    readCorrelationsList();
	}
	return m_CorrelationsList;
    }
	

    /**
     * Makes superCell file information
     */ 
    public void makeSCEL(int[][][] superToDirects, int[] superCellSizes) {
	// Replaces any SCEL previously read or made; superCellSizes is expected to run parallel to
	// superToDirects, which is what getSuperCellSizes returns.
	m_SCEL = new SCEL(superToDirects, superCellSizes);
    }

    /**
     * Writes the superCell File
     */
    public void writeSCEL() {
	// Because readSCEL also sets m_SCEL, a SCEL read from disk can be written back to the same
	// location without calling makeSCEL.
	if (m_SCEL == null) {
	    Status.error("Cannot write SCEL until it has been internally created.");
	    System.exit(-1);
	}
	try {
	    Status.flow("Writing supercells to file " + m_StructureParam.getSCELLocation() + "...");
	    m_SCEL.writeFile(m_StructureParam.getSCELLocation());
	}
	catch (IOException e) {
	    Status.error("Error writing SCEL file: " + e);
	    System.exit(-1);
	}
    }

    /**
     * The output is indexed the same way as the input, one size per supercell matrix, as computed
     * by SuperLatticeGenerator.getSize; an empty input gives an empty array.
     */
    public int[] getSuperCellSizes(int[][][] superToDirects) {
	int[] returnArray = new int[superToDirects.length];
	for (int size = 0; size < superToDirects.length; size++) {
	    returnArray[size] = SuperLatticeGenerator.getSize(superToDirects[size]);
	}
	return returnArray;
    }

    /**
     * For each considered cell, builds a FastAppliedCE and steps through every allowed decoration.
     * Each decoration's correlations are added to the cluster expansion's structure list unless
     * duplicates are disallowed and a match within tolerance is already there. When makeConFile is
     * true, each added decoration is also recorded in a new ConFile by cell index and decoration
     * ID, so that writeStructureFiles can rebuild it later.
     */
    public void addCorrelations(int[][][] consideredCells, ClusterExpansion ce, boolean makeConFile) {
	// A new ConFile is made only when makeConFile is true; otherwise m_ConFile keeps whatever it
	// held before and nothing is appended to it.
	if (makeConFile) m_ConFile = new ConFile(consideredCells, ce.getAllSigmaSpecies());
	//cell Number just refers to the index in the array considered cells.
	int numCorrelations = 0;
	for (int cellNum = 0; cellNum < consideredCells.length; cellNum++) {
	    int[][] superToDirect = consideredCells[cellNum];
	    FastAppliedCE appliedCE = new FastAppliedCE(ce, superToDirect);
	    SuperStructure superStructure = appliedCE.getSuperStructure();
	    Status.basic("Generated applied cluster expansion for supercell with size " + superStructure.numPrimCells() + " and lattice index " + superStructure.getLatticeIndex());
	    boolean allowDuplicates = m_StructureParam.allowsDuplicateCorrelations();
	    double tolerance = m_StructureParam.getCorrelationTolerance();
	    // Initial states are set before getQuickSigmaStates(null) returns the state array; the
	    // loop below advances that same array in place through incrementSigmaStates.
	    appliedCE.setInitialStates();
	    int[] sigmaStates = appliedCE.getQuickSigmaStates(null);
	    // Done once per cell, before the first getCorrelations call in the loop.
	    appliedCE.activateAllGroups();
	    Status.basic("Iterating over " + appliedCE.numAllowedDecorations() + " lattice decorations.");
	    // A do-while, so the initial decoration is processed before the first increment; the loop
	    // ends when incrementSigmaStates returns false.
	    do {
		// The states must be pushed back into the applied expansion on every pass, because
		// incrementSigmaStates only changed the local array.
		appliedCE.setSigmaStates(sigmaStates);
		double[][] correlations = appliedCE.getCorrelations();
		BigInteger decorationID = appliedCE.getDecorationID(sigmaStates);
		ClustStructureData match;
		// Because of the short-circuit &&, the lookup runs and assigns match only when duplicates
		// are disallowed. It compares against everything already in the structure list, including
		// earlier decorations of this cell and structures from earlier cells.
		if (!allowDuplicates && (match = ce.getStructureList().containsCorrelations(correlations, tolerance)) != null) {
		    Status.detail("Correlations for decoration ID " + decorationID + " are duplicated by correlations for supercell of size " + match.getSize() + ", lattice index " + match.getLatticeNumber() + ", and decoration ID " + match.getDecorationID());
		}
		else {
		    Status.detail("Adding correlations for configuration " + decorationID);
		    // numCorrelations counts only decorations that were added here, so duplicates that
		    // were skipped are not included in the final log total.
		    ce.getStructureList().addCorrelations(appliedCE, false);
		    numCorrelations++;
		    // cellNum is the index into consideredCells, and this is the same index that
		    // writeStructureFiles later passes to getConsideredCell.
		    if (makeConFile) m_ConFile.addCorrelations(cellNum, decorationID, appliedCE.getSigmaConcentations());
		}
	    }
	    while (appliedCE.incrementSigmaStates(sigmaStates));
	}
	Status.basic("Generated correlations for " + numCorrelations + " structures.");
    }

    /**
     * The file location is logged before the null check, so the flow message appears even when the
     * process then exits because no con file was built.
     */
    public void writeConFile() {
	String conFileName = m_StructureParam.getConLocation();
	Status.flow("Writing CON file to " + conFileName + "...");
	if (m_ConFile == null) {
	    Status.error("Cannot write conFile until it has been created internally.");
	    System.exit(-1);
	}
	try {
	    m_ConFile.writeFile(conFileName);
	}
	catch (IOException e) {
	    Status.error("Error writing CON file to " + conFileName + ": " + e);
	    System.exit(-1);
	}
    }

    /**
     * Replaces any con file built in memory by addCorrelations.
     */
    public void readConFile() {
	String conFileName = m_StructureParam.getConLocation();
	Status.flow("Reading con file " + conFileName + "...");
	m_ConFile = new ConFile(conFileName);
    }

    /**
     * Rebuilds every decoration recorded in the con file and writes each one as a structure file.
     * For each considered cell it creates a SuperStructure on the cluster expansion's base
     * structure, applies each stored decoration ID through a SiteDecorator and writes the compact
     * structure through StructureModule. It uses getConFile, so the con file is read from disk
     * when none is held in memory.
     */
    public void writeStructureFiles(ClusterExpansion ce) {
	//The files are named POSCAR.cellIndex.structureIndex (both 1-based), so POSCAR.1.10 is the 10th structure of the first considered cell.
	ConFile conFile = getConFile();
	String vaspFileLocation = m_StructureParam.getStructureDirectory();
	String fileType = m_StructureParam.getStructureFileType();
	File outDirectory = new File(vaspFileLocation);
	Status.flow("Writing files of type " + fileType + " to " + outDirectory.getAbsolutePath() + " ...");
	// A path that exists but is not a directory ends the run, while a missing path is created
	// together with any missing parents.
	if (outDirectory.exists() && !outDirectory.isDirectory()) {
	    Status.error("Output path is not a directory!");
	    System.exit(-1);
	}
	else if (!outDirectory.exists()) {
	    Status.flow("Creating output directory " + vaspFileLocation);
	    outDirectory.mkdirs();
	}
	for (int cellNum = 0; cellNum < conFile.numSuperCellsConsidered(); cellNum++) {
	    int[][] superToDirect = conFile.getConsideredCell(cellNum);
	    SuperStructure superStructure = new SuperStructure(ce.getBaseStructure(), superToDirect);
	    SiteDecorator siteDecorator = new SiteDecorator(ce, superStructure);
	    int numStructs = conFile.numStructuresForCell(cellNum);
	    StructureModule structureModule = StructureModule.getModule(m_Parameters);
	    for (int structNum = 0; structNum < numStructs; structNum++) {
		BigInteger decorationID = conFile.getDecorationID(cellNum, structNum);
		// The decoration is applied through siteDecorator, which was built on superStructure,
		// before the compact structure is taken from superStructure on the next lines.
		siteDecorator.setSigmaStates(decorationID);
		// The directory and the file name are joined with "/", so the third structure of the
		// second cell becomes <dir>/POSCAR.2.3.
		String fileName = outDirectory.getAbsolutePath() + "/POSCAR." + (cellNum +1) + "." + (structNum + 1);
		Structure outStructure = superStructure.getCompactStructure();
		structureModule.writeStructureFile(fileName, fileType, outStructure);
	    }
	}
    }

    /**
     * Collects the correlations of every structure in the cluster expansion's structure list over
     * all cluster groups, including the constant (empty) group only when
     * WRITE_CONSTANT_CORRELATION is true. loadStructuresFromEnerIn reads the same flag, so a list
     * written here is interpreted the same way when it is read back.
     */
    public void makeCorrelationsList(ClusterExpansion ce) {
	boolean includeEmpty = m_StructureParam.writeConstantCorrelation();
	double[][] correlations = ce.getStructureList().getCorrelations(ce.getAllGroups(includeEmpty), false);
	m_CorrelationsList = new CorrelationsList(correlations);
    }

    public void writeCorrelationsList() {
	String corFileName = m_StructureParam.getConCorLocation();
	Status.flow("Writing correlations file to " + corFileName + "...");
	// The correlations list exists only after makeCorrelationsList or readCorrelationsList;
	// without either the process exits here.
	if (m_CorrelationsList == null) {
	    Status.error("Cannot write correlations list until file is created internally");
	    System.exit(-1);
	}
	try {
	    m_CorrelationsList.writeCorrelations(corFileName);
	}
	catch (IOException e) {
	    Status.error("Error writing correlations file to " + corFileName + ": " + e);
	    System.exit(-1);
	}
    }

    /**
     * Replaces any SCEL made by makeSCEL.
     */
    public void readSCEL() {
	String fileName = m_StructureParam.getSCELLocation();
	Status.flow("Reading SCEL information from " + fileName + "...");
	m_SCEL = new SCEL(fileName);
    }
	

    /**
     *  Generates a list of all superlattices to consider.
     */
    public int[][][] generateSuperLattices(SpaceGroup spaceGroup) {
	// The number of periodic lattice directions sets the dimension that each SuperLatticeGenerator
	// works in.
	int[] periodicDimensions = spaceGroup.getLattice().getPeriodicIndices();
	int minSize = m_StructureParam.getMinSupercellSize();
	int maxSize = m_StructureParam.getMaxSupercellSize();
	// This check runs before the negative check, so min -2 with max -3 gives an empty result with
	// a warning rather than an error exit.
	if (minSize > maxSize) {
	    Status.warning("Minimum supercell size exceeds maximum.  No supercells will be generated.");
	    return new int[0][][];
	}
	if (minSize < 0) {
	    Status.error("Cannot generate a supercell with negative size!");
	    System.exit(-1);
	}
	Status.flow("Generating supercells from size " + minSize + " to " + maxSize + "...");
	// One generator per size, stored at index size - minSize; for example, min 2 and max 4 gives
	// three generators at indices 0, 1 and 2.
	SuperLatticeGenerator[] latticeGenerators = new SuperLatticeGenerator[maxSize - minSize + 1];
	int numPotentialCells = 0;
	for (int size = minSize; size <= maxSize; size++) {
	    SuperLatticeGenerator generator = new SuperLatticeGenerator(size, periodicDimensions.length);
	    numPotentialCells += generator.numTotalLattices();
	    latticeGenerators[size - minSize] = generator;
	}
	int[][][] returnArray = new int[0][][];
	for (int size = minSize; size <= maxSize; size++) {
	    Status.basic("Generating supercells of size " + size + ".");
	    SuperLatticeGenerator generator = latticeGenerators[size - minSize];
	    // With REMOVE_EQUIVALENT_SUPERCELLS true, the space group is passed so that the generator
	    // can drop supercells equivalent under its symmetry.
	    int[][][] superToDirects = generator.generateSuperLattices(spaceGroup, m_StructureParam.removeEquivalentSupercells());
	    Status.basic("Generated " + superToDirects.length + " supercells.");
	    // Appending in increasing size order keeps the result grouped by size, smallest first.
	    returnArray = ArrayUtils.appendArray(returnArray, superToDirects);
	}	
	return returnArray;
    }

    /**
     * Writes file ener.clex with predicted results for the structures included in the fit.
     */
    public void writeEnerClex(StructureList structureList, ClusterGroup[] activeGroups, boolean[] includedStructures) {
	// The includedStructures mask selects which structures of the structure list get predicted
	// energies and concentrations written.
	String fileName = m_StructureParam.getEnerPredictedLocation();
	Status.flow("Writing cluster expanded energies for included structures to " + fileName + "...");
	writeEnerClexFile(fileName, structureList, activeGroups, includedStructures);
    }

    /**
     * Writes file ener.orig
     */
    public void writeEnerOrig(StructureList structureList, boolean[] includedStructures) {
	// Writes the stored, not predicted, values for the same included mask that writeEnerClex uses.
	String fileName = m_StructureParam.getEnerOrigLocation();
	Status.flow("Writing original energies for inluded structures to " + fileName + "...");
	writeEnerOrigFile(fileName, structureList, includedStructures);
    }

    /**
     * Writes file nener.clex with predicted results for the structures not included in the fit.
     */
    public void writeNenerClex(StructureList structureList, ClusterGroup[] activeGroups, boolean[] includedStructures) {
	String fileName = m_StructureParam.getNenerPredictedLocation();
	Status.flow("Writing cluster expanded energies for excluded structures to " + fileName + "...");
	// The complement of the included mask, with the same length; for example {true, false, true}
	// becomes {false, true, false}.
	boolean[] excludedStructures = new boolean[includedStructures.length];
	for (int structNum = 0; structNum < excludedStructures.length; structNum++) {
	    excludedStructures[structNum] = !includedStructures[structNum];
	}
	writeEnerClexFile(fileName, structureList, activeGroups, excludedStructures);
    }

    /**
     * Writes the stored values of the structures left out of the fit, using the same complement
     * mask as writeNenerClex.
     */
    public void writeNenerOrig(StructureList structureList, boolean[] includedStructures) {
	String fileName = m_StructureParam.getNenerOrigLocation();
	Status.flow("Writing original energies for excluded structures to " + fileName + "...");
	boolean[] excludedStructures = new boolean[includedStructures.length];
	for (int structNum = 0; structNum < excludedStructures.length; structNum++) {
	    excludedStructures[structNum] = !includedStructures[structNum];
	}
	writeEnerOrigFile(fileName, structureList, excludedStructures);
    }

    public void writeGSLClex(StructureList structureList, ClusterGroup[] activeGroups) {
	// The mask covers every known structure and is true only for those the structure list reports
	// as on the hull.
	boolean[] includedStructures = new boolean[structureList.numKnownStructures()];
	for (int structNum = 0; structNum < includedStructures.length; structNum++) {
	    includedStructures[structNum] = structureList.isOnHull(structNum);
	}
	String fileName = m_StructureParam.getGSLPredictedLocation();
	Status.flow("Writing cluster expanded energies for convex hull structures to " + fileName + " ...");
	writeEnerClexFile(fileName, structureList, activeGroups, includedStructures);
    }

    /**
     * Same hull mask as writeGSLClex, but with stored values instead of predicted ones.
     */
    public void writeGSLOrig(StructureList structureList) {
	boolean[] includedStructures = new boolean[structureList.numKnownStructures()];
	for (int structNum = 0; structNum < includedStructures.length; structNum++) {
	    includedStructures[structNum] = structureList.isOnHull(structNum);
	}
	String fileName = m_StructureParam.getGSLOrigLocation();
	Status.flow("Writing original energies for convex hull structures to " + fileName + " ...");
	writeEnerOrigFile(fileName, structureList, includedStructures);
    }

    /**
     * Concentrations and predicted values come from the structure list for the masked structures,
     * and the mask is passed to Ener along with them. Any IOException ends the process.
     */
    public void writeEnerClexFile(String fileName, StructureList structureList, ClusterGroup[] activeGroups, boolean[] includedStructures) {
	double[][] concentrations = structureList.getConcentrations(includedStructures);
	double[] energies = structureList.predictValues(activeGroups, includedStructures);
	Ener outfile = new Ener(concentrations, energies, includedStructures);
	try {
	    outfile.writeFile(fileName);
	}
	catch (IOException e) {
	    Status.error("Error writing Ener file: " + e);
	    System.exit(-1);
	}
    }

    /**
     * Same as writeEnerClexFile except that the values come from getValues instead of
     * predictValues.
     */
    public void writeEnerOrigFile(String fileName, StructureList structureList, boolean[] activeStructures) {
	double[][] concentrations = structureList.getConcentrations(activeStructures);
	double[] energies = structureList.getValues(activeStructures);
	Ener outfile = new Ener(concentrations, energies, activeStructures);
	try {
	    outfile.writeFile(fileName);
	}
	catch (IOException e) {
	    Status.error("Error writing Ener file: " + e);
	    System.exit(-1);
	}
    }

   /**
     * Reads in and loads structure information from a structure list file.
     * Structure directory is the directory to look for structure files.
     * FileType is the type of structure to generate from the file strings inside the structure list file
     */
    public void loadStructuresFromStructuresList(ClusterExpansion ce) {
	// Each entry's file name is resolved against STRUCTURE_DIRECTORY, parsed as
	// STRUCTURE_FILE_TYPE, and added to the structure list together with that entry's energy.
	Status.flow("Loading structures from structure list file...");
	StructureListFile structureList = getStructureList();
	String fileType = m_StructureParam.getStructureFileType();
	int numStructures = 0;
	String structureDirectory = m_StructureParam.getStructureDirectory();
	// The primitive cell's periodicity comes from CEModule and is passed to every structure read,
	// so all the files are interpreted with the same periodic directions.
	boolean[] primPeriodicity = CEModule.getModule(m_Parameters).getPrimPeriodicity();
	StructureModule structureModule = StructureModule.getModule(m_Parameters);
	for (int entryNum = 0; entryNum < structureList.numEntries(); entryNum++) {
	    String structFileName = structureList.getFileName(entryNum);
	    //Add the structure directory to the front of the structure file name.
	    structFileName = structureDirectory + "/" + structFileName;
	    IStructureData structureData = structureModule.readStructureFile(structFileName, fileType, primPeriodicity);
	    ce.getStructureList().addCorrelations(structureData, structureList.getEnergy(entryNum));
	    numStructures++;
	}
	Status.basic("Loaded " + numStructures + " structures.");
    }

    /**
     * Reads in and loads structure information from a pre-loaded energies file.
     */
    public void loadStructuresFromEnerIn(ClusterExpansion ce) {
	Status.flow("Loading structures from EnerIn file...");
	EnerIn enerIn = getEnerIn();
	CorrelationsList correlationsList = getCorrelationsList();
	boolean emptyIncluded = m_StructureParam.writeConstantCorrelation();
	// emptyIncluded tells the structure list whether the correlations file contains the
	// constant-group column, matching the flag makeCorrelationsList uses when writing it.
	ce.getStructureList().addCorrelations(correlationsList, enerIn, emptyIncluded);
    }

    /**
     * Loads structures into the cluster expansion from the configured structure source.
     */
    public void loadStructuresToCE(ClusterExpansion ce) {
	Status.flow("Loading structures...");
	// The source is trimmed and lower-cased before comparison, so the default "LIST_FILE" or "
	// List_File " both select the list file.
	String structureSource = m_StructureParam.getStructureSource().trim().toLowerCase();
	if (structureSource.equals("list_file")) {
	    loadStructuresFromStructuresList(ce);
	}
	else if (structureSource.equals("ener_in")) {
	    loadStructuresFromEnerIn(ce);
	}
	else {
	    // The error message shows the raw, untrimmed value from the parameters.
	    Status.error("I don't know how to load structures from the source " + m_StructureParam.getStructureSource() + ".");
	    System.exit(-1);
	}
    }

    public void readStructureListFile() {
	String listFileName = m_StructureParam.getStructureListfileLocation();
	Status.flow("Reading from structure list file " + listFileName + " ...");
	m_StructureList = new StructureListFile(listFileName);
    }

    public void readCorrelationsList() {
	String fileName = m_StructureParam.getConCorLocation();
	Status.flow("Reading correlations from " + fileName + " ...");
	m_CorrelationsList = new CorrelationsList(fileName);
    }

    public void readEnerIn() {
	String fileName = m_StructureParam.getEnerInLocation();
	Status.flow("Reading energies from " + fileName + " ...");
	m_EnerIn = new EnerIn(fileName);
    }

    /**
     * Uses the same source selection as loadStructuresToCE, so the weights come from whichever
     * file supplied the structures.
     */
    public double[] getWeightsFromStructureSource() {
	Status.flow("Getting structure weights from structure source...");
	String structureSource = m_StructureParam.getStructureSource().trim().toLowerCase();
	if (structureSource.equals("list_file")) {
	    return getStructureList().getWeights();
	}
	else if (structureSource.equals("ener_in")) {
	    return getEnerIn().getWeights();
	}
	Status.warning("I don't know how to get structure weights from structure source " + m_StructureParam.getStructureSource() + ".  Defaulting to constant weights.");
	// Returns null for an unrecognized source, which the warning describes as falling back to
	// constant weights.
	return null;
    }

    /*----------------------------------------Data----------------------------------------*/

    private static CEStructuresModule MODULE_INSTANCE = null;

    /**
     * Kept so that other modules (StructureModule, CEModule) can be looked up with the same
     * parameters.
     */
    private Parameters m_Parameters;
    private StructureParam m_StructureParam;

    /**
     * Each of these cached file objects starts as null and is filled either by its read method or
     * by its make/add method.
     */
    private CorrelationsList m_CorrelationsList;
    private EnerIn m_EnerIn;
    private StructureListFile m_StructureList;
    private ConFile m_ConFile;
    private SCEL m_SCEL;


    /*-------------------------------Structure parameters--------------------------------*/

    protected static class StructureParam extends ParameterParser {
	/**
	 * Default values for every key this parser reads, shared by all instances through
	 * getDefaultValues.
	 */
	protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

	static {
	    DEFAULT_PARAMS.put("MIN_SUPERCELL_SIZE", new String[] {"1"});
	    DEFAULT_PARAMS.put("MAX_SUPERCELL_SIZE", new String[] {"1"});
	    DEFAULT_PARAMS.put("REMOVE_EQUIVALENT_SUPERCELLS", new String[] {"TRUE"});
	    DEFAULT_PARAMS.put("SCEL_FILE", new String[] {"SCEL"});
	    DEFAULT_PARAMS.put("ALLOW_DUPLICATE_CORRELATIONS", new String[] {"FALSE"});
	    DEFAULT_PARAMS.put("CORRELATION_TOLERANCE", new String[] {"1E-3"});
	    DEFAULT_PARAMS.put("CON_FILE", new String[] {"con"});
	    DEFAULT_PARAMS.put("WRITE_CONSTANT_CORRELATION", new String[] {"FALSE"});
	    DEFAULT_PARAMS.put("CORRELATIONS_FILE", new String[] {"con.cor"});
	    DEFAULT_PARAMS.put("STRUCTURE_VALUE_SOURCE", new String[] {"LIST_FILE"});
	    DEFAULT_PARAMS.put("STRUCTURE_LIST_FILE", new String[] {"in_files"});
	    DEFAULT_PARAMS.put("ENER_IN_FILE", new String[] {"ener.in"});
	    DEFAULT_PARAMS.put("ENER_PREDICTED_FILE", new String[] {"ener.clex"});
	    DEFAULT_PARAMS.put("ENER_ORIG_FILE",  new String[] {"ener.orig"});
	    DEFAULT_PARAMS.put("NENER_PREDICTED_FILE", new String[] {"nener.clex"});
	    DEFAULT_PARAMS.put("NENER_ORIG_FILE", new String[] {"nener.orig"});
	    DEFAULT_PARAMS.put("GSL_PREDICTED_FILE", new String[] {"gsl.clex"});
	    DEFAULT_PARAMS.put("GSL_ORIG_FILE", new String[] {"gsl.orig"});
	    DEFAULT_PARAMS.put("STRUCTURE_DIRECTORY", new String[] {"./"});
	    DEFAULT_PARAMS.put("STRUCTURE_FILE_TYPE", new String[] {"POSCAR"});
	}

	public StructureParam(Parameters file) {
	    // The second argument is a description string that is passed to ParameterParser along with
	    // the parameters.
	    super(file, "cluster expansion structure management");
	}

	@Override
	protected HashMap<String, String[]> getDefaultValues() {
	    return DEFAULT_PARAMS;
	}

	public int getMinSupercellSize() {
	    // MIN_SUPERCELL_SIZE and MAX_SUPERCELL_SIZE both default to 1, so by default only
	    // supercells of size 1 are generated.
	    return intValue("MIN_SUPERCELL_SIZE");
	}

	public int getMaxSupercellSize() {
	    return intValue("MAX_SUPERCELL_SIZE");
	}

	public boolean removeEquivalentSupercells() {
	    return isTrue("REMOVE_EQUIVALENT_SUPERCELLS");
	}

	public String getSCELLocation() {
	    return getSingleLineParameter("SCEL_FILE");
	}

	public boolean allowsDuplicateCorrelations() {
	    return isTrue("ALLOW_DUPLICATE_CORRELATIONS");
	}

	/** Gets the tolerance for adding correlations to the structure list. */
	public double getCorrelationTolerance() {
	    // Defaults to 1E-3 and is passed to containsCorrelations when duplicate decorations are
	    // being detected.
	    return doubleValue("CORRELATION_TOLERANCE");
	}

	/** Gets the location of the con file to read or write. */
	public String getConLocation() {
	    return getSingleLineParameter("CON_FILE");
	}

	/** Returns whether or not to include the constant correlation group in the correlations list file. */
	public boolean writeConstantCorrelation() {
	    return isTrue("WRITE_CONSTANT_CORRELATION");
	}

	/** Gets the location of the con.cor file. */
	public String getConCorLocation() {
	    return getSingleLineParameter("CORRELATIONS_FILE");
	}

	/** Gets the source for structure values. */
	public String getStructureSource() {
	    // Expected to be LIST_FILE or ENER_IN, matched without regard to case by the callers.
	    return getSingleLineParameter("STRUCTURE_VALUE_SOURCE");
	}

	/** Gets the location of the structure list file. */
	public String getStructureListfileLocation() {
	    return getSingleLineParameter("STRUCTURE_LIST_FILE");
	}

	/** Gets the location of the EnerIn File */
	public String getEnerInLocation() {
	    return getSingleLineParameter("ENER_IN_FILE");
	}
	
	/** Gets the location of the enerclex file.  */
	public String getEnerPredictedLocation() {
	    return getSingleLineParameter("ENER_PREDICTED_FILE");
	}

	/** Gets the location of the enerorig file. */
	public String getEnerOrigLocation() {
	    return getSingleLineParameter("ENER_ORIG_FILE");
	}

	/** Gets the location of the cluster expanded energies file for excluded structures.  */
	public String getNenerPredictedLocation() {
	    return getSingleLineParameter("NENER_PREDICTED_FILE");
	}

	/** Gets the location of the original energies file for excluded structures. */
	public String getNenerOrigLocation() {
	    return getSingleLineParameter("NENER_ORIG_FILE");
	}

	/** Gets the location of the gsl cluster expanded file. */
	public String getGSLPredictedLocation() {
	    return getSingleLineParameter("GSL_PREDICTED_FILE");
	}

	/** Gets the location of the gsl original energies file. */
	public String getGSLOrigLocation() {
	    return getSingleLineParameter("GSL_ORIG_FILE");
	}

	/** Gets the directory that the structure files live in. */
	public String getStructureDirectory() {
	    return getSingleLineParameter("STRUCTURE_DIRECTORY");
	}

	/** Gets the file type of the structure files. */
	public String getStructureFileType() {
	    return getSingleLineParameter("STRUCTURE_FILE_TYPE");
	}
    }
}
