package quadenor.structure;

import Jama.Matrix;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.superstructure.SuperLattice;
import quadenor.structure.superstructure.SuperLatticeGenerator;

/**
 * A lattice of translations: an origin and cell vectors, each of which may or may not repeat.
 * Only the periodic vectors generate translations; the others just complete the direct basis.
 * All geometry is done in Cartesian terms (Angstroms).
 */
public class BravaisLattice {

  private Coordinates m_Origin;
  private Vector[] m_CellVectors;
  private boolean[] m_IsVectorPeriodic;

  private double[] m_OriginArray;
  private double[][] m_CellArrays;
  // m_Reciprocal[i] dotted with a Cartesian displacement gives its component along cell vector i.
  private double[][] m_Reciprocal;
  private int[] m_PeriodicIndices;

  /**
   * A lattice with its origin at the Cartesian origin.
   *
   * @param cellVectors the cell vectors
   * @param isVectorPeriodic for each cell vector, whether the lattice repeats along it
   */
  public BravaisLattice(Vector[] cellVectors, boolean[] isVectorPeriodic) {
    this(null, cellVectors, isVectorPeriodic);
  }

  /**
   * @param origin the origin of the lattice (null means the Cartesian origin)
   * @param cellVectors the cell vectors
   * @param isVectorPeriodic for each cell vector, whether the lattice repeats along it
   */
  public BravaisLattice(Coordinates origin, Vector[] cellVectors, boolean[] isVectorPeriodic) {
    if (isVectorPeriodic.length != cellVectors.length) {
      throw new IllegalArgumentException("Need one periodicity flag per cell vector.");
    }
    m_CellVectors = cellVectors.clone();
    m_IsVectorPeriodic = isVectorPeriodic.clone();

    int numVectors = cellVectors.length;
    m_CellArrays = new double[numVectors][];
    for (int vecNum = 0; vecNum < numVectors; vecNum++) {
      m_CellArrays[vecNum] = cellVectors[vecNum].getCartesianDirection();
    }
    int dimension = (numVectors > 0) ? m_CellArrays[0].length : 3;
    if (origin == null) {
      origin = new Coordinates(new double[dimension], CartesianBasis.getInstance());
    }
    m_Origin = origin;
    m_OriginArray = origin.getCartesianArray();

    // Dual vectors through the Gram matrix, so that fewer than three vectors work as well.
    m_Reciprocal = new double[numVectors][dimension];
    if (numVectors > 0) {
      double[][] gram = new double[numVectors][numVectors];
      for (int i = 0; i < numVectors; i++) {
        for (int j = 0; j < numVectors; j++) {
          gram[i][j] = dot(m_CellArrays[i], m_CellArrays[j]);
        }
      }
      double[][] inverse = new Matrix(gram).inverse().getArray();
      for (int i = 0; i < numVectors; i++) {
        for (int j = 0; j < numVectors; j++) {
          for (int k = 0; k < dimension; k++) {
            m_Reciprocal[i][k] += inverse[i][j] * m_CellArrays[j][k];
          }
        }
      }
    }

    int numPeriodic = 0;
    for (boolean periodic : m_IsVectorPeriodic) {
      if (periodic) {numPeriodic++;}
    }
    m_PeriodicIndices = new int[numPeriodic];
    numPeriodic = 0;
    for (int vecNum = 0; vecNum < numVectors; vecNum++) {
      if (m_IsVectorPeriodic[vecNum]) {m_PeriodicIndices[numPeriodic++] = vecNum;}
    }
  }

  /**
   * @return a copy of the cell vectors
   */
  public Vector[] getCellVectors() {
    return m_CellVectors.clone();
  }

  /**
   * @return for each cell vector, whether the lattice repeats along it
   */
  public boolean[] getDimensionPeriodicity() {
    return m_IsVectorPeriodic.clone();
  }

  /**
   * @return the indices of the periodic cell vectors, in increasing order
   */
  public int[] getPeriodicIndices() {
    return m_PeriodicIndices.clone();
  }

  /**
   * @return the number of periodic cell vectors
   */
  public int numPeriodicVectors() {
    return m_PeriodicIndices.length;
  }

  /**
   * @return the number of non-periodic cell vectors
   */
  public int numNonPeriodicVectors() {
    return m_CellVectors.length - m_PeriodicIndices.length;
  }

  /**
   * @return the size of the cell spanned by the periodic vectors: a volume, area or length (1 if
   *   there is no periodic vector)
   */
  public double getCellSize() {
    int n = m_PeriodicIndices.length;
    if (n == 0) {return 1;}
    double[][] gram = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        gram[i][j] = dot(m_CellArrays[m_PeriodicIndices[i]], m_CellArrays[m_PeriodicIndices[j]]);
      }
    }
    return Math.sqrt(new Matrix(gram).det());
  }

  /**
   * Finds the ways one set of points maps onto another by a single lattice translation T:
   * from[i] + T lies on to[map[i]] (within the Cartesian precision), each to-point used once.
   *
   * @param from the points to translate
   * @param to the points to land on
   * @param firstOnly whether to stop at the first map found
   * @return the maps, one per translation that works (a single empty map if from is empty)
   */
  public int[][] findTranslationMaps(Coordinates[] from, Coordinates[] to, boolean firstOnly) {
    if (from.length == 0) {return new int[][] {new int[0]};}
    double precision = CartesianBasis.getPrecision();
    java.util.ArrayList<int[]> maps = new java.util.ArrayList<int[]>();
    for (Coordinates target : to) {
      double[] translation = getNearestTranslation(target, from[0]);
      if (translate(from[0], translation).distanceFrom(target) >= precision) {continue;}
      int[] map = new int[from.length];
      boolean[] used = new boolean[to.length];
      boolean found = true;
      for (int i = 0; i < from.length && found; i++) {
        Coordinates image = translate(from[i], translation);
        found = false;
        for (int j = 0; j < to.length && !found; j++) {
          if (!used[j] && image.distanceFrom(to[j]) < precision) {
            map[i] = j;
            used[j] = true;
            found = true;
          }
        }
      }
      if (!found) {continue;}
      maps.add(map);
      if (firstOnly) {break;}
    }
    return maps.toArray(new int[0][]);
  }

  /**
   * @return the origin of the lattice
   */
  public Coordinates getOrigin() {
    return m_Origin;
  }

  /**
   * @return the basis of the origin and the cell vectors: coordinates in it are fractional
   */
  public AbstractBasis getLatticeBasis() {
    return new LinearBasis(m_Origin, m_CellVectors);
  }

  /**
   * The image of the given point inside the cell: each fractional component along a periodic
   * vector (measured from the origin) is brought into [0, 1).
   *
   * @param coords any point
   * @return its image in the cell, in Cartesian coordinates
   */
  public Coordinates hardRemainder(Coordinates coords) {
    double[] cart = coords.getCartesianArray();
    double[] fromOrigin = subtract(cart, m_OriginArray);
    for (int vecNum : m_PeriodicIndices) {
      double shift = Math.floor(dot(fromOrigin, m_Reciprocal[vecNum]));
      for (int k = 0; k < cart.length; k++) {
        cart[k] -= shift * m_CellArrays[vecNum][k];
      }
    }
    return new Coordinates(cart, CartesianBasis.getInstance());
  }

  /**
   * @param coords1 a point
   * @param coords2 another point
   * @param tolerance a Cartesian distance
   * @return true if some lattice translation brings coords2 within tolerance of coords1
   */
  public boolean areTranslationallyEquivalent(Coordinates coords1, Coordinates coords2, double tolerance) {
    return getNearestImageDistance(coords1, coords2) <= tolerance;
  }

  /**
   * @param coords1 a point
   * @param coords2 another point
   * @return the shortest Cartesian distance between coords1 and any lattice image of coords2
   */
  public double getNearestImageDistance(Coordinates coords1, Coordinates coords2) {
    return coords1.distanceFrom(getNearestImage(coords1, coords2));
  }

  /**
   * @param target a point
   * @param source another point
   * @return the lattice image of source that lies closest to target
   */
  public Coordinates getNearestImage(Coordinates target, Coordinates source) {
    double[] translation = getNearestTranslation(target, source);
    return translate(source, translation);
  }

  /**
   * @param target the centre of the search
   * @param source the point whose images are wanted
   * @param cutoff the Cartesian search radius
   * @param includeCoincident whether an image lying on target (within the Cartesian precision)
   *   is returned
   * @return every lattice image of source within cutoff of target
   */
  public Coordinates[] getNearbyImages(Coordinates target, Coordinates source, double cutoff, boolean includeCoincident) {
    double[][] translations = getImageTranslations(target, source, cutoff);
    Coordinates[] images = new Coordinates[translations.length];
    int numImages = 0;
    for (double[] translation : translations) {
      Coordinates image = translate(source, translation);
      if (!includeCoincident && image.distanceFrom(target) < CartesianBasis.getPrecision()) {continue;}
      images[numImages++] = image;
    }
    return java.util.Arrays.copyOf(images, numImages);
  }

  /**
   * Expresses the periodic vectors of a super-lattice in the periodic vectors of this lattice.
   *
   * @param superLattice a lattice whose periodic vectors should be integer combinations of this
   *   lattice's periodic vectors
   * @return the n x n integer matrix (n = number of periodic vectors) whose row i holds periodic
   *   super vector i in this lattice's periodic vectors, or null if the lattices do not match
   */
  public int[][] getSuperToDirect(BravaisLattice superLattice) {
    int[] superPeriodic = superLattice.m_PeriodicIndices;
    if (superPeriodic.length != m_PeriodicIndices.length) {return null;}
    int[][] returnArray = new int[superPeriodic.length][m_PeriodicIndices.length];
    for (int row = 0; row < superPeriodic.length; row++) {
      double[] superVector = superLattice.m_CellArrays[superPeriodic[row]];
      double[] rebuilt = new double[superVector.length];
      for (int col = 0; col < m_PeriodicIndices.length; col++) {
        int vecNum = m_PeriodicIndices[col];
        returnArray[row][col] = (int) Math.round(dot(superVector, m_Reciprocal[vecNum]));
        for (int k = 0; k < rebuilt.length; k++) {
          rebuilt[k] += returnArray[row][col] * m_CellArrays[vecNum][k];
        }
      }
      if (magnitude(subtract(rebuilt, superVector)) > CartesianBasis.getPrecision()) {return null;}
    }
    return returnArray;
  }

  /**
   * The smallest supercell of this lattice with no translation shorter than the given distance;
   * among the supercells of that size, the most compact one.
   *
   * @param minDistance the shortest translation allowed in the supercell, in Angstroms
   * @return the n x n integer matrix (n = number of periodic vectors) whose rows are the periodic
   *   super vectors in this lattice's periodic vectors
   */
  public int[][] getMinimalSuperToDirect(double minDistance) {
    int n = m_PeriodicIndices.length;
    if (n == 0) {return new int[0][0];}
    SpaceGroup pointGroup = SpaceGroup.findSpaceGroup(this, new Coordinates[0], new Object[0]);
    // A lattice whose translations are all at least d long has a cell measure of at least
    // (d^2 / g)^(n/2), with Hermite's constant g = 1, 2/sqrt(3), 2^(1/3) for n = 1, 2, 3.
    double[] hermite = {1, 2 / Math.sqrt(3), Math.cbrt(2)};
    double minMeasure = Math.pow(minDistance * minDistance / hermite[n - 1], n / 2.0);
    int size = Math.max(1, (int) Math.floor(minMeasure / getCellSize() * (1 - 1E-9)));
    while (true) {
      int[][] superToDirect = new SuperLatticeGenerator(size, n).getMostCompactSuperToDirect(pointGroup);
      SuperLattice superLattice = new SuperLattice(this, superToDirect);
      double cutoff = minDistance - CartesianBasis.getPrecision();
      if (superLattice.getNearbyImages(m_Origin, m_Origin, cutoff, false).length == 0) {return superToDirect;}
      size++;
    }
  }

  /**
   * The lattice translation that brings source closest to target, in Cartesian components.
   */
  double[] getNearestTranslation(Coordinates target, Coordinates source) {
    double[] diff = subtract(source.getCartesianArray(), target.getCartesianArray());
    // Rounding the fractional components gives a first image; only images at most that far away
    // can be closer, which matters for skewed cells.
    double[] guess = new double[diff.length];
    for (int vecNum : m_PeriodicIndices) {
      double shift = -Math.round(dot(diff, m_Reciprocal[vecNum]));
      for (int k = 0; k < guess.length; k++) {
        guess[k] += shift * m_CellArrays[vecNum][k];
      }
    }
    double bound = magnitude(add(diff, guess));
    double[] best = guess;
    double bestDistance = bound;
    for (double[] translation : getTranslations(diff, bound * (1 + 1E-9) + 1E-12)) {
      double distance = magnitude(add(diff, translation));
      if (distance < bestDistance) {
        best = translation;
        bestDistance = distance;
      }
    }
    return best;
  }

  /**
   * Every lattice translation that brings source within cutoff of target, in Cartesian components.
   */
  double[][] getImageTranslations(Coordinates target, Coordinates source, double cutoff) {
    return getTranslations(subtract(source.getCartesianArray(), target.getCartesianArray()), cutoff);
  }

  /**
   * Every lattice translation T with |diff + T| <= cutoff. The fractional component of any
   * displacement x along vector i is x . b_i, so |n_i + f_i| <= cutoff |b_i| bounds the search.
   */
  private double[][] getTranslations(double[] diff, double cutoff) {
    int numPeriodic = m_PeriodicIndices.length;
    int[] min = new int[numPeriodic];
    int[] max = new int[numPeriodic];
    for (int index = 0; index < numPeriodic; index++) {
      double[] reciprocal = m_Reciprocal[m_PeriodicIndices[index]];
      double fraction = dot(diff, reciprocal);
      double reach = cutoff * magnitude(reciprocal);
      min[index] = (int) Math.ceil(-fraction - reach);
      max[index] = (int) Math.floor(-fraction + reach);
      if (min[index] > max[index]) {return new double[0][];}
    }

    java.util.ArrayList<double[]> translations = new java.util.ArrayList<double[]>();
    int[] shifts = min.clone();
    while (true) {
      double[] translation = new double[diff.length];
      for (int index = 0; index < numPeriodic; index++) {
        double[] cellVector = m_CellArrays[m_PeriodicIndices[index]];
        for (int k = 0; k < translation.length; k++) {
          translation[k] += shifts[index] * cellVector[k];
        }
      }
      if (magnitude(add(diff, translation)) <= cutoff) {translations.add(translation);}

      int index = 0;
      while (index < numPeriodic && shifts[index] == max[index]) {
        shifts[index] = min[index];
        index++;
      }
      if (index == numPeriodic) {break;}
      shifts[index]++;
    }
    return translations.toArray(new double[0][]);
  }

  static Coordinates translate(Coordinates coords, double[] translation) {
    return new Coordinates(add(coords.getCartesianArray(), translation), CartesianBasis.getInstance());
  }

  static boolean isZero(double[] array) {
    for (double value : array) {
      if (value != 0) {return false;}
    }
    return true;
  }

  private static double dot(double[] a, double[] b) {
    double sum = 0;
    for (int k = 0; k < a.length; k++) {sum += a[k] * b[k];}
    return sum;
  }

  private static double magnitude(double[] a) {
    return Math.sqrt(dot(a, a));
  }

  private static double[] add(double[] a, double[] b) {
    double[] sum = new double[a.length];
    for (int k = 0; k < a.length; k++) {sum[k] = a[k] + b[k];}
    return sum;
  }

  private static double[] subtract(double[] a, double[] b) {
    double[] diff = new double[a.length];
    for (int k = 0; k < a.length; k++) {diff[k] = a[k] - b[k];}
    return diff;
  }
}
