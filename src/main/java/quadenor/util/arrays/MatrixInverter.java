package quadenor.util.arrays;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.SingularValueDecomposition;
import cern.jet.math.Functions;

/**
 * Inverts a square matrix once, through its singular value decomposition, and tells whether it
 * is singular: its smallest singular value is at most the tolerance times its largest.
 */
public class MatrixInverter {

  /** The relative tolerance used when none is given */
  private static final double DEFAULT_TOLERANCE = 1E-12;

  private final DoubleMatrix2D m_Inverse;

  /**
   * @param matrix a square matrix (0 x 0 is allowed)
   */
  public MatrixInverter(double[][] matrix) {
    this(DoubleFactory2D.dense.make(matrix), DEFAULT_TOLERANCE);
  }

  /**
   * @param matrix a square matrix
   */
  public MatrixInverter(DoubleMatrix2D matrix) {
    this(matrix, DEFAULT_TOLERANCE);
  }

  /**
   * @param matrix a square matrix
   * @param tolerance the relative tolerance on the singular values
   */
  public MatrixInverter(DoubleMatrix2D matrix, double tolerance) {
    m_Inverse = invert(matrix, tolerance);
  }

  /**
   * @return whether the matrix is singular within the tolerance
   */
  public boolean isSingular() {
    return m_Inverse == null;
  }

  /**
   * @return the inverse itself (not a copy), or null if the matrix is singular
   */
  public DoubleMatrix2D getQuickInverse() {
    return m_Inverse;
  }

  /**
   * @param row a row index
   * @param col a column index
   * @return that element of the inverse (the matrix must not be singular)
   */
  public double getInverseElement(int row, int col) {
    return m_Inverse.getQuick(row, col);
  }

  private static DoubleMatrix2D invert(DoubleMatrix2D matrix, double tolerance) {
    int size = matrix.rows();
    if (matrix.columns() != size) {
      throw new IllegalArgumentException("Only a square matrix can be inverted, not " + size + " x " + matrix.columns());
    }
    if (size == 0) {
      return DoubleFactory2D.dense.make(0, 0);
    }
    SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
    double[] values = svd.getSingularValues();
    double max = ArrayUtils.maxElement(values);
    if (!(max > 0) || ArrayUtils.minElement(values) <= tolerance * max) {
      return null;
    }
    DoubleMatrix2D v = svd.getV();
    DoubleMatrix2D u = svd.getU();
    for (int col = 0; col < size; col++) {
      v.viewColumn(col).assign(Functions.mult(1 / values[col]));
    }
    return v.zMult(u, null, 1, 0, false, true);
  }
}
