package quadenor.io.structure;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import quadenor.util.IOUtils;
import quadenor.util.MSMath;

/**
 * A list of supercells. The file holds, per cell, a line "cell <number from 1> size <primitive
 * cells>" followed by n lines of n integers: the rows of its super-to-direct matrix (super vectors
 * in primitive direct coordinates, over the n periodic dimensions). Blank lines and text after
 * '#' are ignored.
 */
public class SCEL {

  private int[][][] m_SuperToDirects;
  private int[] m_Sizes;

  /**
   * @param superToDirects the supercell matrices
   * @param sizes the number of primitive cells in each supercell, parallel to superToDirects
   */
  public SCEL(int[][][] superToDirects, int[] sizes) {
    m_SuperToDirects = copy(superToDirects);
    m_Sizes = sizes.clone();
  }

  /**
   * @param fileName the file to read
   */
  public SCEL(String fileName) {
    ArrayList<int[][]> matrices = new ArrayList<int[][]>();
    ArrayList<Integer> sizes = new ArrayList<Integer>();
    ArrayList<int[]> rows = null;
    try {
      for (String line : IOUtils.readDataLines(fileName)) {
        String[] tokens = line.split("\\s+");
        if (tokens[0].equalsIgnoreCase("cell")) {
          if (rows != null) {
            matrices.add(rows.toArray(new int[0][]));
          }
          rows = new ArrayList<int[]>();
          sizes.add(tokens.length >= 4 ? Integer.parseInt(tokens[3]) : -1);
          continue;
        }
        if (rows == null) {
          throw new IOException("Matrix row before the first 'cell' line: " + line);
        }
        int[] row = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
          row[i] = Integer.parseInt(tokens[i]);
        }
        rows.add(row);
      }
      if (rows != null) {
        matrices.add(rows.toArray(new int[0][]));
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading SCEL file " + fileName + ": " + e.getMessage(), e);
    }
    m_SuperToDirects = matrices.toArray(new int[0][][]);
    m_Sizes = new int[sizes.size()];
    for (int cellNum = 0; cellNum < m_Sizes.length; cellNum++) {
      int[][] matrix = m_SuperToDirects[cellNum];
      for (int[] row : matrix) {
        if (row.length != matrix.length) {
          throw new RuntimeException("Supercell " + (cellNum + 1) + " in " + fileName + " is not a square matrix.");
        }
      }
      m_Sizes[cellNum] = sizes.get(cellNum) >= 0 ? sizes.get(cellNum) : Math.abs(MSMath.determinant(matrix));
    }
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      for (int cellNum = 0; cellNum < m_SuperToDirects.length; cellNum++) {
        writer.println("cell " + (cellNum + 1) + " size " + m_Sizes[cellNum]);
        for (int[] row : m_SuperToDirects[cellNum]) {
          StringBuilder builder = new StringBuilder();
          for (int value : row) {
            builder.append(String.format("%4d", value));
          }
          writer.println(builder);
        }
        writer.println();
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }

  /**
   * @return copies of the supercell matrices
   */
  public int[][][] getSuperToDirects() {
    return copy(m_SuperToDirects);
  }

  /**
   * @return the number of primitive cells in each supercell
   */
  public int[] getSizes() {
    return m_Sizes.clone();
  }

  /**
   * @return the number of supercells
   */
  public int numSuperCells() {
    return m_SuperToDirects.length;
  }

  private static int[][][] copy(int[][][] matrices) {
    int[][][] result = new int[matrices.length][][];
    for (int cellNum = 0; cellNum < matrices.length; cellNum++) {
      result[cellNum] = new int[matrices[cellNum].length][];
      for (int row = 0; row < result[cellNum].length; row++) {
        result[cellNum][row] = matrices[cellNum][row].clone();
      }
    }
    return result;
  }
}
