package quadenor.location.symmetry.operations;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;

/**
 * An affine isometry x -> R x + t, held as a Cartesian rotation matrix R (acting on column
 * vectors) and a Cartesian translation t (Å).
 */
public class SymmetryOperation {

  private final double[][] m_Rotation;
  private final double[] m_Translation;

  /**
   * @param cartRotation the 3x3 Cartesian rotation (proper or improper), acting on column vectors
   * @param cartTranslation the Cartesian translation in Å
   */
  public SymmetryOperation(double[][] cartRotation, double[] cartTranslation) {
    m_Rotation = new double[3][];
    for (int i = 0; i < 3; i++) {
      m_Rotation[i] = cartRotation[i].clone();
    }
    m_Translation = cartTranslation.clone();
  }

  /**
   * @param coords a point
   * @return the image R x + t of the point, in Cartesian coordinates
   */
  public Coordinates operate(Coordinates coords) {
    return new Coordinates(operateCartesian(coords.getCartesianArray()), CartesianBasis.getInstance());
  }

  /**
   * @param coords points
   * @return the image of each point
   */
  public Coordinates[] operate(Coordinates[] coords) {
    Coordinates[] result = new Coordinates[coords.length];
    for (int i = 0; i < coords.length; i++) {
      result[i] = operate(coords[i]);
    }
    return result;
  }

  /**
   * @param vector a displacement
   * @return the displacement rotated by R (no translation), with its tail at the image of the
   *         given tail
   */
  public Vector operate(Vector vector) {
    Coordinates tail = operate(vector.getTail());
    double[] head = tail.getCartesianArray();
    double[] direction = rotate(vector.getCartesianDirection());
    for (int i = 0; i < head.length; i++) {
      head[i] += direction[i];
    }
    return new Vector(tail, new Coordinates(head, CartesianBasis.getInstance()));
  }

  /**
   * @param cartesian Cartesian coordinates of a point
   * @return a new array with the Cartesian coordinates of its image
   */
  public double[] operateCartesian(double[] cartesian) {
    double[] result = rotate(cartesian);
    for (int i = 0; i < 3; i++) {
      result[i] += m_Translation[i];
    }
    return result;
  }

  /**
   * @param cartesianDirection Cartesian components of a direction
   * @return a new array with the rotated direction
   */
  public double[] rotate(double[] cartesianDirection) {
    double[] result = new double[3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        result[i] += m_Rotation[i][j] * cartesianDirection[j];
      }
    }
    return result;
  }

  /**
   * @return a copy of the Cartesian rotation matrix
   */
  public double[][] getCartesianRotation() {
    double[][] result = new double[3][];
    for (int i = 0; i < 3; i++) {
      result[i] = m_Rotation[i].clone();
    }
    return result;
  }

  /**
   * @return a copy of the Cartesian translation
   */
  public double[] getCartesianTranslation() {
    return m_Translation.clone();
  }

  /**
   * @param coords the coordinates of a point in the given basis
   * @param basis the basis of coords
   * @return a new array with the Cartesian coordinates of the point's image
   */
  public double[] operateGetCartesian(double[] coords, AbstractBasis basis) {
    return operateCartesian(basis.transformToCartesian(coords));
  }

  /**
   * @return the translation, if the rotation is the identity; otherwise null
   */
  public Vector isPureTranslation() {
    double[][] identity = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    if (!hasSameRotation(new SymmetryOperation(identity, m_Translation), 1E-6)) {
      return null;
    }
    return new Vector(m_Translation);
  }

  /**
   * @return the unit normal of the mirror plane, if the rotation is a reflection (determinant -1,
   *         trace 1); otherwise null. The translation (for example of a glide) does not enter.
   */
  public Vector isReflection() {
    double trace = m_Rotation[0][0] + m_Rotation[1][1] + m_Rotation[2][2];
    if (getDeterminant() != -1 || Math.abs(trace - 1) > 1E-6) {
      return null;
    }
    // I - R = 2 n n^T, so its longest column is parallel to the normal n
    double[] normal = null;
    double maxLength = 0;
    for (int col = 0; col < 3; col++) {
      double[] column = new double[3];
      for (int row = 0; row < 3; row++) {
        column[row] = (row == col ? 1 : 0) - m_Rotation[row][col];
      }
      double length = Math.sqrt(column[0] * column[0] + column[1] * column[1] + column[2] * column[2]);
      if (length > maxLength) {
        maxLength = length;
        normal = column;
      }
    }
    return new Vector(normal).resize(1);
  }

  /**
   * @return the determinant of the rotation: +1 for a proper rotation, -1 for an improper one
   */
  public int getDeterminant() {
    double[][] r = m_Rotation;
    double det = r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1])
        - r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0])
        + r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0]);
    return det < 0 ? -1 : 1;
  }

  /**
   * @return the inverse operation x -> R^T (x - t)
   */
  public SymmetryOperation getInverse() {
    double[][] rotation = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        rotation[i][j] = m_Rotation[j][i];
      }
    }
    double[] translation = new double[3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        translation[i] -= rotation[i][j] * m_Translation[j];
      }
    }
    return new SymmetryOperation(rotation, translation);
  }

  /**
   * @param first the operation applied first
   * @return the operation "this after first": x -> R (R1 x + t1) + t
   */
  public SymmetryOperation compose(SymmetryOperation first) {
    double[][] rotation = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          rotation[i][j] += m_Rotation[i][k] * first.m_Rotation[k][j];
        }
      }
    }
    return new SymmetryOperation(rotation, operateCartesian(first.m_Translation));
  }

  /**
   * @param other another operation
   * @param tolerance the largest allowed difference between matrix elements
   * @return whether both operations have the same rotation
   */
  public boolean hasSameRotation(SymmetryOperation other, double tolerance) {
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        if (Math.abs(m_Rotation[i][j] - other.m_Rotation[i][j]) > tolerance) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      builder.append(i == 0 ? "[" : " ");
      for (int j = 0; j < 3; j++) {
        builder.append(String.format("%8.4f", m_Rotation[i][j]));
      }
      builder.append(String.format(" | %8.4f", m_Translation[i]));
      builder.append(i == 2 ? "]" : "\n");
    }
    return builder.toString();
  }
}
