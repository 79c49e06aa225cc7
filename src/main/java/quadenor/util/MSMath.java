package quadenor.util;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * Static numeric helpers for arrays and small matrices. Every method returns a new array and
 * leaves its arguments unchanged.
 */
public class MSMath {

  private MSMath() {}

  /**
   * @param values integers
   * @return the greatest common factor of the absolute values (0 if all are 0)
   */
  public static int GCF(int[] values) {
    int result = 0;
    for (int value : values) {
      int b = Math.abs(value);
      while (b != 0) {
        int t = result % b;
        result = b;
        b = t;
      }
    }
    return result;
  }

  /**
   * @return the element-wise sum a + b
   */
  public static double[] arrayAdd(double[] a, double[] b) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] + b[i];
    }
    return result;
  }

  /**
   * @return the element-wise sum a + b
   */
  public static int[] arrayAdd(int[] a, int[] b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] + b[i];
    }
    return result;
  }

  /**
   * @return the element-wise difference a - b
   */
  public static double[] arrayDiff(double[] a, double[] b) {
    return arraySubtract(a, b);
  }

  /**
   * @return the element-wise difference a - b
   */
  public static int[] arrayDiff(int[] a, int[] b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] - b[i];
    }
    return result;
  }

  /**
   * @return the element-wise difference a - b
   */
  public static double[] arraySubtract(double[] a, double[] b) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] - b[i];
    }
    return result;
  }

  /**
   * @return every element of a multiplied by factor
   */
  public static double[] arrayMultiply(double[] a, double factor) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] * factor;
    }
    return result;
  }

  /**
   * @return the element-wise product of a and b
   */
  public static double[] arrayMultiply(double[] a, double[] b) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] * b[i];
    }
    return result;
  }

  /**
   * @return every element of a divided by divisor
   */
  public static double[] arrayDivide(double[] a, double divisor) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] / divisor;
    }
    return result;
  }

  /**
   * @return every element of a raised to the given power
   */
  public static double[] arrayPower(double[] a, double power) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = Math.pow(a[i], power);
    }
    return result;
  }

  /**
   * @return the sum of the elements
   */
  public static double arraySum(double[] a) {
    double sum = 0;
    for (double value : a) {
      sum += value;
    }
    return sum;
  }

  /**
   * @return the sum of the elements
   */
  public static int arraySum(int[] a) {
    int sum = 0;
    for (int value : a) {
      sum += value;
    }
    return sum;
  }

  /**
   * @return the Euclidean norm of a
   */
  public static double magnitude(double[] a) {
    return Math.sqrt(dotProduct(a, a));
  }

  /**
   * @return the dot product of a and b
   */
  public static double dotProduct(double[] a, double[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += a[i] * b[i];
    }
    return sum;
  }

  /**
   * @param matrix a square integer matrix
   * @return its exact determinant (cofactor expansion)
   */
  public static int determinant(int[][] matrix) {
    int n = matrix.length;
    if (n == 0) {
      return 1;
    }
    int result = 0;
    for (int col = 0; col < n; col++) {
      int[][] minor = new int[n - 1][n - 1];
      for (int row = 1; row < n; row++) {
        for (int c = 0, m = 0; c < n; c++) {
          if (c != col) {
            minor[row - 1][m++] = matrix[row][c];
          }
        }
      }
      int term = matrix[0][col] * determinant(minor);
      result += (col % 2 == 0) ? term : -term;
    }
    return result;
  }

  /**
   * @param matrix a square matrix
   * @return its determinant
   */
  public static double determinant(double[][] matrix) {
    return matrix.length == 0 ? 1 : new Matrix(matrix).det();
  }

  /**
   * @return the matrix product a * b
   */
  public static double[][] matrixMultiply(double[][] a, double[][] b) {
    int inner = b.length;
    int cols = inner == 0 ? 0 : b[0].length;
    double[][] result = new double[a.length][cols];
    for (int i = 0; i < a.length; i++) {
      for (int k = 0; k < inner; k++) {
        for (int j = 0; j < cols; j++) {
          result[i][j] += a[i][k] * b[k][j];
        }
      }
    }
    return result;
  }

  /**
   * @param matrix a rectangular matrix (N rows of equal length)
   * @return its transpose
   */
  public static double[][] transpose(double[][] matrix) {
    int cols = matrix.length == 0 ? 0 : matrix[0].length;
    double[][] result = new double[cols][matrix.length];
    for (int i = 0; i < matrix.length; i++) {
      for (int j = 0; j < cols; j++) {
        result[j][i] = matrix[i][j];
      }
    }
    return result;
  }

  /**
   * @param matrix a symmetric matrix, such as a Hessian
   * @return the number of its eigenvalues that are greater than zero
   */
  public static int numPosEigenvalues(double[][] matrix) {
    int count = 0;
    for (double value : new EigenvalueDecomposition(new Matrix(matrix)).getRealEigenvalues()) {
      if (value > 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * @param value a number
   * @param precision the step to round to
   * @return value rounded to the nearest multiple of precision
   */
  public static double roundWithPrecision(double value, double precision) {
    double steps = Math.rint(value / precision);
    double inverse = 1.0 / precision;
    // Dividing by a whole inverse (such as 1000) avoids results like 0.12340000000000001.
    if (Math.abs(inverse - Math.rint(inverse)) < 1E-9 * inverse) {
      return steps / Math.rint(inverse);
    }
    return steps * precision;
  }
}
