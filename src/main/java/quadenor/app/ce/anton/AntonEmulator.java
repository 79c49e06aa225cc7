/*
 * Command-line driver for a cluster-expansion workflow: main gets Parameters from
 * AbstractApp.initApp, then run reads the RUN parameter through FlowControl and executes the
 * chosen steps. Steps always run in one fixed order, help, get_clust, get_supercells, get_config,
 * get_vaspfiles, get_correl, get_eci, run_monte, however they are listed. Every step shares one
 * ClusterExpansion built on first use, and the modules that do the work are fetched through
 * getModule with the same Parameters. readGroupsIfNecessary and the numKnownStructures checks load
 * clusters or structures from files only when the shared expansion does not already report them.
 */
package quadenor.app.ce.anton;

import java.util.HashMap;

import quadenor.app.AbstractApp;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.MonteOutput;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.structures.StructureList;

/**
 * Runs the cluster expansion steps (get_clust, get_supercells, get_config,
 * get_vaspfiles, get_correl, get_eci, run_monte) selected by the RUN parameter.
 */

public class AntonEmulator extends AbstractApp {

  private Parameters m_Parameters;
  /**
   * Built on the first getClusterExpansion call and reused by every later step in the same run.
   */
  private ClusterExpansion m_ClusterExpansion;

  public static void main(String[] args) {
    Parameters parameters = AbstractApp.initApp( args );
    AntonEmulator anton = new AntonEmulator( parameters );
    anton.run();
  }

  public AntonEmulator(Parameters p) {
    m_Parameters = p;
  }

  /**
   * The order of these checks, not the order of the RUN values, decides the order in which steps
   * execute.
   */
  public void run() {
    
    
    //Control flow.
    FlowControl flow = new FlowControl(m_Parameters);
    
    // Help does not end the run; any other step listed alongside it still executes afterwards.
    if (flow.runHelp()) runHelp();
    
    if (flow.runGetClust()) runGetClust(flow);
    
    if (flow.runGetSupercells()) runGetSuperCells(flow);
    
    if (flow.runGetConfig()) runGetConfig(flow);
    
    if (flow.runGetVaspfiles()) runGetVaspfiles(flow);
    
    if (flow.runGetCorrel()) runGetCorrelations(flow);
    
    if (flow.runGetECI()) runGetECI(flow);
    
    if (flow.runMonte()) runMonte(flow);
    
    Status.flow("Run completed.");
    
  }


  /**
   * Creates the expansion through CEModule only once; later calls return the stored object.
   */
  public ClusterExpansion getClusterExpansion() {
    if (m_ClusterExpansion == null) {
      CEModule ceParams = CEModule.getModule(m_Parameters);
      m_ClusterExpansion = ceParams.makeClusterExpansion();
    }
    return m_ClusterExpansion;
  }
  
  /**
   * Clusters are loaded only when the expansion reports exactly one group; any other count, zero
   * included, skips loading.
   */
  protected void readGroupsIfNecessary(ClusterExpansion cle) {
    if (cle.numGroups() == 1) {
      CEClustersModule clustersParams = CEClustersModule.getModule(m_Parameters);
      clustersParams.loadClusters(cle);
    }
  }
  
  protected void writeSegmentIntroduction(String segment) {
    Status.flow("");
    Status.flow("--------------------------------------------------");
    Status.flow("Starting " + segment + "...");
    Status.flow("--------------------------------------------------");
    Status.flow("");
  }

  ////////////////////////////////////////////////////////////////////////////

  // BINDSCE Routines

  ////////////////////////////////////////////////////////////////////////////

  public void runGetClust(FlowControl flow) {
    
    writeSegmentIntroduction("get_clust");
    
    // get_clust builds clusters on the shared expansion and writes both cluster file kinds before
    // the ECI input is built from that same expansion.
    ClusterExpansion cle = getClusterExpansion();
    CEClustersModule clustersModule = CEClustersModule.getModule(m_Parameters);
    clustersModule.makeClusters(cle);
    clustersModule.writeCLUSTFiles(cle);
    clustersModule.writeFCLUSTFiles(cle);
    
    CEECIModule eciModule = CEECIModule.getModule(m_Parameters);
    // The ECI input is built after makeClusters, so it comes from the clusters just generated.
    eciModule.makeECIIn(cle);
    eciModule.writeECIIn();
  }
  

  /** Generates and writes out SCEL files.
   */
  public void runGetSuperCells(FlowControl flow) {
    
    writeSegmentIntroduction("get_supercells");
    
    ClusterExpansion cle = getClusterExpansion();
    
    CEStructuresModule structuresParams = CEStructuresModule.getModule(m_Parameters);
    
    // Each call feeds the next: superlattices come from the defining space group, their sizes are
    // computed from them, and both are used to build the SCEL before it is written.
    int[][][] superlattices = structuresParams.generateSuperLattices(cle.getDefiningSpaceGroup());
    int[] scelIDs = structuresParams.getSuperCellSizes(superlattices);
    structuresParams.makeSCEL(superlattices, scelIDs);
    structuresParams.writeSCEL();
  }
  
  public void runGetConfig(FlowControl flow) {
    
    writeSegmentIntroduction("get_config");
    
    CEStructuresModule structuresParams = CEStructuresModule.getModule(m_Parameters);
    
    ClusterExpansion cle = getClusterExpansion();
    // Groups must be present before correlations are added, since correlations are built for the
    // expansion's groups.
    readGroupsIfNecessary(cle);
    
    //Add correlations for every supercell in the SCEL list.
    int[][][] simpleDecorations = structuresParams.getSCEL().getSuperToDirects();
    // Correlations are added for every supercell listed in the SCEL before the list is made and
    // written.
    structuresParams.addCorrelations(simpleDecorations, cle, true);
    structuresParams.makeCorrelationsList(cle);
    structuresParams.writeCorrelationsList();
    structuresParams.writeConFile();
  }
  
  public void runGetVaspfiles(FlowControl flow) {
    writeSegmentIntroduction("get_vaspfiles");
    CEStructuresModule structuresParams = CEStructuresModule.getModule(m_Parameters);
    ClusterExpansion cle = getClusterExpansion();
    // Unlike the other data steps, this one does not call readGroupsIfNecessary before writing.
    structuresParams.writeStructureFiles(cle);
  }
  
  public void runGetCorrelations(FlowControl flow) {
    
    writeSegmentIntroduction("get_correl");
    
    ClusterExpansion cle = getClusterExpansion();
    
    readGroupsIfNecessary(cle);
    
    CEStructuresModule structuresParams = CEStructuresModule.getModule(m_Parameters);
    // Structures are loaded from files only when none are known, so structures already in the
    // shared expansion are kept.
    if (cle.getStructureList().numKnownStructures() == 0) {
      structuresParams.loadStructuresToCE(cle);
    }
    structuresParams.makeCorrelationsList(cle);
    structuresParams.writeCorrelationsList();
    
  }

  public void runGetECI(FlowControl flow) {
    
    writeSegmentIntroduction("get_eci");
    
    ClusterExpansion cle = getClusterExpansion();
    CEStructuresModule structuresParams = CEStructuresModule.getModule(m_Parameters);
    CEECIModule eciParams = CEECIModule.getModule(m_Parameters);

    //First: Load groups, structures, and data
    readGroupsIfNecessary(cle);
    
    if (cle.getStructureList().numKnownStructures() == 0) {
      structuresParams.loadStructuresToCE(cle);
    }
    
    // Candidate, initial and forced groups plus the structure weights are all gathered before
    // selection, and the same weights are used again for fitting and inclusion.
    ClusterGroup[] candidateGroups = eciParams.getCandidateGroups(cle);
    ClusterGroup[] initGroups = eciParams.getInitialGroups(cle);
    ClusterGroup[] forceGroups = eciParams.getForcedGroups(cle);
    double[] weights = eciParams.getWeights(cle);
    
    //Now get active groups
    ClusterGroup[] activeGroups
      = eciParams.findActiveClusters(cle, candidateGroups, initGroups, forceGroups, weights);
    // Fitting runs before makeECIOut so the written ECI output reflects the fitted active groups.
    eciParams.fitECILeastSquares(cle, activeGroups, weights);
    eciParams.makeECIOut(activeGroups);
    eciParams.writeECIOut();
    // The update is built from both the candidate list and the selected active groups.
    eciParams.makeECIUpdate(cle, candidateGroups, activeGroups);
    eciParams.writeECIUpdate();
    
    // The inclusion flags filter the energy files written below, while both GSL writes receive the
    // full structure list.
    boolean[] includeStructure = eciParams.getIncludedStructures(cle, weights);
    
    StructureList structures = cle.getStructureList();
    
    //Write structural data.
    structuresParams.writeEnerClex(structures, activeGroups, includeStructure);
    structuresParams.writeEnerOrig(structures, includeStructure);
    structuresParams.writeNenerClex(structures, activeGroups, includeStructure);
    structuresParams.writeNenerOrig(structures, includeStructure);
    structuresParams.writeGSLClex(structures, activeGroups);
    structuresParams.writeGSLOrig(structures);
  }
  
  public void runMonte(FlowControl flow) {
    
    writeSegmentIntroduction("run_monte");
    
    ClusterExpansion cle = getClusterExpansion();
    
    readGroupsIfNecessary(cle);
    
    CEECIModule eciModule = CEECIModule.getModule(m_Parameters);
    // The expansion takes its ECI from the ECI module's output before the Monte Carlo run uses it.
    cle.setECI(eciModule.getECIOut());
    
    CEMonteModule monteParams = CEMonteModule.getModule(m_Parameters);
    MonteOutput res = monteParams.runMonte(cle);
    monteParams.writeMonteOutput(res);
    
  }
  

  ////////////////////////////////////////////////////////////////////////////

  // Nested Classes

  ////////////////////////////////////////////////////////////////////////////

  protected static class FlowControl extends ParameterParser {
    
    private boolean m_RunHelp;
    private boolean m_RunGetClust;
    private boolean m_RunGetSupercells;
    private boolean m_RunGetConfig;
    private boolean m_RunGetVaspfiles;
    private boolean m_RunGetCorrel;
    private boolean m_RunGetECI;
    private boolean m_RunMonte;
    
    protected static HashMap<String,String[]> DEFAULT_PARAMS = new HashMap<String,String[]>();
    
    static {
      // Without a RUN entry the run mode is HELP, so only the help text is printed.
      DEFAULT_PARAMS.put("RUN", new String[] {"HELP"});
    }
    
    public FlowControl(Parameters file) {
      super(file, "flow control");
      parseRunMode();
    }
    
    /**
     * Each RUN token is lowercased, not trimmed, and ORed into its flag, so repeats are harmless,
     * order is irrelevant and unknown tokens are ignored; RUN values "GET_ECI help" set both
     * m_RunGetECI and m_RunHelp.
     */
    private void parseRunMode() {
      
      String[] runOptions = this.getParameter("RUN");
      for(int i = 0; i < runOptions.length; i++) {
        String iOption = runOptions[i].toLowerCase();
        m_RunHelp |= iOption.equals("help");
        m_RunGetClust |= iOption.equals("get_clust");
        m_RunGetSupercells |= iOption.equals("get_supercells");
        m_RunGetConfig |= iOption.equals("get_config");
        m_RunGetVaspfiles |= iOption.equals("get_vaspfiles");
        m_RunGetCorrel |= iOption.equals("get_correl");
        m_RunGetECI |= iOption.equals("get_eci");
        m_RunMonte |= iOption.equals("run_monte");
      }
    }
    
    public boolean runHelp() {
      return m_RunHelp;
    }
    
    public boolean runGetClust() {
      return m_RunGetClust;
    }
    
    public boolean runGetSupercells() {
      return m_RunGetSupercells;
    }
    
    public boolean runGetConfig() {
      return m_RunGetConfig;
    }
    
    public boolean runGetVaspfiles() {
      return m_RunGetVaspfiles;
    }
    
    public boolean runGetCorrel() {
      return m_RunGetCorrel;
    }
    
    public boolean runGetECI() {
      return m_RunGetECI;
    }
    
    public boolean runMonte() {
      return m_RunMonte;
    }
    
    protected HashMap<String,String[]> getDefaultValues() {
      return DEFAULT_PARAMS;
    }
    
  }
  
}
