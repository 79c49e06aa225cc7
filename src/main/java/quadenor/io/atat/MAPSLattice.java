/*
 * Reads and writes a lattice in a three-part text layout. It holds three lines of Cartesian basis
 * vectors, then three lines of cell vectors in that basis, then one line per site giving three
 * coordinates in that basis and an element symbol. An instance is built from a file or from any
 * IStructureData, optionally with a chosen format basis, and then serves as IStructureData itself.
 * writeFile emits the same three parts in the same order, so its output can be read back, except
 * that cell vector components are rounded to integers on output.
 */
package quadenor.io.atat;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractLinearBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.IStructureData;
import quadenor.util.arrays.ArrayUtils;

public class MAPSLattice implements IStructureData {
  /**
   * The file layout carries no description, so a structure read from a file keeps this default.
   */
  private String m_Description = "Unknown Structure";
  
  /**
   * Basis in which cell vectors and site coordinates are expressed in the file; it comes from the
   * file's first three lines or from the constructor.
   */
  private LinearBasis m_FormatBasis;
  
  private Coordinates[] m_Coordinates;
  private Species[] m_Species;
  
  private Vector[] m_CellVectors;
  /**
   * Periodic in all three directions by default; reading a file leaves this unchanged.
   */
  private boolean[] m_IsVectorPeriodic = {true, true, true};
  
  
  /**
   * Parsing problems do not arrive as IOException: a short file throws NullPointerException, a
   * missing token NoSuchElementException and a bad number NumberFormatException.
   */
  public MAPSLattice(String fileName) {    
    try {
      readFile(fileName);
    } catch (IOException e) {
      throw new RuntimeException("Error reading file " + fileName, e);
    }
  }
  
  protected void readFile(String fileName) throws IOException {
    FileReader   fileReader;
    LineNumberReader bReader;
    
    fileReader = new FileReader(fileName);
    bReader     = new LineNumberReader(fileReader);
    // The finally below closes the reader even when parsing fails partway.
    try {
    
    AbstractLinearBasis cartBasis = CartesianBasis.getInstance();
    Vector[] basisBasis = new Vector[3];
    StringTokenizer sTokenizer;
    String line, token;
    double[] basisVector;
    int c1, c2;
    
    // Each of the first three lines needs at least three numbers; any further tokens are ignored.
    for (c1 = 0; c1 < 3; c1++) {
      line = bReader.readLine();
      sTokenizer = new StringTokenizer(line);
      
      basisVector = new double[3];
      for (c2 = 0; c2 < 3; c2++) {
        token = sTokenizer.nextToken();
        basisVector[c2] = Double.parseDouble(token);
      }
      
      // Basis vectors are read as Cartesian components.
      basisBasis[c1] = new Vector(basisVector, cartBasis);
    }
    m_FormatBasis = new LinearBasis(basisBasis);
    
    double[][] superNewBasis = new double[3][3];
    m_CellVectors = new Vector[3];
    // Cell vectors are read in the format basis just built, so these lines must follow the basis
    // lines.
    for (c1 = 0; c1 < 3; c1++) {
      line = bReader.readLine();
      sTokenizer = new StringTokenizer(line);
      
      for (c2 = 0; c2 < 3; c2++) {
        token = sTokenizer.nextToken();
        // Fractions are kept, e.g. 0 0.5 0.5 for a face-centred cell in a cubic basis.
        superNewBasis[c1][c2] = Double.parseDouble(token);
      }
      m_CellVectors[c1] = new Vector(superNewBasis[c1], m_FormatBasis);
    }
    
    // Each site line appends one element to these empty arrays, so the site count is whatever the
    // file holds, possibly zero.
    m_Coordinates = new Coordinates[0];
    m_Species = new Species[0];
    
    // Site lines are read until the first blank line (spaces alone included) or end of file.
    line = bReader.readLine();
    while (line != null && line.trim().length() != 0) {
      sTokenizer = new StringTokenizer(line);
      
      double[] coordArray = new double[3];
      // Takes three coordinates in the format basis and then the species token; anything after the
      // fourth token is ignored.
      for (c1 = 0; c1 < 3; c1++) {
        token = sTokenizer.nextToken();
        coordArray[c1] = Double.parseDouble(token);
      }
      m_Coordinates = ArrayUtils.appendElement(m_Coordinates, new Coordinates(coordArray, m_FormatBasis));
      
      token = sTokenizer.nextToken();
      m_Species = ArrayUtils.appendElement(m_Species, Species.get(token));
      
      line = bReader.readLine();
    }
    } finally {
      bReader.close();
    }
  }
  /**
   * Builds the format basis from the structure's own cell vectors, so written cell vectors come
   * out as 1 0 0, 0 1 0 and 0 0 1, and site coordinates come out in units of the cell vectors.
   */
  public MAPSLattice(IStructureData toWrite) {
    this(toWrite, new LinearBasis(toWrite.getCellVectors()));
  }
  /**
   * Takes description, cell vectors, periodicity and the first numDefiningSites sites from the
   * given structure. The format basis only decides how they are written.
   */
  public MAPSLattice(IStructureData toWrite, LinearBasis formatBasis) {
    m_FormatBasis = formatBasis;
    
    m_Description = toWrite.getDescription();
    
    m_CellVectors        = toWrite.getCellVectors();
    m_IsVectorPeriodic = toWrite.getVectorPeriodicity();
    
    m_Coordinates = new Coordinates[toWrite.numDefiningSites()];
    m_Species           = new Species[m_Coordinates.length];
    
    for (int i = 0; i < m_Coordinates.length; i++) {
      m_Coordinates[i] = toWrite.getSiteCoords(i);
      m_Species[i] = toWrite.getSiteSpecies(i);
    }
  }
  
  
  public String getDescription() {return m_Description;}
  
  public Vector[] getCellVectors() {return ArrayUtils.copyArray(m_CellVectors);}
  public boolean[] getVectorPeriodicity() {return ArrayUtils.copyArray(m_IsVectorPeriodic);}
  
  public int numDefiningSites() {return m_Coordinates.length;}
  /**
   * An index outside 0 to numDefiningSites - 1 throws ArrayIndexOutOfBoundsException.
   */
  public Coordinates getSiteCoords(int site)    {return m_Coordinates[site];}
  public Species getSiteSpecies(int site)                            {return m_Species[site];}
  
  
  
  /**
   * The writer is closed in the finally even if a section fails, and any IOException becomes a
   * RuntimeException naming the file.
   */
  public void writeFile(String fileName) {
    BufferedWriter bWriter;
    try {
      FileWriter fWriter = new FileWriter(fileName);
      bWriter = new BufferedWriter(fWriter);
      try {
      // The section order matches what readFile expects: basis, then cell vectors, then sites.
      writeBasisVectors(bWriter);
      writeLatticeVectors(bWriter);
      writeSites(bWriter);
      
      bWriter.flush();
      } finally {
        bWriter.close();
      }
    } catch (IOException exception) {
      throw new RuntimeException("Failed to write file " + fileName, exception);
    }
  }
  
  protected void newLine(BufferedWriter bWriter) throws IOException {
    bWriter.write("\n");
  }
  
  protected void writeBasisVectors(BufferedWriter bWriter) throws IOException {
    DecimalFormat vectFormat = new DecimalFormat("0.000000000000", new DecimalFormatSymbols(Locale.ROOT));
    double[] vect;
    
    // Each row of the basis-to-Cartesian matrix is written as one line of space-separated values
    // with twelve decimals.
    double[][] basisMatrix = m_FormatBasis.getBasisToCartesian();
    for (int i = 0; i < basisMatrix.length; i++) {
      vect = basisMatrix[i];
      
      for (int c = 0; c < vect.length; c++)
        bWriter.write(vectFormat.format(vect[c]) + " ");
      
      newLine(bWriter);
    }
  }
  
  
  protected void writeLatticeVectors(BufferedWriter bWriter) throws IOException {
    // Components are rounded to whole numbers before formatting. Math.round rounds halves up, so
    // 0.5 becomes 1 and -0.5 becomes 0, and only integer multiples of the format basis are written
    // exactly.
    DecimalFormat latticeFormat = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ROOT));
    double[] latticeVect;
    
    for (int i = 0; i < m_CellVectors.length; i++) {
      // Components are taken in the format basis, the same basis readFile uses for these lines.
      latticeVect = m_CellVectors[i].getDirectionArray(m_FormatBasis);
      
      for (int c = 0; c < latticeVect.length; c++)
        bWriter.write(latticeFormat.format(Math.round(latticeVect[c])) + " ");
      
      newLine(bWriter);
    }
  }
  
  
  protected void writeSites(BufferedWriter bWriter) throws IOException {
    DecimalFormat siteFormat = new DecimalFormat("0.000000000000", new DecimalFormatSymbols(Locale.ROOT));
    double[] siteCoords;
    
    for (int i = 0; i < m_Coordinates.length; i++) {
      // Coordinates are given in the format basis and followed by the element symbol, giving the
      // four tokens readFile expects on each site line. The trailing spaces do no harm, because
      // StringTokenizer skips whitespace.
      siteCoords = m_Coordinates[i].getCoordArray(m_FormatBasis);
      
      for (int c = 0; c < siteCoords.length; c++) {
        bWriter.write(siteFormat.format(siteCoords[c]) + " ");
      }
      
      bWriter.write(m_Species[i].getElementSymbol());
      
      newLine(bWriter);
    }
  }
}
