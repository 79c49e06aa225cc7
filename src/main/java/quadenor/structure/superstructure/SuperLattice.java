package quadenor.structure.superstructure;

import quadenor.location.Vector;
import quadenor.structure.BravaisLattice;

/**
 * A lattice whose periodic vectors are integer combinations of a parent lattice's periodic
 * vectors: super vector i = sum_j superToDirect[i][j] * parent vector j. Non-periodic vectors are
 * kept from the parent.
 */
public class SuperLattice extends BravaisLattice {

  private final BravaisLattice m_ParentLattice;
  /** n x n over the periodic vectors (n = number of periodic vectors) */
  private final int[][] m_SuperToDirect;
  private final int[][] m_HermiteNormalForm;

  /**
   * @param parentCellVectors the three cell vectors of the parent lattice
   * @param isVectorPeriodic for each cell vector, whether the lattice repeats along it
   * @param superToDirect rows are the super vectors in parent direct coordinates: either 3 x 3, or
   *        n x n over the periodic vectors only
   */
  public SuperLattice(Vector[] parentCellVectors, boolean[] isVectorPeriodic, int[][] superToDirect) {
    this(new BravaisLattice(parentCellVectors, isVectorPeriodic), superToDirect);
  }

  /**
   * @param parentLattice the parent lattice
   * @param superToDirect rows are the super vectors in parent direct coordinates: either n x n
   *        over the periodic vectors (n = number of periodic vectors), or 3 x 3
   */
  public SuperLattice(BravaisLattice parentLattice, int[][] superToDirect) {
    super(parentLattice.getOrigin(), getSuperVectors(parentLattice, superToDirect), parentLattice.getDimensionPeriodicity());
    m_ParentLattice = parentLattice;
    m_SuperToDirect = getPeriodicBlock(parentLattice, superToDirect);
    m_HermiteNormalForm = SuperLatticeGenerator.getHermiteNormalForm(m_SuperToDirect);
  }

  private static int[][] getPeriodicBlock(BravaisLattice parentLattice, int[][] superToDirect) {
    int[] periodicIndices = parentLattice.getPeriodicIndices();
    if (superToDirect.length == periodicIndices.length) {
      int[][] result = new int[superToDirect.length][];
      for (int i = 0; i < result.length; i++) {
        result[i] = superToDirect[i].clone();
      }
      return result;
    }
    int[][] result = new int[periodicIndices.length][periodicIndices.length];
    for (int i = 0; i < result.length; i++) {
      for (int j = 0; j < result.length; j++) {
        result[i][j] = superToDirect[periodicIndices[i]][periodicIndices[j]];
      }
    }
    return result;
  }

  private static Vector[] getSuperVectors(BravaisLattice parentLattice, int[][] superToDirect) {
    Vector[] parentVectors = parentLattice.getCellVectors();
    int[] periodicIndices = parentLattice.getPeriodicIndices();
    Vector[] result = parentVectors.clone();
    boolean full = superToDirect.length != periodicIndices.length;
    int[] rows = full ? new int[] {0, 1, 2} : periodicIndices;
    for (int rowNum = 0; rowNum < rows.length; rowNum++) {
      double[] direction = new double[parentVectors[0].getCartesianDirection().length];
      for (int colNum = 0; colNum < rows.length; colNum++) {
        double[] parent = parentVectors[rows[colNum]].getCartesianDirection();
        for (int k = 0; k < direction.length; k++) {
          direction[k] += superToDirect[rowNum][colNum] * parent[k];
        }
      }
      result[rows[rowNum]] = new Vector(direction);
    }
    return result;
  }

  /**
   * @return the parent lattice
   */
  public BravaisLattice getParentLattice() {
    return m_ParentLattice;
  }

  /**
   * @return a copy of the n x n matrix whose rows are the periodic super vectors in the parent's
   *         periodic direct coordinates
   */
  public int[][] getSuperToDirect() {
    int[][] result = new int[m_SuperToDirect.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = m_SuperToDirect[i].clone();
    }
    return result;
  }

  /**
   * @return the number of parent cells in one cell of this lattice
   */
  public int numPrimCells() {
    return SuperLatticeGenerator.getSize(m_SuperToDirect);
  }

  /**
   * The parent cells inside one super cell, numbered 0 ... numPrimCells()-1: the origins are the
   * integer points of the box 0 <= x_i < H[i][i], where H is the Hermite normal form of the
   * super-to-direct matrix, with x_0 varying fastest.
   *
   * @param primCellNumber the number of a parent cell
   * @return the integer origin of that parent cell in parent direct coordinates (length 3, zero
   *         along non-periodic vectors)
   */
  public int[] getPrimCellOrigin(int primCellNumber) {
    int[] periodicIndices = m_ParentLattice.getPeriodicIndices();
    int[] origin = new int[m_ParentLattice.getCellVectors().length];
    int remainder = primCellNumber;
    for (int i = 0; i < periodicIndices.length; i++) {
      int diagonal = m_HermiteNormalForm[i][i];
      origin[periodicIndices[i]] = remainder % diagonal;
      remainder /= diagonal;
    }
    return origin;
  }

  /**
   * @param origin the integer origin of any parent cell, in parent direct coordinates (length 3)
   * @return the number of the parent cell in the super cell that it is a translate of
   */
  public int getPrimCellNumber(int[] origin) {
    int[] periodicIndices = m_ParentLattice.getPeriodicIndices();
    int n = periodicIndices.length;
    int[] reduced = new int[n];
    for (int i = 0; i < n; i++) {
      reduced[i] = origin[periodicIndices[i]];
    }
    // Reduce from the last coordinate to the first: only rows >= i reach coordinate i
    for (int i = n - 1; i >= 0; i--) {
      int factor = Math.floorDiv(reduced[i], m_HermiteNormalForm[i][i]);
      for (int j = 0; j <= i; j++) {
        reduced[j] -= factor * m_HermiteNormalForm[i][j];
      }
    }
    int number = 0;
    for (int i = n - 1; i >= 0; i--) {
      number = number * m_HermiteNormalForm[i][i] + reduced[i];
    }
    return number;
  }
}
