/*
 * Reads and writes crystal structure files in several formats, picking the reader or writer from a
 * file-type string that is trimmed and lowercased first. One shared instance is built on the first
 * getModule call; later calls return it and never look at their Parameters argument. Format
 * settings come from the nested StructureParam, which parses the "structure" parameter block: the
 * species order handed to POSCAR, whether POSCAR output describes species, and an extension added
 * to every output name. An unsupported file type logs an error and ends the process.
 */
package quadenor.app;

import java.util.HashMap;

import quadenor.Species;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.atat.MAPSLattice;
import quadenor.io.structure.AbinitInfile;
import quadenor.io.structure.CIF;
import quadenor.io.structure.Sys;
import quadenor.io.vasp.POSCAR;
import quadenor.structure.IStructureData;
import quadenor.structure.StructureBuilder;
import quadenor.util.arrays.ArrayUtils;

/** This class contains methods for reading and writing structure files.
 */
public class StructureModule {
  
  /**
   * Created lazily by getModule and then reused for every caller.
   */
  private static StructureModule MODULE_INSTANCE;
  
  private Parameters m_Parameters;
  private StructureParam m_StructureParam;
  
  public StructureModule(Parameters p) {
    m_Parameters = p;
    
    Status.flow("Loading structure management parameters...");
    // Parsed once here, so every later read or write in this module uses these settings.
    m_StructureParam = new StructureParam(p);
    
  }
  
  /**
   * The Parameters from the first call decide the settings; arguments of later calls are ignored.
   */
  public static StructureModule getModule(Parameters p) {
    if (MODULE_INSTANCE == null) {
      MODULE_INSTANCE = new StructureModule(p);
    }
    return MODULE_INSTANCE;
  }
  
  
  /** Reads a structure from a file, with the lattice vector periodicities defaulting to T T T.
   */
  public IStructureData readStructureFile(String filename, String filetype) {
    Status.detail("Setting default vector periodicity to T T T ...");
    // All three lattice vectors are marked periodic when the caller gives no periodicity.
    boolean[] vectorPeriodicity = {true, true, true};
    return readStructureFile(filename, filetype, vectorPeriodicity);
  }
  
  /** Reads a structure from a file.
   */
  public IStructureData readStructureFile(String filename, String filetype, boolean[] vectorPeriodicity) {
    Status.detail("Reading file " + filename + " ...");
    StructureBuilder scell = null;
    
    // Normalizing lets values such as " POSCAR" or "Cif" match the lowercase names below.
    filetype = filetype.trim().toLowerCase();
    
    if (filetype.equals("poscar")) {
      Species[] vaspFileOrder = m_StructureParam.getVASPFileSpeciesOrder();
      scell = new StructureBuilder(new POSCAR(filename, vaspFileOrder));
    } else if (filetype.equals("sys")) {
      scell = new StructureBuilder(new Sys(filename));
    } else if (filetype.equals("cif")) {
      scell = new StructureBuilder(new CIF(filename));
    } else if (filetype.equals("maps")) {
      scell = new StructureBuilder(new MAPSLattice(filename));
    } else {
      // Because the process exits here, scell is never null when setVectorPeriodicity runs below.
      Status.error("Cannot read from file of type '" + filetype + "'.");
      System.exit(-1);
    }
    // The same periodicity step is applied whichever reader built the structure.
    scell.setVectorPeriodicity(vectorPeriodicity);
    
    return scell;
  }
  
  /** Writes a structure file to disk.
   */
  public void writeStructureFile(String filename, String filetype, IStructureData structure) {
    
    //append extension
    filename += m_StructureParam.getStructureOutputExtension();
    
    // The extension is appended verbatim with no separator added, so filename "out" with extension
    // ".vasp" is written as "out.vasp".
    Status.detail("Writing file " + filename + " ...");
    
    filetype = filetype.trim().toLowerCase();
    
    // Writable types differ from readable ones: abinit can be written but not read here, and cif
    // can be read but not written.
    if (filetype.equals("poscar")) {
      Species[] vaspFileOrder = m_StructureParam.getVASPFileSpeciesOrder();
      POSCAR poscar = new POSCAR(structure, vaspFileOrder);
      // Controlled by VASPFILE_DESCRIBE_SPECIES, which defaults to TRUE.
      poscar.writeSpeciesWithDescription(m_StructureParam.describeSpeciesInVaspfile());
      poscar.writeFile(filename);
    } else if (filetype.equals("sys")) {
      Sys sysFile = new Sys(structure);
      sysFile.writeFile(filename);
    } else if (filetype.equals("abinit")) {
      AbinitInfile afile = new AbinitInfile(structure);
      afile.writeFile(filename);
    } else if (filetype.equals("maps")) {
      MAPSLattice lattice = new MAPSLattice(structure);
      lattice.writeFile(filename);
    } else {
      Status.error("Cannot write to file of type '" + filetype + "'.");
      System.exit(-1);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  
  // Parameter Objects
  
  ////////////////////////////////////////////////////////////////////////////
  
  protected static class StructureParam extends ParameterParser {
    
    /**
     * Filled in the constructor with one Species per token of VASPFILE_SPECIES_ORDER, kept in the
     * listed order.
     */
    private Species[] m_VaspfileSpeciesOrder;
    
    /**
     * Handed to the ParameterParser base through getDefaultValues as the values for keys in this
     * block.
     */
    protected static HashMap<String,String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();
    
    static {
      DEFAULT_PARAMS.put("VASPFILE_SPECIES_ORDER", new String[] {""});
      DEFAULT_PARAMS.put("VASPFILE_DESCRIBE_SPECIES", new String[] {"TRUE"});
      DEFAULT_PARAMS.put("STRUCTURE_OUTPUT_EXTENSION", new String[] {""});
    }
    
    public StructureParam( Parameters file ) {
      super(file, "structure");
      
      // Each token becomes one entry of the order, so three listed species give an array of length
      // three.
      String[] vaspfilePSO = getParameter("VASPFILE_SPECIES_ORDER");
      m_VaspfileSpeciesOrder = new Species[vaspfilePSO.length];
      for(int i = 0; i < vaspfilePSO.length; i++) {
        m_VaspfileSpeciesOrder[i] = Species.get(vaspfilePSO[i]);
      }
      
    }

    protected HashMap<String,String[]> getDefaultValues() {
      return DEFAULT_PARAMS;
    }
    
    public Species[] getVASPFileSpeciesOrder() {
      return (Species[])ArrayUtils.copyArray(m_VaspfileSpeciesOrder);
    }
    
    public boolean describeSpeciesInVaspfile() {
      return isTrue("VASPFILE_DESCRIBE_SPECIES");
    }
    
    public String getStructureOutputExtension() {
      return getSingleLineParameter("STRUCTURE_OUTPUT_EXTENSION");
    }

  }
  
}
