package quadenor.location.symmetry;

import Jama.Matrix;
import Jama.SingularValueDecomposition;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

/**
 * Decides whether a rigid motion (a rotation with or without inversion, plus a translation) maps
 * a set of points onto distinct points of another set. The points are a non-periodic cloud in
 * Cartesian space. The tolerances are read from CartesianBasis at every call: a mapped point must
 * lie within the global precision of its partner, and the angle tolerance limits how much the
 * angle between two anchor directions may differ.
 */
public class CoordSetMapper {

  private final double[][] m_Points;

  /**
   * @param smallSet the points to map (at most as many as the set they are compared with)
   */
  public CoordSetMapper(Coordinates[] smallSet) {
    m_Points = new double[smallSet.length][];
    for (int i = 0; i < smallSet.length; i++) {
      m_Points[i] = smallSet[i].getCartesianArray();
    }
  }

  /**
   * @param bigSet the points to map onto
   * @return true if a rigid motion maps every point of the small set within the global precision
   *         of a distinct point of bigSet
   */
  public boolean areCongruent(Coordinates[] bigSet) {
    double tolerance = CartesianBasis.getPrecision();
    double angleTolerance = Math.toRadians(CartesianBasis.getAngleToleranceDegrees());
    double[][] big = new double[bigSet.length][];
    for (int i = 0; i < big.length; i++) {
      big[i] = bigSet[i].getCartesianArray();
    }
    int n = m_Points.length;
    if (n > big.length) {
      return false;
    }
    if (n <= 1) {
      return true;
    }

    // Anchors: the farthest pair, then the point farthest from their line
    int a0 = 0, a1 = 1;
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        if (distance(m_Points[i], m_Points[j]) > distance(m_Points[a0], m_Points[a1])) {
          a0 = i;
          a1 = j;
        }
      }
    }
    double[] axis = unit(subtract(m_Points[a1], m_Points[a0]));
    int a2 = -1;
    double maxOffAxis = tolerance;
    for (int i = 0; i < n; i++) {
      double offAxis = norm(perpendicular(subtract(m_Points[i], m_Points[a0]), axis));
      if (offAxis > maxOffAxis) {
        maxOffAxis = offAxis;
        a2 = i;
      }
    }

    double d01 = distance(m_Points[a0], m_Points[a1]);
    for (int q0 = 0; q0 < big.length; q0++) {
      for (int q1 = 0; q1 < big.length; q1++) {
        if (q1 == q0 || Math.abs(distance(big[q0], big[q1]) - d01) > 2 * tolerance) {
          continue;
        }
        if (a2 < 0) { // Collinear: any rotation taking one axis onto the other
          double[][] rotation = rotationBetween(axis, unit(subtract(big[q1], big[q0])));
          if (tryMotion(rotation, m_Points[a0], big[q0], big, tolerance)) {
            return true;
          }
          continue;
        }
        double d02 = distance(m_Points[a0], m_Points[a2]);
        double d12 = distance(m_Points[a1], m_Points[a2]);
        double angle = angle(subtract(m_Points[a1], m_Points[a0]), subtract(m_Points[a2], m_Points[a0]));
        for (int q2 = 0; q2 < big.length; q2++) {
          if (q2 == q0 || q2 == q1 || Math.abs(distance(big[q0], big[q2]) - d02) > 2 * tolerance
              || Math.abs(distance(big[q1], big[q2]) - d12) > 2 * tolerance) {
            continue;
          }
          double bigAngle = angle(subtract(big[q1], big[q0]), subtract(big[q2], big[q0]));
          if (Math.abs(bigAngle - angle) > angleTolerance) {
            continue;
          }
          double[][] from = frame(m_Points[a0], m_Points[a1], m_Points[a2]);
          double[][] to = frame(big[q0], big[q1], big[q2]);
          for (int handedness = 1; handedness >= -1; handedness -= 2) {
            double[][] rotation = new double[3][3];
            for (int k = 0; k < 3; k++) {
              double sign = (k == 2) ? handedness : 1;
              for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                  rotation[i][j] += sign * to[k][i] * from[k][j];
                }
              }
            }
            double[] fromCenter = centroid(m_Points[a0], m_Points[a1], m_Points[a2]);
            double[] toCenter = centroid(big[q0], big[q1], big[q2]);
            if (tryMotion(rotation, fromCenter, toCenter, big, tolerance)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Maps the small set by x -> R (x - fromPoint) + toPoint, pairs each point with the nearest
   * unused big point within a loose tolerance, refits the best motion of the same handedness to
   * the pairs and checks every pair within the tolerance.
   */
  private boolean tryMotion(double[][] rotation, double[] fromPoint, double[] toPoint, double[][] big, double tolerance) {
    int n = m_Points.length;
    int[] partners = new int[n];
    boolean[] used = new boolean[big.length];
    for (int i = 0; i < n; i++) {
      double[] image = add(multiply(rotation, subtract(m_Points[i], fromPoint)), toPoint);
      int best = -1;
      double bestDistance = 4 * tolerance;
      for (int j = 0; j < big.length; j++) {
        double distance = distance(image, big[j]);
        if (!used[j] && distance <= bestDistance) {
          best = j;
          bestDistance = distance;
        }
      }
      if (best < 0) {
        return false;
      }
      used[best] = true;
      partners[i] = best;
    }
    return fitsWithin(partners, big, determinant(rotation) > 0 ? 1 : -1, tolerance);
  }

  /** Least-squares rigid fit of the given handedness (Kabsch); true if all pairs fit. */
  private boolean fitsWithin(int[] partners, double[][] big, int handedness, double tolerance) {
    int n = partners.length;
    double[] fromCenter = new double[3];
    double[] toCenter = new double[3];
    for (int i = 0; i < n; i++) {
      for (int k = 0; k < 3; k++) {
        fromCenter[k] += m_Points[i][k] / n;
        toCenter[k] += big[partners[i]][k] / n;
      }
    }
    double[][] covariance = new double[3][3];
    for (int i = 0; i < n; i++) {
      double[] x = subtract(m_Points[i], fromCenter);
      double[] y = subtract(big[partners[i]], toCenter);
      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < 3; c++) {
          covariance[r][c] += x[r] * y[c];
        }
      }
    }
    SingularValueDecomposition svd = new Matrix(covariance).svd();
    Matrix u = svd.getU();
    Matrix v = svd.getV();
    double sign = Math.signum(v.times(u.transpose()).det()) * handedness;
    Matrix d = Matrix.identity(3, 3);
    d.set(2, 2, sign < 0 ? -1 : 1);
    double[][] rotation = v.times(d).times(u.transpose()).getArray();
    for (int i = 0; i < n; i++) {
      double[] image = add(multiply(rotation, subtract(m_Points[i], fromCenter)), toCenter);
      if (distance(image, big[partners[i]]) > tolerance) {
        return false;
      }
    }
    return true;
  }

  /** Rows: orthonormal frame built from p0->p1 and the plane of the three points. */
  private static double[][] frame(double[] p0, double[] p1, double[] p2) {
    double[] e1 = unit(subtract(p1, p0));
    double[] e2 = unit(perpendicular(subtract(p2, p0), e1));
    double[] e3 = {e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0]};
    return new double[][] {e1, e2, e3};
  }

  /** A rotation taking unit vector a onto unit vector b (Rodrigues). */
  private static double[][] rotationBetween(double[] a, double[] b) {
    double[] axis = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    double sin = norm(axis);
    double cos = dot(a, b);
    if (sin < 1E-12) {
      if (cos > 0) {
        return new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
      }
      // Half turn about any axis perpendicular to a
      double[] trial = Math.abs(a[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
      double[] p = unit(perpendicular(trial, a));
      double[][] result = new double[3][3];
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          result[i][j] = 2 * p[i] * p[j] - (i == j ? 1 : 0);
        }
      }
      return result;
    }
    double[] k = {axis[0] / sin, axis[1] / sin, axis[2] / sin};
    double[][] kx = {{0, -k[2], k[1]}, {k[2], 0, -k[0]}, {-k[1], k[0], 0}};
    double[][] result = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        double kk = 0;
        for (int m = 0; m < 3; m++) {
          kk += kx[i][m] * kx[m][j];
        }
        result[i][j] = (i == j ? 1 : 0) + sin * kx[i][j] + (1 - cos) * kk;
      }
    }
    return result;
  }

  private static double angle(double[] a, double[] b) {
    double cos = dot(a, b) / (norm(a) * norm(b));
    return Math.acos(Math.max(-1, Math.min(1, cos)));
  }

  private static double[] centroid(double[] a, double[] b, double[] c) {
    return new double[] {(a[0] + b[0] + c[0]) / 3, (a[1] + b[1] + c[1]) / 3, (a[2] + b[2] + c[2]) / 3};
  }

  private static double determinant(double[][] r) {
    return r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1]) - r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0])
        + r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0]);
  }

  private static double[] perpendicular(double[] v, double[] unitAxis) {
    double along = dot(v, unitAxis);
    return new double[] {v[0] - along * unitAxis[0], v[1] - along * unitAxis[1], v[2] - along * unitAxis[2]};
  }

  private static double[] multiply(double[][] m, double[] v) {
    double[] result = new double[3];
    for (int i = 0; i < 3; i++) {
      result[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
    }
    return result;
  }

  private static double[] add(double[] a, double[] b) {
    return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
  }

  private static double[] subtract(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  private static double[] unit(double[] v) {
    double length = norm(v);
    return new double[] {v[0] / length, v[1] / length, v[2] / length};
  }

  private static double norm(double[] v) {
    return Math.sqrt(dot(v, v));
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static double distance(double[] a, double[] b) {
    return norm(subtract(a, b));
  }
}
