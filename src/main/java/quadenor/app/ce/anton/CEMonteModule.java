/*
 * Runs Monte Carlo simulations of a cluster expansion on a supercell, using settings parsed by the
 * nested MonteParam. runMonte reads RUN_TYPE and dispatches to the grand canonical, canonical or
 * sublattice canonical routine. Each routine builds a FastAppliedCE through makeAppliedCE, which
 * decorates the supercell and activates the groups from getActiveMonteGroups, wraps it in a
 * decoration manager and passes both to runTemperatureMonte for the temperature sweep. The grand
 * canonical routine also steps through a grid of chemical potentials and sets them on the applied
 * expansion before each sweep, with every sweep appending to one MonteOutput. The module is a
 * lazily created singleton, and results reach disk only when writeMonteOutput is called.
 */
package quadenor.app.ce.anton;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.StringTokenizer;

import quadenor.Species;
import quadenor.app.StructureModule;
import quadenor.engine.monte.BasicRecorder;
import quadenor.engine.monte.GroundStateRecorder;
import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.Metropolis;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.CorrelationsList;
import quadenor.io.clusterexpansion.MonteOutput;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.decorate.SiteDecorator;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.monte.DecorationCanonicalManager;
import quadenor.structure.decorate.function.monte.DecorationCrossCanonicalManager;
import quadenor.structure.decorate.function.monte.DecorationGCManager;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

public class CEMonteModule {
    /**
     * Created by the first getModule call, so the Parameters given on that call are the ones every
     * later caller gets.
     */
    private static CEMonteModule MODULE_INSTANCE;
    private Parameters m_Parameters;
    /**
     * Parsed once in the constructor, so a malformed supercell or chemical potential entry fails
     * on the first getModule call, not later during a run.
     */
    private MonteParam m_MonteParam;

    private CEMonteModule(Parameters parameters) {
        m_Parameters = parameters;
        m_MonteParam = new MonteParam(parameters);
    }

    /**
     * Parameters passed on calls after the first are ignored, because the existing instance is
     * returned unchanged.
     */
    public static CEMonteModule getModule(Parameters parameters) {
        if (MODULE_INSTANCE == null) {
            MODULE_INSTANCE = new CEMonteModule(parameters);
        }
        return MODULE_INSTANCE;
    }

    /**
     * Run a monte carlo on the passed cluster expansion, based on the passed
     * parameters
     * @param ce ClusterExpansion
     * @return Monte Output
     */
    public MonteOutput runMonte(ClusterExpansion ce) {
        String runType = m_MonteParam.getRunType();
        // The run type is trimmed and lower-cased before comparison, so " Grand_Canonical "
        // selects the grand canonical branch.
        String lowerRunType = runType.trim().toLowerCase();
        if (lowerRunType.equals("grand_canonical")) {
            // A null output tells each run routine to create its own MonteOutput sized for the
            // supercell.
            return runGCMonte(ce, null);
        }
        else if (lowerRunType.equals("canonical")) {
            return runCanonicalMonte(ce, null);
        }

        else if (lowerRunType.equals("sublattice_canonical")) {
            return runSubLatticeCanonicalMonte(ce, null);
        }

        else {
            // An unknown run type logs an error and ends the process with status -1; System.exit
            // does not return, so callers never receive the null.
            Status.error("Unknown Monte Carlo run type: " + runType);
            System.exit(-1);
            return null;
        }
    }

    /**
     * Builds the applied expansion from the supercell matrix, gives it a starting decoration, logs
     * the ECI of each active group and then activates those groups before returning it.
     */
    public FastAppliedCE makeAppliedCE(ClusterExpansion ce) {
        Status.flow("Applying cluster expansion to supercell...");
        FastAppliedCE appliedCE = new FastAppliedCE(ce,
            m_MonteParam.getSuperToDirect());
        initializeDecoration(appliedCE);
        ClusterGroup[] activeGroups = getActiveMonteGroups(ce);
        Status.basic("Using the following clusters and eci:");
        for (int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++) {
            ClusterGroup group = activeGroups[groupIndex];
            // Builds a comma-separated ECI list with no trailing comma, so a group numbered 3 with
            // ECI 0.1 and -0.2 logs "Cluster 3, ECI: 0.1, -0.2".
            String eciString = "ECI: ";
            for (int functNum = 0; functNum < group.numFunctionGroups(); functNum++) {
                eciString += group.getECI(functNum);
                if (functNum != group.numFunctionGroups() - 1) {
                    eciString += ", ";
                }
            }
            Status.basic("Cluster " + group.getGroupNumber() + ", " + eciString);
        }
        appliedCE.activateGroups(activeGroups);
        return appliedCE;
    }

    /**
     * Chooses the starting decoration from INITIAL_DECORATION: "random", "structure_file" or a
     * line starting with "species". Any other value logs an error and exits with -1.
     */
    public void initializeDecoration(SiteDecorator decorator) {
        String decorationType = m_MonteParam.getInitialDecorationType();
        Status.flow("Initializing structure using decoration type '" +
                    decorationType + "'.");
        String lowerDecorationType = decorationType.trim().toLowerCase();
        // The primitive periodicity comes from the CE module built on the same parameters, and it
        // is passed to the structure reader in the structure_file branch.
        boolean[] primPeriodicity = CEModule.getModule(m_Parameters).
            getPrimPeriodicity();
        if (lowerDecorationType.equals("random")) {
            decorator.decorateRandomly();
        }
        else if (lowerDecorationType.equals("structure_file")) {
            String fileName = m_MonteParam.getInitialStructureLocation();
            String fileType = m_MonteParam.getInitialStructureFileType();
            StructureModule structureModule = StructureModule.getModule(
                m_Parameters);
            IStructureData initStructure = structureModule.readStructureFile(fileName,
                fileType, primPeriodicity);
            // The read data is wrapped in a Structure because decorateFromStructure takes a
            // Structure, not raw structure data.
            Structure sourceStructure = new Structure(initStructure);
            decorator.decorateFromStructure(sourceStructure);
        }
        else if (lowerDecorationType.startsWith("species")) {
            // Tokenizes the original text, not the lower-cased copy, so the species name keeps its
            // case: "SPECIES Cu" skips "SPECIES" and looks up "Cu". A line with no second token
            // makes nextToken throw NoSuchElementException.
            StringTokenizer st = new StringTokenizer(decorationType);
            st.nextToken();
            Species species = Species.get(st.nextToken());
            decorator.decorateWithSpecies(species);
        }
        else {
            Status.error("Unknown structure initialization method: '" +
                         decorationType + "'.");
            System.exit( -1);
        }
    }

    /**
     * Sweeps every point of the chemical potential grid and runs a full temperature sweep at each
     * one. The applied expansion and its manager are created once and reused for every point, with
     * no re-decoration between points.
     */
    public MonteOutput runGCMonte(ClusterExpansion ce, MonteOutput outputFile) {
        Status.flow("Runing grand canonical Monte Carlo...");
        FastAppliedCE appliedCE = makeAppliedCE(ce);
        // Create chemical potential indexer
        int[] numChemPotPoints = new int[ce.numSigmaSpecies()];
        double[] initChemPots = new double[ce.numSigmaSpecies()];
        double[] chemPotIncrements = new double[ce.numSigmaSpecies()];
        Species[] sigmaSpecies = ce.getAllSigmaSpecies();
        for (int specNum = 0; specNum < numChemPotPoints.length; specNum++) {
            Species species = sigmaSpecies[specNum];
            initChemPots[specNum] = m_MonteParam.getInitialChemicalPotential(
                species);
            double finalChemPot = m_MonteParam.getFinalChemicalPotential(
                species);
            chemPotIncrements[specNum] = m_MonteParam.
                getChemicalPotentialIncrement(species);
            // This is an inclusive count of grid points from the initial to the final potential.
            // For example, initial 0, final 1 and increment 0.25 give floor(1.25 / 0.25) = 5
            // points: 0, 0.25, 0.5, 0.75 and 1. The defaults 0, 0 and 1 give one point at 0. A
            // negative increment with the final value below the initial one counts downwards the
            // same way. A millionth of a step is added before the floor so that rounding ((0.7 + 0.1)
            // / 0.1 is 7.999...) does not drop the final value.
            numChemPotPoints[specNum] = (int) Math.floor( (finalChemPot -
                initChemPots[specNum] + chemPotIncrements[specNum]) /
                    chemPotIncrements[specNum] + 1E-6);
            // A negative count is clamped to zero; initial 0, final 1 and increment -0.5 give
            // floor(-1 + 1E-6) = -1, which becomes 0. With a zero increment, equal initial and
            // final values give 0/0 = NaN, which casts to 0. Unequal values give an infinite
            // quotient, which casts to Integer.MAX_VALUE.
            numChemPotPoints[specNum] = Math.max(numChemPotPoints[specNum], 0);
        }
        // The indexer treats the per-species counts as the dimensions of a grid, so the loop below
        // visits each combination of chemical potentials once.
        ArrayIndexer indexer = new ArrayIndexer(numChemPotPoints);
        // Create decoration manager
        DecorationGCManager manager = new DecorationGCManager(appliedCE);
        // A caller-supplied output is appended to; otherwise a new one is sized by the number of
        // primitive cells in the supercell.
        if (outputFile == null) {
            outputFile = makeMonteOutput(sigmaSpecies,
                                         appliedCE.getSuperStructure().
                                         numPrimCells());
        }
        for (int chemPotIndex = 0; chemPotIndex < indexer.numAllowedStates();
             chemPotIndex++) {
            // splitValue turns the flat index into one step count per species, so each species'
            // potential is derived from its own step.
            int[] chemPotStates = indexer.splitValue(chemPotIndex);
            // Set chemical potentials
            for (int specNum = 0; specNum < chemPotStates.length; specNum++) {
                // For example, initial 0, increment 0.25 and step 2 give a chemical potential of
                // 0.5.
                double chemPot = initChemPots[specNum] +
                    chemPotStates[specNum] * chemPotIncrements[specNum];
                Status.basic("Setting chemical potential for " +
                             sigmaSpecies[specNum] +
                             " to " + chemPot + ".");
                // The potentials must be set before runTemperatureMonte, which reads them back
                // through getChemPots for file suffixes and output rows.
                appliedCE.setChemPot(sigmaSpecies[specNum], chemPot);
            }
            // Run Monte Carlo over temperature
            outputFile = runTemperatureMonte(appliedCE, manager,
                                             outputFile);
        }
        return outputFile;
    }

    /**
     * Creates an empty output that holds the temperature conversion factor and the supercell size
     * in primitive cells.
     */
    public MonteOutput makeMonteOutput(Species[] sigmaSpecies,
                                       int superCellSize) {
        return new MonteOutput(sigmaSpecies,
                               m_MonteParam.getTempUnitsConverter(),
                               superCellSize);
    }

    /**
     * Writes to MONTE_OUTPUT_FILE. An IOException logs an error and exits with -1 instead of
     * propagating.
     */
    public void writeMonteOutput(MonteOutput outputFile) {
        String monteOutputPath = m_MonteParam.getMonteOutputLocation();
        Status.flow("Writing Monte Output to " + monteOutputPath + ".");
        try {
            outputFile.writeFile(monteOutputPath);
        }
        catch (IOException e) {
            Status.error("Error writing Monte Output File: " + e);
            System.exit( -1);
        }
    }

    /**
     * Get all of the ClusterGroups in the ClusterExpansion, which should be
     * used in the monte carlo run
     * @param ce ClusterExpansion
     * @return ClusterGroup[]
     */
    public ClusterGroup[] getActiveMonteGroups(ClusterExpansion ce) {
        // Uses two passes with the same test: the first counts matches so the array is exactly
        // sized, and the second fills it. Group numbers run from 0 to getMaxGroupNumber inclusive,
        // null slots are skipped, and the result is in ascending group number.
        Status.flow("Finding active groups for Monte Carlo...");
        CEClustersModule clustersModule = CEClustersModule.getModule(
            m_Parameters);
        int numActiveGroups = 0;
        for (int groupNum = 0; groupNum <= ce.getMaxGroupNumber();
             groupNum++) {
            ClusterGroup group = ce.getClusterGroup(groupNum);
            if (group != null && clustersModule.isMonteGroup(ce, groupNum))
                numActiveGroups++;
        }
        ClusterGroup[] returnArray = new ClusterGroup[numActiveGroups];
        int returnIndex = 0;
        for (int groupNum = 0; groupNum <= ce.getMaxGroupNumber();
             groupNum++) {
            ClusterGroup group = ce.getClusterGroup(groupNum);
            if (group != null && clustersModule.isMonteGroup(ce, groupNum))
                returnArray[returnIndex++] = group;
        }
        return returnArray;
    }

    protected void writeStructureCorrelations(String fileName,
                                              double[][] correlations) {
        // The single correlations matrix is wrapped as the only entry of a three-dimensional array
        // because CorrelationsList takes a list of structures.
        CorrelationsList outfile = new CorrelationsList(new double[][][] {
            correlations});
        try {
            outfile.writeCorrelations(fileName);
        }
        catch (IOException e) {
            Status.error("Error writing correlations file to " + fileName +
                         ": " + e);
            System.exit( -1);
        }
    }

    /**
     * Each chemical potential is formatted to three decimals and the temperature is appended as a
     * plain double. Potentials {-0.5, 1.23456} at 300.0 give "_-0.500_1.235_300.0", and an empty
     * array gives just "_300.0".
     */
    protected String getFileSuffix(double temp, double[] chemPots) {
        DecimalFormat formatter = new DecimalFormat("0.000");
        String returnString = "";
        for (int specNum = 0; specNum < chemPots.length; specNum++)
            returnString +=
                "_" + formatter.format(chemPots[specNum]);
        returnString += "_" + temp;
        return returnString;
    }

    /**
     * Runs a single temperature sweep at the applied expansion's current chemical potentials,
     * using the cross-canonical decoration manager.
     */
    public MonteOutput runCanonicalMonte(ClusterExpansion ce,
                                               MonteOutput outputFile) {
        Status.flow("Runing canonical Monte Carlo...");
        FastAppliedCE appliedCE = makeAppliedCE(ce);
        // Create decoration manager
        DecorationCrossCanonicalManager manager = new
            DecorationCrossCanonicalManager(
            appliedCE);
        return runTemperatureMonte(appliedCE, manager, outputFile);
    }

    /**
     * Same as the canonical run, except that it uses DecorationCanonicalManager as the manager.
     */
    public MonteOutput runSubLatticeCanonicalMonte(ClusterExpansion ce,
                                             MonteOutput outputFile) {
        Status.flow("Runing sublattice canonical Monte Carlo...");
        FastAppliedCE appliedCE = makeAppliedCE(ce);
        DecorationCanonicalManager manager = new DecorationCanonicalManager(
            appliedCE);
        return runTemperatureMonte(appliedCE, manager, outputFile);
    }

    /**
     * At each temperature the manager is equilibrated, then sampled, and the requested structure,
     * correlation and ground state files are written. One row per temperature is added to the
     * output. Every temperature reuses the same Metropolis object and manager, so each temperature
     * starts from the configuration left by the previous one.
     */
    public MonteOutput runTemperatureMonte(FastAppliedCE appliedCE,
                                           IAllowsMetropolis manager,
                                           MonteOutput outputFile) {
        double initTemp = m_MonteParam.getInitialTemperature();
        double finalTemp = m_MonteParam.getFinalTemperature();
        double tempIncrement = m_MonteParam.getTemperatureIncrement();
        double tempUnitsConverter = m_MonteParam.getTempUnitsConverter();
        // This uses the same inclusive count as for chemical potentials. The defaults 300, 300 and
        // 100 give floor(100 / 100) = 1 step at 300. Initial 300, final 600 and increment 100 give
        // 4 steps: 300, 400, 500 and 600, with the same allowance for rounding.
        int numTempSteps = (int) Math.floor( (finalTemp - initTemp +
                                              tempIncrement) /
                                            tempIncrement + 1E-6);
        // A negative count is clamped to zero, so initial 600, final 300 and increment 100 give
        // floor(-2 + 1E-6) = -2, which becomes 0. The loop then never runs and the output is
        // returned without new rows.
        numTempSteps = Math.max(numTempSteps, 0);

        // Get printing settings
        boolean recordGS = m_MonteParam.printGroundState();
        boolean recordCorrelations = m_MonteParam.printFinalCorrelations();
        boolean printFinalConfiguration = m_MonteParam.
            printFinalConfiguration();
        String finalStructureLocation = m_MonteParam.
            getFinalStructureLocation();
        String finalStructureType = m_MonteParam.
            getFinalStructureFileType();
        String gsStructureLocation = m_MonteParam.getGSStructureLocation();
        String gsStructureType = m_MonteParam.getGSStructureFileType();
        String finalCorrelationsLocation = m_MonteParam.
            getFinalCorrelationsLocation();

        // Get Monte parameters
        Metropolis metropolis = new Metropolis();
        metropolis.setOptimistic(true);
        // Step counts are passes times sigma sites, so 100 equilibration passes on 48 sigma sites
        // give 4800 steps. The product is int arithmetic and wraps if it exceeds
        // Integer.MAX_VALUE.
        int numEqulibrationSteps = m_MonteParam.numEquilibriumPasses() *
            appliedCE.numSigmaSites();
        int numRecordSteps = m_MonteParam.numMontePasses() *
            appliedCE.numSigmaSites();

        StructureModule structureModule = StructureModule.getModule(
            m_Parameters);
        // Get current chem pots
        double[] chemPots = appliedCE.getChemPots();
        Species[] sigmaSpecies = appliedCE.getClusterExpansion().
            getAllSigmaSpecies();
        if (outputFile == null)
            outputFile = new MonteOutput(sigmaSpecies, tempUnitsConverter,
                                         appliedCE.getSuperStructure().
                                         numPrimCells());
        for (int tempStep = 0; tempStep < numTempSteps; tempStep++) {
            // For example, initial 300, increment 100 and step 2 give 500.
            double temp = initTemp + tempStep * tempIncrement;
            String fileSuffix = getFileSuffix(temp, chemPots);
            Status.basic("Setting temperature to " + temp);
            // Metropolis works in value units, so the temperature is scaled by the converter; with
            // the default factor, 300 becomes about 0.02585.
            metropolis.setTemp(temp * tempUnitsConverter);
            Status.basic("Running equilibration...");
            metropolis.setNumIterations(numEqulibrationSteps);
            // The equilibration recorder is replaced by the sampling recorder below, so only the
            // second run's statistics reach the log and the output.
            BasicRecorder recorder = metropolis.runBasic(manager);
            Status.basic("Running Monte Carlo...");
            metropolis.setNumIterations(numRecordSteps);
            // The ground state recorder must be used whenever recordGS is set, because the ground
            // state block below casts the recorder to GroundStateRecorder.
            if (recordGS)
                recorder = metropolis.runGroundState(manager);
            else
                recorder = metropolis.runBasic(manager);
            // The value tracked incrementally by the manager and the value recomputed by the
            // applied expansion are both kept, so the two can be compared in the log and the
            // output.
            double trackedFinalValue = manager.getValue();
            double recalculatedFinalValue = appliedCE.getValue();
            // File names are the configured location plus the suffix, so the default correlations
            // file at 300 with one potential of 0 is "CORRELATIONS_0.000_300.0".
            if (recordCorrelations) {
                writeStructureCorrelations(finalCorrelationsLocation +
                                           fileSuffix,
                                           appliedCE.getCorrelations());
            }
            if (printFinalConfiguration) {
                structureModule.writeStructureFile(finalStructureLocation +
                    fileSuffix, finalStructureType,
                    appliedCE.getStructure());
            }
            if (recordGS) {
                // The current state is captured first, because switching to the ground state to
                // write it would otherwise lose the configuration the next temperature should
                // continue from.
                Object finalState = manager.getSnapshot(null);
                manager.setState(
                    ( (GroundStateRecorder) recorder).getGroundState());
                Status.basic("Minimum tracked value: " +
                             ( (GroundStateRecorder) recorder).getMinValue());
                // Recomputed after switching to the ground state, so this line can be checked
                // against the tracked minimum above.
                Status.basic("Minimum recalculated value: " +
                             appliedCE.getValue());
                structureModule.writeStructureFile(gsStructureLocation +
                    fileSuffix, gsStructureType,
                    appliedCE.getStructure());
                // Restores the sampled end state, so the next temperature step starts from it
                // rather than from the ground state.
                manager.setState(finalState);
            }
            int numPrimCells = appliedCE.getSuperStructure().numPrimCells();
            // The temperature is recorded in input units, not the converted Metropolis units.
            outputFile.addMonteOuput(temp, recorder, trackedFinalValue,
                                     recalculatedFinalValue, chemPots);
            // Output information to log
            Status.basic("Trigger Ratio: " + recorder.getTriggerRatio());
            Status.basic("Average Value: " + recorder.getAverageValue());
            Status.basic("Average Squared Value: " +
                         recorder.getAverageSquaredValue());
            // Values are divided by the number of primitive cells in the supercell, so a total of
            // -12 on 6 cells logs -2.0.
            Status.basic("Average Value Per Prim Cell: " +
                         (recorder.getAverageValue() / numPrimCells));
            Status.basic("Tracked Final Value Per Prim Cell: " +
                         (trackedFinalValue / numPrimCells));
            Status.basic("Recalculated Final Value Per Prim Cell: " +
                         (recalculatedFinalValue / numPrimCells));
        }
        return outputFile;
    }

    /**
     * <p>Title: CEMonteModule.MonteParam</p>
     * <p>This hold the parameters for a Monte Carlo run</p>
     */
    public static class MonteParam extends ParameterParser {
        /**
         * These three maps go from Species to Double and are filled by parseChemPotSettings. A
         * species missing from a map falls back to the matching CE_MONTE_DEFAULT value.
         */
        private HashMap m_InitialChempots = new HashMap();
        private HashMap m_FinalChempots = new HashMap();
        private HashMap m_ChempotIncrements = new HashMap();
        /**
         * Default value for each key, returned by getDefaultValues. The map is static and shared
         * by every MonteParam.
         */
        protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<>();
        static {
            // Each line of this default is one row of the supercell matrix, giving a 3 by 4 by 6
            // diagonal supercell.
            DEFAULT_PARAMS.put("SUPERCELL_LATTICE",
                               new String[] {"3 0 0", "0 4 0", "0 0 6"});
            DEFAULT_PARAMS.put("CE_MONTE_PASSES", new String[] {"1000"});
            DEFAULT_PARAMS.put("CE_MONTE_EQUILIBRATION_PASSES",
                               new String[] {"100"});
            DEFAULT_PARAMS.put("CE_MONTE_INITIAL_TEMPERATURE",
                               new String[] {"300"});
            DEFAULT_PARAMS.put("CE_MONTE_FINAL_TEMPERATURE",
                               new String[] {"300"});
            DEFAULT_PARAMS.put("CE_MONTE_TEMPERATURE_INCREMENT",
                               new String[] {"100"});
            DEFAULT_PARAMS.put("CE_MONTE_INITIAL_CHEMPOTS",
                               new String[] {""});
            DEFAULT_PARAMS.put("CE_MONTE_FINAL_CHEMPOTS", new String[] {""});
            DEFAULT_PARAMS.put("CE_MONTE_CHEMPOT_INCREMENTS",
                               new String[] {""});
            DEFAULT_PARAMS.put("CE_MONTE_DEFAULT_INITIAL_CHEMPOT",
                               new String[] {"0"});
            DEFAULT_PARAMS.put("CE_MONTE_DEFAULT_FINAL_CHEMPOT",
                               new String[] {"0"});
            DEFAULT_PARAMS.put("CE_MONTE_DEFAULT_CHEMPOT_INCREMENT",
                               new String[] {"1"});
            // By default the run is grand canonical from a random decoration.
            DEFAULT_PARAMS.put("INITIAL_DECORATION", new String[] {"RANDOM"});
            DEFAULT_PARAMS.put("RUN_TYPE", new String[] {"GRAND_CANONICAL"});
            DEFAULT_PARAMS.put("PRINT_FINAL_CONFIGURATION",
                               new String[] {"TRUE"});
            DEFAULT_PARAMS.put("PRINT_FINAL_CORRELATIONS",
                               new String[] {"FALSE"});
            DEFAULT_PARAMS.put("PRINT_GROUND_STATE", new String[] {"TRUE"});
            DEFAULT_PARAMS.put("INITIAL_STRUCTURE_FILE", new String[] {"POSCAR"});
            DEFAULT_PARAMS.put("INITIAL_STRUCTURE_FILE_TYPE", new String[] {"POSCAR"});
            DEFAULT_PARAMS.put("FINAL_STRUCTURE_FILE", new String[] {"FINAL_STRUCTURE"});
            DEFAULT_PARAMS.put("FINAL_STRUCTURE_FILE_TYPE", new String[] {"POSCAR"});
            DEFAULT_PARAMS.put("GS_STRUCTURE_FILE", new String[] {"GS_STRUCTURE"});
            DEFAULT_PARAMS.put("GS_STRUCTURE_FILE_TYPE", new String[] {"POSCAR"});
            DEFAULT_PARAMS.put("FINAL_CORRELATIONS_FILE",
                               new String[] {"CORRELATIONS"});
            DEFAULT_PARAMS.put("MONTE_OUTPUT_FILE",
                               new String[] {"MONTE_OUTPUT"});
            DEFAULT_PARAMS.put("TEMP_UNITS_TO_VALUE_UNITS",
                               new String[] {"8.6173E-5"});
        }

        /**
         * A square integer matrix built from SUPERCELL_LATTICE and passed to FastAppliedCE through
         * getSuperToDirect.
         */
        private int[][] m_SuperToDirect;

        public MonteParam(Parameters file) {
            super(file, "cluster expansion Monte Carlo");
            // Both parses run in the constructor, so bad supercell or chemical potential input
            // fails when the module is first created.
            parseSuperToDirect();
            parseChemPotSettings();
        }

        @Override
        protected HashMap<String, String[]> getDefaultValues() {
            return DEFAULT_PARAMS;
        }

        /**
         * The number of lines sets the matrix size, and each line must hold exactly that many
         * integer tokens. A wrong count logs an error and exits, while a non-integer token makes
         * Integer.parseInt throw NumberFormatException.
         */
        private void parseSuperToDirect() {
            // This is assuming that everything is in terms of a hkl type
            // transformation matrix
            String[] stringRepresentation = getParameter("SUPERCELL_LATTICE");
            int numDimensions = stringRepresentation.length;
            m_SuperToDirect = new int[numDimensions][numDimensions];
            for (int vecNum = 0; vecNum < numDimensions; vecNum++) {
                StringTokenizer st = new StringTokenizer(stringRepresentation[
                    vecNum]);
                if (st.countTokens() != numDimensions) {
                    Status.error(
                        "Supercell lattice must be represented by a square matrix.");
                    System.exit( -1);
                }
                for (int dimNum = 0; dimNum < numDimensions; dimNum++) {
                    m_SuperToDirect[vecNum][dimNum] = Integer.parseInt(st.
                        nextToken());
                }
            }
        }

        /**
         * Each entry must be a species name and a number, such as "Cu -0.25", which maps Cu to
         * -0.25. Any other token count throws RuntimeException. A repeated species keeps its last
         * value, because put overwrites.
         */
        public void parseChemPotSettings() {
            String[] initChemPots = getParameter("CE_MONTE_INITIAL_CHEMPOTS");
            for (int entryNum = 0; entryNum < initChemPots.length;
                 entryNum++) {
                StringTokenizer st = new StringTokenizer(initChemPots[
                    entryNum]);
                if (st.countTokens() != 2) {
                    throw new RuntimeException(
                        "Illegal value for CE_MONTE_INITIAL_CHEMPOTS: " +
                        initChemPots[entryNum]);
                }
                Species species = Species.get(st.nextToken());
                m_InitialChempots.put(species, new Double(st.nextToken()));
            }
            String[] finalChemPots = getParameter("CE_MONTE_FINAL_CHEMPOTS");
            for (int entryNum = 0; entryNum < finalChemPots.length;
                 entryNum++) {
                StringTokenizer st = new StringTokenizer(finalChemPots[
                    entryNum]);
                if (st.countTokens() != 2) {
                    throw new RuntimeException(
                        "Illegal value for CE_MONTE_FINAL_CHEMPOTS: " +
                        finalChemPots[entryNum]);
                }
                Species species = Species.get(st.nextToken());
                m_FinalChempots.put(species, new Double(st.nextToken()));
            }
            String[] chemPotIncrements = getParameter(
                "CE_MONTE_CHEMPOT_INCREMENTS");
            for (int entryNum = 0; entryNum < chemPotIncrements.length;
                 entryNum++) {
                StringTokenizer st = new StringTokenizer(chemPotIncrements[
                    entryNum]);
                if (st.countTokens() != 2) {
                    throw new RuntimeException(
                        "Illegal value for CE_MONTE_CHEMPOT_INCREMENTS: " +
                        chemPotIncrements[entryNum]);
                }
                Species species = Species.get(st.nextToken());
                m_ChempotIncrements.put(species, new Double(st.nextToken()));
            }
        }

        public int[][] getSuperToDirect() {
            return ArrayUtils.copyArray(m_SuperToDirect);
        }

        public int numMontePasses() {
            return intValue("CE_MONTE_PASSES");
        }

        public int numEquilibriumPasses() {
            return intValue("CE_MONTE_EQUILIBRATION_PASSES");
        }

        public double getInitialTemperature() {
            return doubleValue("CE_MONTE_INITIAL_TEMPERATURE");
        }

        public double getFinalTemperature() {
            return doubleValue("CE_MONTE_FINAL_TEMPERATURE");
        }

        public double getTemperatureIncrement() {
            return doubleValue("CE_MONTE_TEMPERATURE_INCREMENT");
        }

        /**
         * Each of the three lookups falls back on its own default. If only "Cu -1" is given as an
         * initial value, Cu sweeps to the default final 0 in steps of the default 1, giving
         * floor(2 + 1E-6) = 2 points: -1 and 0.
         */
        public double getInitialChemicalPotential(Species species) {
            Double value = (Double) m_InitialChempots.get(species);
            if (value == null)
                return getDefaultInitChemPot();
            // The stored Double is unboxed to the primitive return type; it cannot be null here
            // because of the check above.
            return value;
        }

        public double getFinalChemicalPotential(Species species) {
            Double value = (Double) m_FinalChempots.get(species);
            if (value == null)
                return getDefaultFinalChemPot();
            return value;
        }

        public double getChemicalPotentialIncrement(Species species) {
            Double value = (Double) m_ChempotIncrements.get(species);
            if (value == null)
                return getDefaultChemPotIncrement();
            return value;
        }

        public double getDefaultInitChemPot() {
            return doubleValue("CE_MONTE_DEFAULT_INITIAL_CHEMPOT");
        }

        public double getDefaultFinalChemPot() {
            return doubleValue("CE_MONTE_DEFAULT_FINAL_CHEMPOT");
        }

        public double getDefaultChemPotIncrement() {
            return doubleValue("CE_MONTE_DEFAULT_CHEMPOT_INCREMENT");
        }

        public String getInitialDecorationType() {
            return getSingleLineParameter("INITIAL_DECORATION");
        }

        public String getRunType() {
            return getSingleLineParameter("RUN_TYPE");
        }

        public boolean printFinalConfiguration() {
            return isTrue("PRINT_FINAL_CONFIGURATION");
        }

        public boolean printFinalCorrelations() {
            return isTrue("PRINT_FINAL_CORRELATIONS");
        }

        public boolean printGroundState() {
            return isTrue("PRINT_GROUND_STATE");
        }

        public String getInitialStructureLocation() {
            return getSingleLineParameter("INITIAL_STRUCTURE_FILE");
        }

        public String getInitialStructureFileType() {
            return getSingleLineParameter("INITIAL_STRUCTURE_FILE_TYPE");
        }

        public String getFinalStructureLocation() {
            return getSingleLineParameter("FINAL_STRUCTURE_FILE");
        }

        public String getFinalStructureFileType() {
            return getSingleLineParameter("FINAL_STRUCTURE_FILE_TYPE");
        }

        public String getGSStructureLocation() {
            return getSingleLineParameter("GS_STRUCTURE_FILE");
        }

        public String getGSStructureFileType() {
            return getSingleLineParameter("GS_STRUCTURE_FILE_TYPE");
        }

        public String getFinalCorrelationsLocation() {
            return getSingleLineParameter("FINAL_CORRELATIONS_FILE");
        }

        public String getMonteOutputLocation() {
            return getSingleLineParameter("MONTE_OUTPUT_FILE");
        }

        /**
         * Multiplies every temperature before it is given to Metropolis, and it is also stored in
         * each MonteOutput this module creates.
         */
        public double getTempUnitsConverter() {
            return doubleValue("TEMP_UNITS_TO_VALUE_UNITS");
        }
    }
}
