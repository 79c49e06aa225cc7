package quadenor.io.clusterexpansion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;

import quadenor.Species;
import quadenor.structure.superstructure.SuperLatticeGenerator;
import quadenor.util.IOUtils;

/**
 * The enumerated structures (con): per considered supercell, the decorations kept, with their
 * concentrations. The file starts with a line "species" followed by the sigma species. Then, for
 * each cell, a line "cell &lt;number from 1&gt; size &lt;primitive cells&gt; structures &lt;count&gt;",
 * the n lines of its super-to-direct matrix, and one line per structure: its number within the
 * cell (from 1), its decoration ID and the concentration of each sigma species. Blank lines and
 * text after '#' are ignored.
 */
public class ConFile {

  private final Species[] m_SigmaSpecies;
  private final int[][][] m_Cells;
  private final ArrayList<ArrayList<BigInteger>> m_DecorationIDs = new ArrayList<ArrayList<BigInteger>>();
  private final ArrayList<ArrayList<double[]>> m_Concentrations = new ArrayList<ArrayList<double[]>>();

  /**
   * @param consideredCells the supercell matrices, indexed by cell number
   * @param sigmaSpecies the species whose concentrations are listed
   */
  public ConFile(int[][][] consideredCells, Species[] sigmaSpecies) {
    m_SigmaSpecies = sigmaSpecies.clone();
    m_Cells = new int[consideredCells.length][][];
    for (int cellNum = 0; cellNum < m_Cells.length; cellNum++) {
      m_Cells[cellNum] = copy(consideredCells[cellNum]);
      m_DecorationIDs.add(new ArrayList<BigInteger>());
      m_Concentrations.add(new ArrayList<double[]>());
    }
  }

  /**
   * @param fileName the file to read
   */
  public ConFile(String fileName) {
    ArrayList<String[]> lines = new ArrayList<String[]>();
    try {
      for (String line : IOUtils.readDataLines(fileName)) {
        lines.add(line.split("\\s+"));
      }
      int lineNum = 0;
      if (lines.isEmpty() || !lines.get(0)[0].equalsIgnoreCase("species")) {
        throw new IOException("The file does not start with the 'species' line.");
      }
      String[] header = lines.get(lineNum++);
      m_SigmaSpecies = new Species[header.length - 1];
      for (int specNum = 0; specNum < m_SigmaSpecies.length; specNum++) {
        m_SigmaSpecies[specNum] = Species.get(header[specNum + 1]);
      }
      ArrayList<int[][]> cells = new ArrayList<int[][]>();
      while (lineNum < lines.size()) {
        String[] cellLine = lines.get(lineNum++);
        if (!cellLine[0].equalsIgnoreCase("cell") || cellLine.length < 6) {
          throw new IOException("Expected 'cell <n> size <n> structures <n>', found: " + String.join(" ", cellLine));
        }
        int numStructs = Integer.parseInt(cellLine[5]);
        int dimension = lines.get(lineNum).length;
        int[][] matrix = new int[dimension][dimension];
        for (int row = 0; row < dimension; row++) {
          String[] tokens = lines.get(lineNum++);
          for (int col = 0; col < dimension; col++) {
            matrix[row][col] = Integer.parseInt(tokens[col]);
          }
        }
        cells.add(matrix);
        ArrayList<BigInteger> ids = new ArrayList<BigInteger>();
        ArrayList<double[]> concentrations = new ArrayList<double[]>();
        for (int structNum = 0; structNum < numStructs; structNum++) {
          String[] tokens = lines.get(lineNum++);
          ids.add(new BigInteger(tokens[1]));
          double[] structConcentrations = new double[m_SigmaSpecies.length];
          for (int specNum = 0; specNum < structConcentrations.length; specNum++) {
            structConcentrations[specNum] = Double.parseDouble(tokens[2 + specNum]);
          }
          concentrations.add(structConcentrations);
        }
        m_DecorationIDs.add(ids);
        m_Concentrations.add(concentrations);
      }
      m_Cells = cells.toArray(new int[0][][]);
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading con file " + fileName + ": " + e.getMessage(), e);
    }
  }

  /**
   * Adds a structure to a cell.
   *
   * @param cellNum the cell number
   * @param decorationID the decoration of the cell's sigma sites
   * @param concentrations the concentrations of the sigma species
   */
  public void addCorrelations(int cellNum, BigInteger decorationID, double[] concentrations) {
    m_DecorationIDs.get(cellNum).add(decorationID);
    m_Concentrations.get(cellNum).add(concentrations.clone());
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      StringBuilder line = new StringBuilder("species");
      for (Species species : m_SigmaSpecies) {
        line.append(' ').append(species);
      }
      writer.println(line);
      for (int cellNum = 0; cellNum < m_Cells.length; cellNum++) {
        writer.println();
        writer.println("cell " + (cellNum + 1) + " size " + SuperLatticeGenerator.getSize(m_Cells[cellNum]) + " structures "
          + numStructuresForCell(cellNum));
        for (int[] row : m_Cells[cellNum]) {
          line = new StringBuilder();
          for (int value : row) {
            line.append(String.format("%4d", value));
          }
          writer.println(line);
        }
        for (int structNum = 0; structNum < numStructuresForCell(cellNum); structNum++) {
          line = new StringBuilder(String.format("%6d %10s", structNum + 1, getDecorationID(cellNum, structNum)));
          for (double concentration : m_Concentrations.get(cellNum).get(structNum)) {
            line.append(String.format(Locale.ROOT, " %10.6f", concentration));
          }
          writer.println(line);
        }
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }

  /**
   * @return the sigma species whose concentrations are listed
   */
  public Species[] getSigmaSpecies() {
    return m_SigmaSpecies.clone();
  }

  /**
   * @return the number of cells
   */
  public int numSuperCellsConsidered() {
    return m_Cells.length;
  }

  /**
   * @param cellNum the cell number
   * @return the supercell matrix of the cell
   */
  public int[][] getConsideredCell(int cellNum) {
    return copy(m_Cells[cellNum]);
  }

  /**
   * @param cellNum the cell number
   * @return the number of structures kept for the cell
   */
  public int numStructuresForCell(int cellNum) {
    return m_DecorationIDs.get(cellNum).size();
  }

  /**
   * @param cellNum the cell number
   * @param structNum the structure number within the cell
   * @return the decoration of the structure
   */
  public BigInteger getDecorationID(int cellNum, int structNum) {
    return m_DecorationIDs.get(cellNum).get(structNum);
  }

  /**
   * @param cellNum the cell number
   * @param structNum the structure number within the cell
   * @return the concentrations of the sigma species in the structure
   */
  public double[] getConcentrations(int cellNum, int structNum) {
    return m_Concentrations.get(cellNum).get(structNum).clone();
  }

  private static int[][] copy(int[][] matrix) {
    int[][] result = new int[matrix.length][];
    for (int row = 0; row < matrix.length; row++) {
      result[row] = matrix[row].clone();
    }
    return result;
  }
}
