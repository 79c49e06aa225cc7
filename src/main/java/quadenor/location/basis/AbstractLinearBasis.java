package quadenor.location.basis;

import Jama.Matrix;
import quadenor.location.Coordinates;

/**
 * An affine basis: Cartesian = origin + sum_i coord_i * basisVector_i. Directions (vectors)
 * transform without the origin.
 */
public abstract class AbstractLinearBasis extends AbstractBasis {

  private final double[] m_Origin;
  private final double[][] m_BasisToCartesian;
  private double[][] m_CartesianToBasis;

  /**
   * @param origin the Cartesian origin of the basis
   * @param basisToCartesian rows are the basis vectors in Cartesian coordinates (Å)
   */
  protected AbstractLinearBasis(double[] origin, double[][] basisToCartesian) {
    m_Origin = origin.clone();
    m_BasisToCartesian = new double[basisToCartesian.length][];
    for (int i = 0; i < basisToCartesian.length; i++) {
      m_BasisToCartesian[i] = basisToCartesian[i].clone();
    }
  }

  /**
   * @return a copy of the matrix whose rows are the basis vectors in Cartesian coordinates
   */
  public double[][] getBasisToCartesian() {
    double[][] result = new double[m_BasisToCartesian.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = m_BasisToCartesian[i].clone();
    }
    return result;
  }

  /**
   * @return the origin of this basis
   */
  public Coordinates getOrigin() {
    return new Coordinates(m_Origin, CartesianBasis.getInstance());
  }

  @Override
  public int numDimensions() {
    return m_BasisToCartesian.length;
  }

  @Override
  public double[] transformToCartesian(double[] coords) {
    double[] result = directionToCartesian(coords);
    for (int j = 0; j < result.length; j++) {
      result[j] += m_Origin[j];
    }
    return result;
  }

  @Override
  public double[] transformFromCartesian(double[] cartesian) {
    double[] shifted = new double[m_Origin.length];
    for (int j = 0; j < shifted.length; j++) {
      shifted[j] = cartesian[j] - m_Origin[j];
    }
    return directionFromCartesian(shifted);
  }

  /**
   * @param direction components of a direction in this basis
   * @return a new array with the Cartesian components (the origin does not enter)
   */
  public double[] directionToCartesian(double[] direction) {
    double[] result = new double[m_Origin.length];
    for (int i = 0; i < m_BasisToCartesian.length; i++) {
      for (int j = 0; j < result.length; j++) {
        result[j] += direction[i] * m_BasisToCartesian[i][j];
      }
    }
    return result;
  }

  /**
   * @param cartesianDirection Cartesian components of a direction
   * @return a new array with its components in this basis (least squares if the basis spans
   *         fewer dimensions than the Cartesian space)
   */
  public double[] directionFromCartesian(double[] cartesianDirection) {
    if (m_CartesianToBasis == null) {
      Matrix b = new Matrix(m_BasisToCartesian);
      Matrix inverse = b.getRowDimension() == b.getColumnDimension() ? b.inverse()
          : b.transpose().times(b.times(b.transpose()).inverse());
      m_CartesianToBasis = inverse.getArray();
    }
    double[] result = new double[m_BasisToCartesian.length];
    for (int j = 0; j < cartesianDirection.length; j++) {
      for (int i = 0; i < result.length; i++) {
        result[i] += cartesianDirection[j] * m_CartesianToBasis[j][i];
      }
    }
    return result;
  }
}
