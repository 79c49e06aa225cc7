package quadenor.structure.superstructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import quadenor.location.Vector;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.util.MSMath;

/**
 * Enumerates the superlattices of a given size (number of primitive cells) as integer matrices in
 * Hermite normal form: n x n lower-triangular rows (n = number of periodic dimensions) with
 * positive diagonal and 0 <= H[i][j] < H[j][j] for j < i. Row i is super vector i in the direct
 * coordinates of the primitive periodic vectors.
 */
public class SuperLatticeGenerator {

  private final int m_Size;
  private final int m_NumDimensions;

  /**
   * @param size the number of primitive cells in each superlattice cell (0 gives no lattices)
   * @param numPeriodicDimensions the number of periodic dimensions
   */
  public SuperLatticeGenerator(int size, int numPeriodicDimensions) {
    m_Size = size;
    m_NumDimensions = numPeriodicDimensions;
  }

  /**
   * @return the number of all superlattices of this size (Hermite normal forms), before any
   *         symmetry reduction
   */
  public int numTotalLattices() {
    return countLattices(m_Size, 0);
  }

  private int countLattices(int remaining, int row) {
    if (row == m_NumDimensions) {
      return remaining == 1 ? 1 : 0;
    }
    int count = 0;
    for (int diagonal = 1; diagonal <= remaining; diagonal++) {
      if (remaining % diagonal == 0) {
        int power = 1;
        for (int i = 0; i < m_NumDimensions - 1 - row; i++) {
          power *= diagonal;
        }
        count += power * countLattices(remaining / diagonal, row + 1);
      }
    }
    return count;
  }

  /**
   * @return every Hermite normal form of this size, in a fixed order
   */
  public int[][][] getAllLattices() {
    ArrayList<int[][]> result = new ArrayList<int[][]>();
    if (m_Size > 0) {
      addDiagonals(new int[m_NumDimensions], 0, m_Size, result);
    }
    return result.toArray(new int[0][][]);
  }

  private void addDiagonals(int[] diagonal, int row, int remaining, ArrayList<int[][]> result) {
    if (row == m_NumDimensions) {
      if (remaining == 1) {
        int[][] matrix = new int[m_NumDimensions][m_NumDimensions];
        for (int i = 0; i < m_NumDimensions; i++) {
          matrix[i][i] = diagonal[i];
        }
        addOffDiagonals(matrix, 1, 0, result);
      }
      return;
    }
    for (int value = 1; value <= remaining; value++) {
      if (remaining % value == 0) {
        diagonal[row] = value;
        addDiagonals(diagonal, row + 1, remaining / value, result);
      }
    }
  }

  private void addOffDiagonals(int[][] matrix, int row, int col, ArrayList<int[][]> result) {
    if (row >= m_NumDimensions) {
      int[][] copy = new int[m_NumDimensions][];
      for (int i = 0; i < m_NumDimensions; i++) {
        copy[i] = matrix[i].clone();
      }
      result.add(copy);
      return;
    }
    int nextRow = (col + 1 < row) ? row : row + 1;
    int nextCol = (col + 1 < row) ? col + 1 : 0;
    for (int value = 0; value < matrix[col][col]; value++) {
      matrix[row][col] = value;
      addOffDiagonals(matrix, nextRow, nextCol, result);
    }
    matrix[row][col] = 0;
  }

  /**
   * @param spaceGroup the space group of the primitive structure (its lattice is the primitive
   *        lattice)
   * @param removeEquivalent whether to keep only one superlattice of each set related by a point
   *        operation of the space group
   * @return the superlattice matrices (n x n, rows are super vectors in primitive direct
   *         coordinates), in Hermite normal form and a fixed order
   */
  public int[][][] generateSuperLattices(SpaceGroup spaceGroup, boolean removeEquivalent) {
    int[][][] all = getAllLattices();
    if (!removeEquivalent) {
      return all;
    }
    int[][][] pointOperations = spaceGroup.getLatticePointOperations();
    HashSet<String> seen = new HashSet<String>();
    ArrayList<int[][]> result = new ArrayList<int[][]>();
    for (int[][] lattice : all) {
      if (seen.contains(Arrays.deepToString(lattice))) {
        continue;
      }
      result.add(lattice);
      for (int[][] operation : pointOperations) {
        seen.add(Arrays.deepToString(getHermiteNormalForm(multiply(lattice, operation))));
      }
    }
    return result.toArray(new int[0][][]);
  }

  /**
   * The most compact of the symmetrically distinct superlattices of this size: the one whose
   * shortest lattice vector is longest, ties going to the one whose reduced cell has the shortest
   * longest vector.
   *
   * @param spaceGroup the space group of the primitive structure
   * @return the superlattice as a reduced basis (n x n, positive determinant)
   */
  public int[][] getMostCompactSuperToDirect(SpaceGroup spaceGroup) {
    double[][] cellRows = getPeriodicCellRows(spaceGroup);
    int[][] best = null;
    double bestShortest = -1;
    double bestLongest = Double.POSITIVE_INFINITY;
    for (int[][] lattice : generateSuperLattices(spaceGroup, true)) {
      int[][] reduced = getCompactSuperToDirect(lattice, cellRows);
      double[][] cart = multiply(reduced, cellRows);
      double shortest = getShortestVectorLength(cart);
      double longest = 0;
      for (double[] row : cart) {
        longest = Math.max(longest, norm(row));
      }
      double tolerance = 1E-6 * Math.max(1, shortest);
      if (shortest > bestShortest + tolerance || (shortest > bestShortest - tolerance && longest < bestLongest - tolerance)) {
        best = reduced;
        bestShortest = shortest;
        bestLongest = longest;
      }
    }
    return best;
  }

  /**
   * @param superToDirect a superlattice matrix
   * @return the number of primitive cells in it: the absolute value of its determinant
   */
  public static int getSize(int[][] superToDirect) {
    return Math.abs(MSMath.determinant(superToDirect));
  }

  /**
   * @param superToDirect a superlattice matrix
   * @return the position (from 0) of its Hermite normal form among all superlattices of its size
   */
  public static int getLatticeIndex(int[][] superToDirect) {
    String target = Arrays.deepToString(getHermiteNormalForm(superToDirect));
    int[][][] all = new SuperLatticeGenerator(getSize(superToDirect), superToDirect.length).getAllLattices();
    for (int index = 0; index < all.length; index++) {
      if (Arrays.deepToString(all[index]).equals(target)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * @param matrix a nonsingular integer matrix whose rows generate a lattice
   * @return the Hermite normal form of the lattice: lower-triangular rows with positive diagonal
   *         and 0 <= H[i][j] < H[j][j] for j < i
   */
  public static int[][] getHermiteNormalForm(int[][] matrix) {
    int n = matrix.length;
    long[][] h = new long[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        h[i][j] = matrix[i][j];
      }
    }
    // Clear each column above its diagonal, from the last column to the first
    for (int col = n - 1; col >= 0; col--) {
      while (true) {
        int pivot = -1;
        for (int row = 0; row <= col; row++) {
          if (h[row][col] != 0 && (pivot < 0 || Math.abs(h[row][col]) < Math.abs(h[pivot][col]))) {
            pivot = row;
          }
        }
        if (pivot < 0) {
          throw new IllegalArgumentException("Singular superlattice matrix: " + Arrays.deepToString(matrix));
        }
        boolean done = true;
        for (int row = 0; row <= col; row++) {
          if (row != pivot && h[row][col] != 0) {
            long factor = h[row][col] / h[pivot][col];
            for (int c = 0; c < n; c++) {
              h[row][c] -= factor * h[pivot][c];
            }
            done &= h[row][col] == 0;
          }
        }
        if (done) {
          long[] temp = h[col];
          h[col] = h[pivot];
          h[pivot] = temp;
          break;
        }
      }
      if (h[col][col] < 0) {
        for (int c = 0; c < n; c++) {
          h[col][c] = -h[col][c];
        }
      }
    }
    // Reduce the entries left of the diagonal, each row from the right
    for (int row = 1; row < n; row++) {
      for (int col = row - 1; col >= 0; col--) {
        long factor = Math.floorDiv(h[row][col], h[col][col]);
        for (int c = 0; c <= col; c++) {
          h[row][c] -= factor * h[col][c];
        }
      }
    }
    int[][] result = new int[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        result[i][j] = (int) h[i][j];
      }
    }
    return result;
  }

  /**
   * Reduces a superlattice basis by repeatedly shortening each vector with the others, then sorts
   * the vectors by length and makes the determinant positive.
   *
   * @param superToDirect rows are the super vectors in primitive direct coordinates
   * @param periodicCellRows rows are the primitive periodic vectors in Cartesian coordinates
   * @return an equivalent basis of the same superlattice
   */
  public static int[][] getCompactSuperToDirect(int[][] superToDirect, double[][] periodicCellRows) {
    int n = superToDirect.length;
    int[][] basis = new int[n][];
    for (int i = 0; i < n; i++) {
      basis[i] = superToDirect[i].clone();
    }
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          if (i == j) {
            continue;
          }
          double[] ci = multiply(basis[i], periodicCellRows);
          double[] cj = multiply(basis[j], periodicCellRows);
          long factor = Math.round(dot(ci, cj) / dot(cj, cj));
          if (factor == 0) {
            continue;
          }
          int[] candidate = new int[n];
          for (int k = 0; k < n; k++) {
            candidate[k] = (int) (basis[i][k] - factor * basis[j][k]);
          }
          double[] cc = multiply(candidate, periodicCellRows);
          if (dot(cc, cc) < dot(ci, ci) * (1 - 1E-10)) {
            basis[i] = candidate;
            changed = true;
          }
        }
      }
    }
    final double[][] rows = periodicCellRows;
    Arrays.sort(basis, (a, b) -> Double.compare(norm(multiply(a, rows)), norm(multiply(b, rows))));
    if (n > 0 && MSMath.determinant(basis) < 0) {
      for (int k = 0; k < n; k++) {
        basis[n - 1][k] = -basis[n - 1][k];
      }
    }
    return basis;
  }

  /** The shortest nonzero combination with coefficients -1, 0 or 1 of the rows. */
  private static double getShortestVectorLength(double[][] cartRows) {
    int n = cartRows.length;
    int numCombos = (int) Math.pow(3, n);
    double shortest = Double.POSITIVE_INFINITY;
    for (int combo = 1; combo < numCombos; combo++) {
      double[] sum = new double[cartRows[0].length];
      int code = combo;
      for (int i = 0; i < n; i++) {
        int coefficient = code % 3 - 1;
        code /= 3;
        for (int k = 0; k < sum.length; k++) {
          sum[k] += coefficient * cartRows[i][k];
        }
      }
      double length = norm(sum);
      if (length > 1E-12) {
        shortest = Math.min(shortest, length);
      }
    }
    return shortest;
  }

  private static double[][] getPeriodicCellRows(SpaceGroup spaceGroup) {
    Vector[] cellVectors = spaceGroup.getLattice().getCellVectors();
    int[] periodicIndices = spaceGroup.getLattice().getPeriodicIndices();
    double[][] rows = new double[periodicIndices.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = cellVectors[periodicIndices[i]].getCartesianDirection();
    }
    return rows;
  }

  /** The matrix product a * b (also used by SuperStructureDecorator). */
  static int[][] multiply(int[][] a, int[][] b) {
    int[][] result = new int[a.length][b[0].length];
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < b[0].length; j++) {
        for (int k = 0; k < b.length; k++) {
          result[i][j] += a[i][k] * b[k][j];
        }
      }
    }
    return result;
  }

  private static double[] multiply(int[] row, double[][] matrix) {
    double[] result = new double[matrix[0].length];
    for (int i = 0; i < row.length; i++) {
      for (int j = 0; j < result.length; j++) {
        result[j] += row[i] * matrix[i][j];
      }
    }
    return result;
  }

  private static double[][] multiply(int[][] a, double[][] b) {
    double[][] result = new double[a.length][];
    for (int i = 0; i < a.length; i++) {
      result[i] = multiply(a[i], b);
    }
    return result;
  }

  private static double dot(double[] a, double[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += a[i] * b[i];
    }
    return sum;
  }

  private static double norm(double[] a) {
    return Math.sqrt(dot(a, a));
  }
}
