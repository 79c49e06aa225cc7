package quadenor.structure.decorate.function.ce.structures;

/**
 * The lower convex hull of values over compositions, for any number of components. The hull value
 * at a composition x is the least sum_j l_j E_j over weights l_j >= 0 with sum_j l_j = 1 and
 * sum_j l_j c_j = x; it is found by a two-phase simplex with Bland's rule, and is +infinity where
 * no mixture of the points has composition x. Points with a NaN value are left out.
 */
class LowerConvexHull {

  /** Values and compositions closer than this count as equal. */
  static final double TOLERANCE = 1E-9;

  private final double[][] m_Compositions;
  private final double[] m_Values;

  /**
   * @param compositions the composition of each point
   * @param values the value of each point, NaN for a point to leave out
   */
  LowerConvexHull(double[][] compositions, double[] values) {
    m_Compositions = compositions;
    m_Values = values;
  }

  /**
   * @param pointNum a point with a known value
   * @return its value above the hull of all points, at least 0; NaN for a point with a NaN value
   */
  double getDistance(int pointNum) {
    if (Double.isNaN(m_Values[pointNum])) {
      return Double.NaN;
    }
    double hullValue = this.getHullValue(m_Compositions[pointNum], new boolean[m_Values.length]);
    return Math.max(0, m_Values[pointNum] - hullValue);
  }

  /**
   * A vertex lies below the hull of the other points. Of several points with the same composition
   * and value, only the first can be a vertex.
   *
   * @param pointNum a point
   * @return true if the point is a vertex of the lower hull
   */
  boolean isVertex(int pointNum) {
    double value = m_Values[pointNum];
    if (Double.isNaN(value)) {
      return false;
    }
    double[] composition = m_Compositions[pointNum];
    boolean[] excluded = new boolean[m_Values.length];
    excluded[pointNum] = true;
    for (int other = pointNum + 1; other < m_Values.length; other++) {
      if (Math.abs(m_Values[other] - value) <= TOLERANCE && maxDifference(m_Compositions[other], composition) <= TOLERANCE) {
        excluded[other] = true;
      }
    }
    return value < this.getHullValue(composition, excluded) - TOLERANCE;
  }

  /**
   * @param composition a composition
   * @param excluded the points to leave out
   * @return the least value of a mixture of the other points with that composition, or +infinity
   *     if there is none
   */
  double getHullValue(double[] composition, boolean[] excluded) {
    int[] points = new int[m_Values.length];
    int numPoints = 0;
    for (int pointNum = 0; pointNum < m_Values.length; pointNum++) {
      if (!excluded[pointNum] && !Double.isNaN(m_Values[pointNum])) {
        points[numPoints++] = pointNum;
      }
    }
    int numRows = composition.length + 1;
    int numCols = numPoints + numRows;
    // Rows: one per component, then the sum of the weights; columns: the points, one artificial
    // variable per row, then the right-hand side. The last row holds the reduced costs.
    double[][] tableau = new double[numRows + 1][numCols + 1];
    int[] basis = new int[numRows];
    for (int row = 0; row < numRows; row++) {
      double rhs = (row < composition.length) ? composition[row] : 1;
      double sign = (rhs < 0) ? -1 : 1;
      for (int col = 0; col < numPoints; col++) {
        tableau[row][col] = sign * ((row < composition.length) ? m_Compositions[points[col]][row] : 1);
      }
      tableau[row][numPoints + row] = 1;
      tableau[row][numCols] = sign * rhs;
      basis[row] = numPoints + row;
    }
    // Phase 1: minimise the sum of the artificial variables.
    double[] costs = tableau[numRows];
    for (int row = 0; row < numRows; row++) {
      for (int col = 0; col < numPoints; col++) {
        costs[col] -= tableau[row][col];
      }
      costs[numCols] -= tableau[row][numCols];
    }
    runSimplex(tableau, basis, numPoints);
    if (-costs[numCols] > TOLERANCE) {
      return Double.POSITIVE_INFINITY;
    }
    // Move the artificial variables out of the basis where a point can replace them; a row where
    // none can is redundant and keeps its artificial variable at zero.
    for (int row = 0; row < numRows; row++) {
      if (basis[row] < numPoints) {
        continue;
      }
      for (int col = 0; col < numPoints; col++) {
        if (Math.abs(tableau[row][col]) > TOLERANCE) {
          pivot(tableau, basis, row, col);
          break;
        }
      }
    }
    // Phase 2: minimise the value, with reduced costs relative to the basis.
    java.util.Arrays.fill(costs, 0);
    for (int col = 0; col < numPoints; col++) {
      costs[col] = m_Values[points[col]];
    }
    for (int row = 0; row < numRows; row++) {
      if (basis[row] < numPoints) {
        double basisCost = m_Values[points[basis[row]]];
        for (int col = 0; col <= numCols; col++) {
          costs[col] -= basisCost * tableau[row][col];
        }
      }
    }
    runSimplex(tableau, basis, numPoints);
    return -costs[numCols];
  }

  /**
   * Pivots until no column below numEntering has a negative reduced cost, choosing the lowest
   * such column and, among the rows of least ratio, the one whose basic variable is lowest.
   */
  private static void runSimplex(double[][] tableau, int[] basis, int numEntering) {
    double[] costs = tableau[basis.length];
    int rhsCol = costs.length - 1;
    while (true) {
      int entering = -1;
      for (int col = 0; col < numEntering; col++) {
        if (costs[col] < -TOLERANCE) {
          entering = col;
          break;
        }
      }
      if (entering < 0) {
        return;
      }
      int leaving = -1;
      double bestRatio = Double.POSITIVE_INFINITY;
      for (int row = 0; row < basis.length; row++) {
        if (tableau[row][entering] <= TOLERANCE) {
          continue;
        }
        double ratio = tableau[row][rhsCol] / tableau[row][entering];
        if (ratio < bestRatio - TOLERANCE || (ratio <= bestRatio + TOLERANCE && leaving >= 0 && basis[row] < basis[leaving])) {
          bestRatio = Math.min(ratio, bestRatio);
          leaving = row;
        }
      }
      if (leaving < 0) {
        // Unbounded; cannot happen while the weights sum to 1.
        return;
      }
      pivot(tableau, basis, leaving, entering);
    }
  }

  private static void pivot(double[][] tableau, int[] basis, int pivotRow, int pivotCol) {
    double[] rowValues = tableau[pivotRow];
    double pivotValue = rowValues[pivotCol];
    for (int col = 0; col < rowValues.length; col++) {
      rowValues[col] /= pivotValue;
    }
    for (int row = 0; row < tableau.length; row++) {
      double factor = tableau[row][pivotCol];
      if (row == pivotRow || factor == 0) {
        continue;
      }
      for (int col = 0; col < rowValues.length; col++) {
        tableau[row][col] -= factor * rowValues[col];
      }
    }
    basis[pivotRow] = pivotCol;
  }

  private static double maxDifference(double[] array1, double[] array2) {
    double result = 0;
    for (int index = 0; index < array1.length; index++) {
      result = Math.max(result, Math.abs(array1[index] - array2[index]));
    }
    return result;
  }
}
