package quadenor.location.symmetry.operations;

import java.util.ArrayList;
import java.util.HashMap;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.BravaisLattice;
import quadenor.structure.superstructure.SuperLattice;

/**
 * A space group: symmetry operations taken modulo the translations of a lattice. The number of
 * operations counts distinct operations modulo that lattice, so fcc described by its 4-atom cubic
 * cell has 48 x 4 = 192 operations.
 */
public class SpaceGroup {

  private final SymmetryOperation[] m_Operations;
  private final BravaisLattice m_Lattice;

  /** Rows are the cell vectors of the lattice in Cartesian coordinates. */
  private final double[][] m_CellRows;
  private final double[][] m_CartToDirect;
  private final boolean[] m_Periodic;

  /**
   * @param operations the operations, one per coset of the lattice translations
   * @param lattice the lattice the operations are taken modulo
   */
  public SpaceGroup(SymmetryOperation[] operations, BravaisLattice lattice) {
    m_Operations = operations.clone();
    m_Lattice = lattice;
    m_CellRows = getCellRows(lattice);
    m_CartToDirect = inverse(m_CellRows);
    m_Periodic = lattice.getDimensionPeriodicity();
  }

  /**
   * Finds the space group of a set of labelled sites: every operation of the lattice's point group
   * combined with every translation that maps each site onto a site with an equal label, within
   * the global tolerance CartesianBasis.getPrecision().
   *
   * @param lattice the lattice; the operations are found modulo its translations
   * @param sites the site positions
   * @param siteLabels one label per site, compared with equals(); sites may only map onto sites
   *        with an equal label (use for example the species, or a List of allowed species)
   * @return the space group
   */
  public static SpaceGroup findSpaceGroup(BravaisLattice lattice, Coordinates[] sites, Object[] siteLabels) {
    double tolerance = CartesianBasis.getPrecision();
    double[][] cellRows = getCellRows(lattice);
    double[][] cartToDirect = inverse(cellRows);
    boolean[] periodic = lattice.getDimensionPeriodicity();

    // Classes of equal labels
    HashMap<Object, Integer> classMap = new HashMap<Object, Integer>();
    int[] siteClasses = new int[sites.length];
    ArrayList<ArrayList<Integer>> classMembers = new ArrayList<ArrayList<Integer>>();
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      Integer classNum = classMap.get(siteLabels[siteNum]);
      if (classNum == null) {
        classNum = classMembers.size();
        classMap.put(siteLabels[siteNum], classNum);
        classMembers.add(new ArrayList<Integer>());
      }
      siteClasses[siteNum] = classNum;
      classMembers.get(classNum).add(siteNum);
    }
    ArrayList<Integer> anchorClass = null;
    for (ArrayList<Integer> members : classMembers) {
      if (anchorClass == null || members.size() < anchorClass.size()) {
        anchorClass = members;
      }
    }

    double[][] direct = new double[sites.length][];
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      direct[siteNum] = multiply(sites[siteNum].getCartesianArray(), cartToDirect);
    }

    int[][][] pointOperations = findLatticePointOperations(cellRows, periodic, tolerance);
    ArrayList<SymmetryOperation> operations = new ArrayList<SymmetryOperation>();
    for (int[][] pointOp : pointOperations) {
      double[][] rotation = getCartesianRotation(pointOp, cellRows, cartToDirect);
      if (sites.length == 0) {
        operations.add(new SymmetryOperation(rotation, new double[3]));
        continue;
      }
      int anchor = anchorClass.get(0);
      double[] anchorImage = multiply(direct[anchor], pointOp);
      for (int target : anchorClass) {
        double[] translation = new double[3];
        for (int dim = 0; dim < 3; dim++) {
          translation[dim] = direct[target][dim] - anchorImage[dim];
          if (periodic[dim]) {
            translation[dim] -= Math.floor(translation[dim] + tolerance);
          }
        }
        if (mapsAllSites(pointOp, translation, direct, siteClasses, cellRows, periodic, tolerance)) {
          operations.add(new SymmetryOperation(rotation, multiply(translation, cellRows)));
        }
      }
    }
    return new SpaceGroup(operations.toArray(new SymmetryOperation[0]), lattice);
  }

  /**
   * @return the lattice whose translations the operations are taken modulo
   */
  public BravaisLattice getLattice() {
    return m_Lattice;
  }

  /**
   * @return the number of operations (modulo the lattice translations)
   */
  public int numOperations() {
    return m_Operations.length;
  }

  /**
   * @param opNum the index of an operation
   * @return the operation
   */
  public SymmetryOperation getOperation(int opNum) {
    return m_Operations[opNum];
  }

  /**
   * @param coords1 a point
   * @param coords2 another point
   * @param tolerance the Cartesian distance tolerance in Å
   * @return whether some operation maps coords1 onto a lattice translate of coords2
   */
  public boolean areSymmetricallyEquivalent(Coordinates coords1, Coordinates coords2, double tolerance) {
    double[] target = coords2.getCartesianArray();
    for (SymmetryOperation operation : m_Operations) {
      if (isLatticeTranslation(operation.operateCartesian(coords1.getCartesianArray()), target, tolerance)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param coords1 a point
   * @param coords2 another point
   * @return whether some operation maps coords1 onto a lattice translate of coords2, within
   *         CartesianBasis.getPrecision()
   */
  public boolean areSymmetricallyEquivalent(Coordinates coords1, Coordinates coords2) {
    return areSymmetricallyEquivalent(coords1, coords2, CartesianBasis.getPrecision());
  }

  /**
   * @param operation an operation of this group
   * @return the operation of this group that is its inverse modulo the lattice translations (the
   *         plain inverse if the group holds none)
   */
  public SymmetryOperation getInverse(SymmetryOperation operation) {
    SymmetryOperation inverse = operation.getInverse();
    for (SymmetryOperation candidate : m_Operations) {
      if (candidate.hasSameRotation(inverse, 1E-6)
          && isLatticeTranslation(candidate.getCartesianTranslation(), inverse.getCartesianTranslation(), CartesianBasis.getPrecision())) {
        return candidate;
      }
    }
    return inverse;
  }

  /**
   * Takes this group modulo another lattice: one operation per coset of that lattice's
   * translations. For a superlattice of this group's lattice, each operation is combined with the
   * translations of this lattice inside one supercell; for a finer lattice, operations that differ
   * by one of its translations are kept once.
   *
   * @param lattice the lattice to take the operations modulo
   * @return the factored group, whose lattice is the given one
   */
  public SpaceGroup getFactoredSpaceGroup(BravaisLattice lattice) {
    double tolerance = CartesianBasis.getPrecision();
    SpaceGroup target = new SpaceGroup(new SymmetryOperation[0], lattice);
    double[][] translations = {new double[3]};
    int[][] superToDirect = m_Lattice.getSuperToDirect(lattice);
    if (superToDirect != null) {
      SuperLattice superLattice = new SuperLattice(m_Lattice, superToDirect);
      translations = new double[superLattice.numPrimCells()][];
      for (int cellNum = 0; cellNum < translations.length; cellNum++) {
        int[] origin = superLattice.getPrimCellOrigin(cellNum);
        translations[cellNum] = multiply(new double[] {origin[0], origin[1], origin[2]}, m_CellRows);
      }
    }
    ArrayList<SymmetryOperation> kept = new ArrayList<SymmetryOperation>();
    for (SymmetryOperation operation : m_Operations) {
      for (double[] translation : translations) {
        double[] shifted = operation.getCartesianTranslation();
        for (int k = 0; k < 3; k++) {
          shifted[k] += translation[k];
        }
        SymmetryOperation candidate = new SymmetryOperation(operation.getCartesianRotation(), shifted);
        boolean known = false;
        for (SymmetryOperation existing : kept) {
          known |= existing.hasSameRotation(candidate, 1E-6)
              && target.isLatticeTranslation(existing.getCartesianTranslation(), shifted, tolerance);
        }
        if (!known) {
          kept.add(candidate);
        }
      }
    }
    return new SpaceGroup(kept.toArray(new SymmetryOperation[0]), lattice);
  }

  /**
   * Groups sites into orbits under this space group.
   *
   * @param sites site positions (all lattice translates must be distinct)
   * @param tolerance the Cartesian distance tolerance in Å
   * @return for each orbit the indices of its sites, in order of first appearance
   */
  public int[][] getSiteOrbits(Coordinates[] sites, double tolerance) {
    int[] orbitOfSite = new int[sites.length];
    java.util.Arrays.fill(orbitOfSite, -1);
    ArrayList<int[]> orbits = new ArrayList<int[]>();
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      if (orbitOfSite[siteNum] >= 0) {
        continue;
      }
      ArrayList<Integer> members = new ArrayList<Integer>();
      double[] cartesian = sites[siteNum].getCartesianArray();
      for (SymmetryOperation operation : m_Operations) {
        double[] image = operation.operateCartesian(cartesian);
        for (int otherNum = siteNum; otherNum < sites.length; otherNum++) {
          if (orbitOfSite[otherNum] < 0 && isLatticeTranslation(image, sites[otherNum].getCartesianArray(), tolerance)) {
            orbitOfSite[otherNum] = orbits.size();
            members.add(otherNum);
          }
        }
      }
      if (orbitOfSite[siteNum] < 0) { // Only if an operation is missing
        orbitOfSite[siteNum] = orbits.size();
        members.add(siteNum);
      }
      java.util.Collections.sort(members);
      int[] orbit = new int[members.size()];
      for (int i = 0; i < orbit.length; i++) {
        orbit[i] = members.get(i);
      }
      orbits.add(orbit);
    }
    return orbits.toArray(new int[0][]);
  }

  /**
   * @return the distinct point operations of this group as integer matrices W acting on the
   *         periodic directions of the lattice, in the lattice's direct basis: a superlattice
   *         with rows H (rows are super vectors in direct coordinates) maps onto H W.
   */
  public int[][][] getLatticePointOperations() {
    int[] periodicIndices = getPeriodicIndices(m_Periodic);
    ArrayList<int[][]> result = new ArrayList<int[][]>();
    for (SymmetryOperation operation : m_Operations) {
      double[][] full = getDirectRotation(operation.getCartesianRotation(), m_CellRows, m_CartToDirect);
      int[][] block = new int[periodicIndices.length][periodicIndices.length];
      for (int i = 0; i < block.length; i++) {
        for (int j = 0; j < block.length; j++) {
          block[i][j] = (int) Math.round(full[periodicIndices[i]][periodicIndices[j]]);
        }
      }
      boolean known = false;
      for (int[][] existing : result) {
        known |= java.util.Arrays.deepEquals(existing, block);
      }
      if (!known) {
        result.add(block);
      }
    }
    return result.toArray(new int[0][][]);
  }

  /**
   * @return this group taken modulo its primitive lattice: the lattice generated by this lattice
   *         and every pure translation in the group. Returns this group if it has no internal
   *         translation.
   */
  public SpaceGroup getPrimitiveSpaceGroup() {
    double tolerance = CartesianBasis.getPrecision();
    int[] periodicIndices = getPeriodicIndices(m_Periodic);
    ArrayList<double[]> translations = new ArrayList<double[]>();
    for (SymmetryOperation operation : m_Operations) {
      if (isIdentityRotation(operation, tolerance)) {
        translations.add(multiply(operation.getCartesianTranslation(), m_CartToDirect));
      }
    }
    int numTranslations = translations.size();
    if (numTranslations <= 1) {
      return this;
    }

    // Integer generators of the finer lattice in units of 1/numTranslations of the cell vectors
    int n = periodicIndices.length;
    int[][] generators = new int[n + numTranslations][n];
    for (int i = 0; i < n; i++) {
      generators[i][i] = numTranslations;
    }
    for (int transNum = 0; transNum < numTranslations; transNum++) {
      for (int i = 0; i < n; i++) {
        generators[n + transNum][i] = (int) Math.round(translations.get(transNum)[periodicIndices[i]] * numTranslations);
      }
    }
    int[][] basis = latticeBasis(generators, n);

    Vector[] oldVectors = m_Lattice.getCellVectors();
    Vector[] newVectors = oldVectors.clone();
    for (int i = 0; i < n; i++) {
      double[] direct = new double[3];
      for (int j = 0; j < n; j++) {
        direct[periodicIndices[j]] = basis[i][j] / (double) numTranslations;
      }
      newVectors[periodicIndices[i]] = new Vector(multiply(direct, m_CellRows));
    }
    BravaisLattice primLattice = new BravaisLattice(newVectors, m_Lattice.getDimensionPeriodicity());
    SpaceGroup primGroup = new SpaceGroup(new SymmetryOperation[0], primLattice);

    ArrayList<SymmetryOperation> kept = new ArrayList<SymmetryOperation>();
    for (SymmetryOperation operation : m_Operations) {
      boolean known = false;
      for (SymmetryOperation existing : kept) {
        if (existing.hasSameRotation(operation, 1E-6)
            && primGroup.isLatticeTranslation(existing.getCartesianTranslation(), operation.getCartesianTranslation(), tolerance)) {
          known = true;
          break;
        }
      }
      if (!known) {
        kept.add(operation);
      }
    }
    return new SpaceGroup(kept.toArray(new SymmetryOperation[0]), primLattice);
  }

  /**
   * Finds the point operations of a lattice: integer matrices W in the direct basis (rows are the
   * images of the cell vectors) that keep the metric within the tolerance. Periodic vectors map
   * to periodic lattice vectors; a non-periodic vector maps to plus or minus a non-periodic vector.
   *
   * @param lattice the lattice
   * @return the matrices W, the identity first
   */
  public static int[][][] findLatticePointOperations(BravaisLattice lattice) {
    return findLatticePointOperations(getCellRows(lattice), lattice.getDimensionPeriodicity(), CartesianBasis.getPrecision());
  }

  private static int[][][] findLatticePointOperations(double[][] cellRows, boolean[] periodic, double tolerance) {
    double[][] cartToDirect = inverse(cellRows);
    double[] lengths = new double[3];
    for (int i = 0; i < 3; i++) {
      lengths[i] = Math.sqrt(dot(cellRows[i], cellRows[i]));
    }
    // Candidate images of each cell vector: lattice vectors of the same length
    int[][][] candidates = new int[3][][];
    for (int i = 0; i < 3; i++) {
      ArrayList<int[]> list = new ArrayList<int[]>();
      if (periodic[i]) {
        int[] bounds = new int[3];
        for (int j = 0; j < 3; j++) {
          if (!periodic[j]) {
            continue;
          }
          double reciprocal = Math.sqrt(cartToDirect[0][j] * cartToDirect[0][j] + cartToDirect[1][j] * cartToDirect[1][j]
              + cartToDirect[2][j] * cartToDirect[2][j]);
          bounds[j] = (int) Math.ceil((lengths[i] + tolerance) * reciprocal + 1E-9);
        }
        for (int n0 = -bounds[0]; n0 <= bounds[0]; n0++) {
          for (int n1 = -bounds[1]; n1 <= bounds[1]; n1++) {
            for (int n2 = -bounds[2]; n2 <= bounds[2]; n2++) {
              int[] image = {n0, n1, n2};
              double[] cart = multiply(new double[] {n0, n1, n2}, cellRows);
              if (Math.abs(Math.sqrt(dot(cart, cart)) - lengths[i]) <= tolerance) {
                list.add(image);
              }
            }
          }
        }
      } else {
        for (int j = 0; j < 3; j++) {
          if (!periodic[j] && Math.abs(lengths[j] - lengths[i]) <= tolerance) {
            int[] plus = new int[3];
            plus[j] = 1;
            int[] minus = new int[3];
            minus[j] = -1;
            list.add(plus);
            list.add(minus);
          }
        }
      }
      candidates[i] = list.toArray(new int[0][]);
    }

    ArrayList<int[][]> result = new ArrayList<int[][]>();
    int[][] w = new int[3][];
    addPointOperations(0, w, candidates, cellRows, lengths, tolerance, result);
    return result.toArray(new int[0][][]);
  }

  private static void addPointOperations(int row, int[][] w, int[][][] candidates, double[][] cellRows,
      double[] lengths, double tolerance, ArrayList<int[][]> result) {
    if (row == 3) {
      int det = w[0][0] * (w[1][1] * w[2][2] - w[1][2] * w[2][1]) - w[0][1] * (w[1][0] * w[2][2] - w[1][2] * w[2][0])
          + w[0][2] * (w[1][0] * w[2][1] - w[1][1] * w[2][0]);
      if (Math.abs(det) == 1) {
        result.add(new int[][] {w[0].clone(), w[1].clone(), w[2].clone()});
      }
      return;
    }
    for (int[] candidate : candidates[row]) {
      double[] image = multiply(new double[] {candidate[0], candidate[1], candidate[2]}, cellRows);
      boolean fits = true;
      for (int prev = 0; prev < row && fits; prev++) {
        double[] prevImage = multiply(new double[] {w[prev][0], w[prev][1], w[prev][2]}, cellRows);
        double diff = dot(image, prevImage) - dot(cellRows[row], cellRows[prev]);
        fits = Math.abs(diff) <= tolerance * (lengths[row] + lengths[prev]);
      }
      if (fits) {
        w[row] = candidate;
        addPointOperations(row + 1, w, candidates, cellRows, lengths, tolerance, result);
      }
    }
  }

  private static boolean mapsAllSites(int[][] pointOp, double[] translation, double[][] direct, int[] siteClasses,
      double[][] cellRows, boolean[] periodic, double tolerance) {
    double[] image = new double[3];
    double[] diff = new double[3];
    for (int siteNum = 0; siteNum < direct.length; siteNum++) {
      double[] site = direct[siteNum];
      for (int j = 0; j < 3; j++) {
        image[j] = translation[j] + site[0] * pointOp[0][j] + site[1] * pointOp[1][j] + site[2] * pointOp[2][j];
      }
      boolean found = false;
      for (int otherNum = 0; otherNum < direct.length && !found; otherNum++) {
        if (siteClasses[otherNum] != siteClasses[siteNum]) {
          continue;
        }
        for (int j = 0; j < 3; j++) {
          diff[j] = image[j] - direct[otherNum][j];
          if (periodic[j]) {
            diff[j] -= Math.round(diff[j]);
          }
        }
        double[] cart = multiply(diff, cellRows);
        found = dot(cart, cart) <= tolerance * tolerance;
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return whether the Cartesian points differ by a translation of this group's lattice
   */
  private boolean isLatticeTranslation(double[] cart1, double[] cart2, double tolerance) {
    double[] diff = new double[3];
    for (int j = 0; j < 3; j++) {
      diff[j] = cart1[j] - cart2[j];
    }
    double[] direct = multiply(diff, m_CartToDirect);
    for (int j = 0; j < 3; j++) {
      if (m_Periodic[j]) {
        direct[j] -= Math.round(direct[j]);
      }
    }
    double[] cart = multiply(direct, m_CellRows);
    return dot(cart, cart) <= tolerance * tolerance;
  }

  private static boolean isIdentityRotation(SymmetryOperation operation, double tolerance) {
    double[][] rotation = operation.getCartesianRotation();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        if (Math.abs(rotation[i][j] - (i == j ? 1 : 0)) > 1E-6) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Row-reduces integer generators to a basis of the lattice they span.
   *
   * @param generators integer row vectors spanning a full-rank lattice in n dimensions
   * @param n the dimension
   * @return n basis rows (upper triangular)
   */
  private static int[][] latticeBasis(int[][] generators, int n) {
    int[][] rows = new int[generators.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = generators[i].clone();
    }
    int[][] basis = new int[n][];
    int start = 0;
    for (int col = 0; col < n; col++) {
      // Euclid on column col over rows start..end until one row is left with a nonzero entry
      while (true) {
        int pivot = -1;
        for (int r = start; r < rows.length; r++) {
          if (rows[r][col] != 0 && (pivot < 0 || Math.abs(rows[r][col]) < Math.abs(rows[pivot][col]))) {
            pivot = r;
          }
        }
        boolean done = true;
        for (int r = start; r < rows.length; r++) {
          if (r != pivot && rows[r][col] != 0) {
            int factor = rows[r][col] / rows[pivot][col];
            for (int c = 0; c < n; c++) {
              rows[r][c] -= factor * rows[pivot][c];
            }
            done &= rows[r][col] == 0;
          }
        }
        if (done) {
          int[] temp = rows[start];
          rows[start] = rows[pivot];
          rows[pivot] = temp;
          break;
        }
      }
      basis[col] = rows[start].clone();
      start++;
    }
    return basis;
  }

  private static int[] getPeriodicIndices(boolean[] periodic) {
    int count = 0;
    for (boolean isPeriodic : periodic) {
      count += isPeriodic ? 1 : 0;
    }
    int[] result = new int[count];
    count = 0;
    for (int i = 0; i < periodic.length; i++) {
      if (periodic[i]) {
        result[count++] = i;
      }
    }
    return result;
  }

  private static double[][] getCellRows(BravaisLattice lattice) {
    Vector[] cellVectors = lattice.getCellVectors();
    double[][] rows = new double[3][];
    for (int i = 0; i < 3; i++) {
      rows[i] = cellVectors[i].getCartesianDirection();
    }
    return rows;
  }

  /** R with R^T = A^-1 W A, so that the direct image of a row vector f is f W. */
  private static double[][] getCartesianRotation(int[][] w, double[][] cellRows, double[][] cartToDirect) {
    double[][] transposed = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          for (int l = 0; l < 3; l++) {
            transposed[i][j] += cartToDirect[i][k] * w[k][l] * cellRows[l][j];
          }
        }
      }
    }
    double[][] rotation = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        rotation[i][j] = transposed[j][i];
      }
    }
    return rotation;
  }

  /** W = A R^T A^-1 */
  private static double[][] getDirectRotation(double[][] rotation, double[][] cellRows, double[][] cartToDirect) {
    double[][] w = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          for (int l = 0; l < 3; l++) {
            w[i][j] += cellRows[i][k] * rotation[l][k] * cartToDirect[l][j];
          }
        }
      }
    }
    return w;
  }

  /** Row vector times matrix. */
  private static double[] multiply(double[] row, double[][] matrix) {
    double[] result = new double[matrix[0].length];
    for (int i = 0; i < row.length; i++) {
      for (int j = 0; j < result.length; j++) {
        result[j] += row[i] * matrix[i][j];
      }
    }
    return result;
  }

  private static double[] multiply(double[] row, int[][] matrix) {
    double[] result = new double[matrix[0].length];
    for (int i = 0; i < row.length; i++) {
      for (int j = 0; j < result.length; j++) {
        result[j] += row[i] * matrix[i][j];
      }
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

  private static double[][] inverse(double[][] m) {
    return new Jama.Matrix(m).inverse().getArray();
  }
}
