package quadenor.io.structure;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.StringTokenizer;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.IStructureData;

/**
 * A plain XYZ file: the number of atoms, a comment line (the description), then one
 * "Symbol x y z" line per atom in Cartesian Angstroms. The format holds no cell, so a file that
 * is read gets the Cartesian unit vectors as a non-periodic cell (direct coordinates are then
 * Cartesian ones).
 */
public class XYZFile implements IStructureData {

  private String m_Description = "Unknown Structure";
  private Vector[] m_CellVectors;
  private boolean[] m_IsVectorPeriodic;
  private Coordinates[] m_SiteCoords;
  private Species[] m_SiteSpecies;

  /**
   * @param fileName the path of the file to read
   * @throws FileNotFoundException if the file cannot be opened
   */
  public XYZFile(String fileName) throws FileNotFoundException {
    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    try {
      int numSites = Integer.parseInt(reader.readLine().trim());
      String comment = reader.readLine();
      m_Description = (comment == null) ? "" : comment.trim();
      m_SiteCoords = new Coordinates[numSites];
      m_SiteSpecies = new Species[numSites];
      for (int siteNum = 0; siteNum < numSites; siteNum++) {
        StringTokenizer tokenizer = new StringTokenizer(reader.readLine());
        m_SiteSpecies[siteNum] = Species.get(tokenizer.nextToken());
        double[] coordArray = new double[3];
        for (int k = 0; k < 3; k++) {
          coordArray[k] = Double.parseDouble(tokenizer.nextToken());
        }
        m_SiteCoords[siteNum] = new Coordinates(coordArray, CartesianBasis.getInstance());
      }
      reader.close();
    } catch (IOException | RuntimeException e) {
      try {
        reader.close();
      } catch (IOException closeException) {
        e.addSuppressed(closeException);
      }
      throw new RuntimeException("Error reading XYZ file " + fileName, e);
    }
    m_CellVectors = new Vector[] {
        new Vector(new double[] {1, 0, 0}),
        new Vector(new double[] {0, 1, 0}),
        new Vector(new double[] {0, 0, 1})};
    m_IsVectorPeriodic = new boolean[3];
  }

  /**
   * @param data the structure to write (its cell is kept for getCellVectors but not written)
   */
  public XYZFile(IStructureData data) {
    m_Description = data.getDescription();
    m_CellVectors = data.getCellVectors();
    m_IsVectorPeriodic = data.getVectorPeriodicity();
    m_SiteCoords = new Coordinates[data.numDefiningSites()];
    m_SiteSpecies = new Species[m_SiteCoords.length];
    for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++) {
      m_SiteCoords[siteNum] = data.getSiteCoords(siteNum);
      m_SiteSpecies[siteNum] = data.getSiteSpecies(siteNum);
    }
  }

  /**
   * Writes the defining sites, unwrapped, in Cartesian Angstroms.
   *
   * @param fileName the path to write
   * @throws FileNotFoundException if the file cannot be created
   */
  public void writeFile(String fileName) throws FileNotFoundException {
    PrintWriter writer = new PrintWriter(fileName);
    writer.println(m_SiteCoords.length);
    writer.println(m_Description.replace('\n', ' '));
    for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++) {
      double[] cart = m_SiteCoords[siteNum].getCartesianArray();
      writer.println(String.format(Locale.ROOT, "%-3s %16.10f %16.10f %16.10f",
          m_SiteSpecies[siteNum].toString(), cart[0], cart[1], cart[2]));
    }
    writer.close();
    if (writer.checkError()) {
      throw new RuntimeException("Failed to write XYZ file " + fileName);
    }
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public Vector[] getCellVectors() {
    return m_CellVectors.clone();
  }

  @Override
  public boolean[] getVectorPeriodicity() {
    return m_IsVectorPeriodic.clone();
  }

  @Override
  public int numDefiningSites() {
    return m_SiteCoords.length;
  }

  @Override
  public Coordinates getSiteCoords(int index) {
    return m_SiteCoords[index];
  }

  @Override
  public Species getSiteSpecies(int index) {
    return m_SiteSpecies[index];
  }
}
