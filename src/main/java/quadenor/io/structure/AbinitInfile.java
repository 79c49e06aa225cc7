/*
 * The constructor reads the structure once into arrays: the Cartesian cell vectors and, for each
 * non-vacancy site, its direct coordinates and a 1-based type number into the list of distinct
 * species. writeFile only formats these arrays. So the rprim, typat, znucl and xred lines all
 * agree, because they come from that single pass.
 */
package quadenor.io.structure;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import quadenor.Species;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.IStructureData;

/**
 * Writes a structure as the cell and atom lines of an ABINIT input file: acell (1 Angstrom), rprim
 * (the cell vectors in Angstroms), natom, ntypat, typat, znucl and xred (direct coordinates).
 * Vacancies are left out; the atom types are numbered in order of first appearance.
 */
public class AbinitInfile {

  private final String m_Description;
  private final double[][] m_CellVectors;
  private final double[][] m_DirectCoords;
  private final int[] m_Types;
  private final Species[] m_TypeSpecies;

  /**
   * @param structure the structure to write; every species but the vacancy must be an element
   */
  public AbinitInfile(IStructureData structure) {
    m_Description = structure.getDescription();
    m_CellVectors = new double[3][];
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      m_CellVectors[vecNum] = structure.getCellVectors()[vecNum].getCartesianDirection();
    }
    // Coordinates are taken in the basis of the cell vectors themselves, so xred refers to the
    // same rows that rprim writes with acell 1.
    LinearBasis directBasis = new LinearBasis(structure.getCellVectors());
    ArrayList<Species> typeSpecies = new ArrayList<Species>();
    ArrayList<double[]> coords = new ArrayList<double[]>();
    ArrayList<Integer> types = new ArrayList<Integer>();
    for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
      Species species = structure.getSiteSpecies(siteNum);
      if (species == Species.getVacancy()) {
        continue;
      }
      // This check runs before anything is stored, so a structure with a non-element species never
      // yields a half-built object.
      if (species.getElement() == null) {
        throw new IllegalArgumentException("ABINIT files need an element on every site, not " + species);
      }
      // contains and indexOf compare species with equals. Numbering is 1-based, as typat expects.
      // For example, sites Si, O, Si give types 1 2 1 and two type species.
      if (!typeSpecies.contains(species)) {
        typeSpecies.add(species);
      }
      types.add(typeSpecies.indexOf(species) + 1);
      coords.add(structure.getSiteCoords(siteNum).getCoordArray(directBasis));
    }
    m_TypeSpecies = typeSpecies.toArray(new Species[0]);
    m_DirectCoords = coords.toArray(new double[0][]);
    m_Types = new int[types.size()];
    for (int atomNum = 0; atomNum < m_Types.length; atomNum++) {
      m_Types[atomNum] = types.get(atomNum);
    }
  }

  /**
   * @param fileName the file to write
   */
  public void writeFile(String fileName) {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# " + m_Description.replace('\n', ' '));
      writer.println("acell 3*1.0 Angstrom");
      writer.println("rprim");
      for (double[] vector : m_CellVectors) {
        writer.println(formatTriple(vector));
      }
      writer.println("natom " + m_Types.length);
      writer.println("ntypat " + m_TypeSpecies.length);
      StringBuilder line = new StringBuilder("typat");
      for (int type : m_Types) {
        line.append(' ').append(type);
      }
      writer.println(line);
      line = new StringBuilder("znucl");
      for (Species species : m_TypeSpecies) {
        line.append(' ').append(species.getElement().getAtomicNumber());
      }
      // The species names follow as an input comment, so a reader can match each atomic number in
      // znucl to its type.
      writer.println(line + "   # " + speciesNames());
      writer.println("xred");
      for (double[] coords : m_DirectCoords) {
        writer.println(formatTriple(coords));
      }
      // PrintWriter swallows IOExceptions, so checkError is the only way a failed write shows up.
      // It is reported through the same RuntimeException as a failure to open the file.
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to write ABINIT file " + fileName, e);
    }
  }

  private String speciesNames() {
    StringBuilder names = new StringBuilder();
    for (Species species : m_TypeSpecies) {
      names.append(species).append(' ');
    }
    return names.toString().trim();
  }

  private static String formatTriple(double[] values) {
    // With Locale.ROOT the decimal separator is always a period, whatever the default locale is.
    return String.format(Locale.ROOT, "  %20.14f %20.14f %20.14f", values[0], values[1], values[2]);
  }
}
