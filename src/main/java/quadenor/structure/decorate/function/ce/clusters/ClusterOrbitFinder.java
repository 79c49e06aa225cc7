package quadenor.structure.decorate.function.ce.clusters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.structure.Structure;
import quadenor.structure.decorate.function.ce.basis.CEBasis;

/**
 * Finds the orbits of clusters of sigma sites (sites with more than one allowed species) of a
 * parent structure under a space group, and builds their cluster groups. A cluster site is held
 * as {defining site index, n0, n1, n2}: the defining site translated by n_i cell vectors. Two
 * clusters are the same cluster modulo lattice translations when they have the same key (the
 * sorted sites, shifted so that the first lies in the home cell).
 */
public class ClusterOrbitFinder {

  private final Structure m_Structure;
  private final Species[][] m_AllowedSpecies;
  private final SpaceGroup m_SpaceGroup;
  private final CEBasis m_Basis;

  private final double[][] m_CellRows = new double[3][];
  private final double[][] m_CartToDirect;
  private final boolean[] m_Periodic;
  private final double[][] m_SiteDirect;

  /**
   * @param structure the parent structure
   * @param allowedSpecies the species allowed on each of its defining sites
   * @param spaceGroup the space group of the structure with its allowed species
   * @param basis the site basis given to the cluster groups
   */
  public ClusterOrbitFinder(Structure structure, Species[][] allowedSpecies, SpaceGroup spaceGroup, CEBasis basis) {
    m_Structure = structure;
    m_AllowedSpecies = allowedSpecies;
    m_SpaceGroup = spaceGroup;
    m_Basis = basis;
    Vector[] cellVectors = structure.getCellVectors();
    for (int vecNum = 0; vecNum < 3; vecNum++) {
      m_CellRows[vecNum] = cellVectors[vecNum].getCartesianDirection();
    }
    m_CartToDirect = new Jama.Matrix(m_CellRows).inverse().getArray();
    m_Periodic = structure.getVectorPeriodicity();
    m_SiteDirect = new double[structure.numDefiningSites()][];
    for (int siteNum = 0; siteNum < m_SiteDirect.length; siteNum++) {
      m_SiteDirect[siteNum] = toDirect(structure.getSiteCoords(siteNum).getCartesianArray());
    }
  }

  /**
   * Builds the cluster group of the orbit of a sample cluster.
   *
   * @param groupNumber the number of the group
   * @param sample the sites of a cluster of sigma sites
   * @return the group, its orbit found with the space group
   */
  public ClusterGroup makeGroup(int groupNumber, Coordinates[] sample) {
    int[][] sites = locate(sample);
    return new ClusterGroup(groupNumber, toCoords(getOrbit(sites).values()), getAllowedSpecies(sites),
        getFunctionGroups(sites), m_Basis);
  }

  /**
   * Builds a cluster group from a full orbit, as listed in a file; each site is put exactly on
   * the lattice site it lies on.
   *
   * @param groupNumber the number of the group
   * @param orbit the clusters of the orbit per primitive cell, [cluster][site], the sample first
   * @return the group
   */
  public ClusterGroup makeGroup(int groupNumber, Coordinates[][] orbit) {
    ArrayList<int[][]> clusters = new ArrayList<int[][]>();
    for (Coordinates[] cluster : orbit) {
      clusters.add(locate(cluster));
    }
    int[][] sites = clusters.get(0);
    return new ClusterGroup(groupNumber, toCoords(clusters), getAllowedSpecies(sites), getFunctionGroups(sites), m_Basis);
  }

  /**
   * @param cluster the sites of a cluster of sigma sites
   * @return the key of the cluster modulo lattice translations
   */
  public String getKey(Coordinates[] cluster) {
    return getKey(locate(cluster));
  }

  /**
   * Finds the orbits of clusters of sigma sites with the given number of sites and every distance
   * between two sites below the radius (a cluster of fewer than two sites has no distance),
   * skipping the orbits whose clusters have known keys.
   *
   * @param numSites the number of sites per cluster
   * @param maxRadius the bound on the distances between sites
   * @param knownKeys the keys of the clusters of known orbits; the keys of every cluster of each
   *     new orbit are added
   * @return a sample cluster of each new orbit, ordered by the largest distance between its sites
   */
  public Coordinates[][] findNewOrbits(int numSites, double maxRadius, Set<String> knownKeys) {
    double bound = maxRadius - CartesianBasis.getPrecision();
    ArrayList<Integer> sigmaSites = new ArrayList<Integer>();
    for (int siteNum = 0; siteNum < m_AllowedSpecies.length; siteNum++) {
      if (m_AllowedSpecies[siteNum].length > 1) {
        sigmaSites.add(siteNum);
      }
    }
    ArrayList<Coordinates[]> candidates = new ArrayList<Coordinates[]>();
    if (numSites == 0) {
      candidates.add(new Coordinates[0]);
    } else if (numSites > 0) {
      Coordinates[] sigmaCoords = new Coordinates[sigmaSites.size()];
      for (int index = 0; index < sigmaCoords.length; index++) {
        sigmaCoords[index] = m_Structure.getSiteCoords(sigmaSites.get(index));
      }
      // Every orbit holds a cluster with a site on the first site of some orbit of sigma sites.
      for (int[] siteOrbit : m_SpaceGroup.getSiteOrbits(sigmaCoords, CartesianBasis.getPrecision())) {
        Coordinates anchor = sigmaCoords[siteOrbit[0]];
        ArrayList<Coordinates> neighbors = new ArrayList<Coordinates>();
        for (Structure.Site site : m_Structure.getNearbySites(anchor, maxRadius, false)) {
          if (m_AllowedSpecies[site.getIndex()].length > 1 && site.getCoords().distanceFrom(anchor) < bound) {
            neighbors.add(site.getCoords());
          }
        }
        Collections.sort(neighbors, Comparator.comparingDouble((Coordinates c) -> c.distanceFrom(anchor)));
        Coordinates[] cluster = new Coordinates[numSites];
        cluster[0] = anchor;
        addCandidates(cluster, 1, 0, neighbors, bound, candidates);
      }
    }

    ArrayList<Coordinates[]> samples = new ArrayList<Coordinates[]>();
    for (Coordinates[] candidate : candidates) {
      int[][] sites = locate(candidate);
      if (knownKeys.contains(getKey(sites))) {
        continue;
      }
      knownKeys.addAll(getOrbit(sites).keySet());
      samples.add(candidate);
    }
    Collections.sort(samples, Comparator.comparingDouble(ClusterOrbitFinder::getMaxDistance));
    return samples.toArray(new Coordinates[0][]);
  }

  private static void addCandidates(Coordinates[] cluster, int siteNum, int firstNeighbor,
      ArrayList<Coordinates> neighbors, double bound, ArrayList<Coordinates[]> candidates) {
    if (siteNum == cluster.length) {
      candidates.add(cluster.clone());
      return;
    }
    for (int neighborNum = firstNeighbor; neighborNum < neighbors.size(); neighborNum++) {
      Coordinates neighbor = neighbors.get(neighborNum);
      boolean fits = true;
      for (int prevNum = 1; prevNum < siteNum && fits; prevNum++) {
        fits = neighbor.distanceFrom(cluster[prevNum]) < bound;
      }
      if (fits) {
        cluster[siteNum] = neighbor;
        addCandidates(cluster, siteNum + 1, neighborNum + 1, neighbors, bound, candidates);
      }
    }
  }

  private static double getMaxDistance(Coordinates[] cluster) {
    double result = 0;
    for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
      for (int otherNum = siteNum + 1; otherNum < cluster.length; otherNum++) {
        result = Math.max(result, cluster[siteNum].distanceFrom(cluster[otherNum]));
      }
    }
    return result;
  }

  /**
   * @return the clusters of the orbit by key, each the image of the given cluster site by site,
   *     shifted so that its first site lies in the home cell; the given cluster first
   */
  private LinkedHashMap<String, int[][]> getOrbit(int[][] sites) {
    LinkedHashMap<String, int[][]> orbit = new LinkedHashMap<String, int[][]>();
    orbit.put(getKey(sites), shiftToHome(sites));
    for (int opNum = 0; opNum < m_SpaceGroup.numOperations(); opNum++) {
      int[][] image = operate(m_SpaceGroup.getOperation(opNum), sites);
      String key = getKey(image);
      if (!orbit.containsKey(key)) {
        orbit.put(key, shiftToHome(image));
      }
    }
    return orbit;
  }

  /**
   * The function groups: orbits of the cluster functions under the site permutations of the
   * operations that map the cluster onto a lattice translate of itself.
   */
  private int[][] getFunctionGroups(int[][] sites) {
    int[] numSiteFunctions = new int[sites.length];
    int numFunctions = 1;
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      numSiteFunctions[siteNum] = m_AllowedSpecies[sites[siteNum][0]].length - 1;
      numFunctions *= numSiteFunctions[siteNum];
    }
    String key = getKey(sites);
    ArrayList<int[]> permutations = new ArrayList<int[]>();
    permutations.add(identity(sites.length));
    for (int opNum = 0; opNum < m_SpaceGroup.numOperations(); opNum++) {
      int[][] image = operate(m_SpaceGroup.getOperation(opNum), sites);
      if (key.equals(getKey(image))) {
        permutations.add(getPermutation(sites, image));
      }
    }

    int[] groupOfFunction = new int[numFunctions];
    Arrays.fill(groupOfFunction, -1);
    ArrayList<int[]> groups = new ArrayList<int[]>();
    for (int function = 0; function < numFunctions; function++) {
      if (groupOfFunction[function] >= 0) {
        continue;
      }
      int[] siteFunctions = decode(function, numSiteFunctions);
      ArrayList<Integer> members = new ArrayList<Integer>();
      for (int[] permutation : permutations) {
        int[] imageFunctions = new int[siteFunctions.length];
        for (int siteNum = 0; siteNum < siteFunctions.length; siteNum++) {
          imageFunctions[permutation[siteNum]] = siteFunctions[siteNum];
        }
        int imageFunction = encode(imageFunctions, numSiteFunctions);
        if (groupOfFunction[imageFunction] < 0) {
          groupOfFunction[imageFunction] = groups.size();
          members.add(imageFunction);
        }
      }
      Collections.sort(members);
      int[] group = new int[members.size()];
      for (int memberNum = 0; memberNum < group.length; memberNum++) {
        group[memberNum] = members.get(memberNum);
      }
      groups.add(group);
    }
    return groups.toArray(new int[0][]);
  }

  /**
   * @return the permutation p with image site j = site p[j] of the cluster, both shifted by one
   *     lattice translation
   */
  private static int[] getPermutation(int[][] sites, int[][] image) {
    if (sites.length == 0) {
      return new int[0];
    }
    for (int first = 0; first < sites.length; first++) {
      if (sites[first][0] != image[0][0]) {
        continue;
      }
      int[] permutation = new int[sites.length];
      boolean found = true;
      for (int siteNum = 0; siteNum < sites.length && found; siteNum++) {
        found = false;
        for (int target = 0; target < sites.length && !found; target++) {
          found = sites[target][0] == image[siteNum][0];
          for (int dim = 1; dim < 4 && found; dim++) {
            found = sites[target][dim] - sites[first][dim] == image[siteNum][dim] - image[0][dim];
          }
          permutation[siteNum] = target;
        }
      }
      if (found) {
        return permutation;
      }
    }
    throw new IllegalStateException("No site permutation for a cluster symmetry.");
  }

  private static int[] identity(int length) {
    int[] result = new int[length];
    for (int index = 0; index < length; index++) {
      result[index] = index;
    }
    return result;
  }

  private static int[] decode(int function, int[] radices) {
    int[] result = new int[radices.length];
    for (int siteNum = 0; siteNum < radices.length; siteNum++) {
      result[siteNum] = function % radices[siteNum];
      function /= radices[siteNum];
    }
    return result;
  }

  private static int encode(int[] digits, int[] radices) {
    int result = 0;
    for (int siteNum = radices.length - 1; siteNum >= 0; siteNum--) {
      result = result * radices[siteNum] + digits[siteNum];
    }
    return result;
  }

  private Species[][] getAllowedSpecies(int[][] sites) {
    Species[][] result = new Species[sites.length][];
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      result[siteNum] = m_AllowedSpecies[sites[siteNum][0]].clone();
    }
    return result;
  }

  private int[][] operate(SymmetryOperation operation, int[][] sites) {
    int[][] result = new int[sites.length][];
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      double[] image = operation.operateCartesian(toCartesian(sites[siteNum]));
      result[siteNum] = locate(new Coordinates(image, CartesianBasis.getInstance()));
    }
    return result;
  }

  private int[][] locate(Coordinates[] cluster) {
    int[][] result = new int[cluster.length][];
    for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
      result[siteNum] = locate(cluster[siteNum]);
    }
    return result;
  }

  /**
   * @return {defining site index, n0, n1, n2} of the sigma site at the point
   */
  private int[] locate(Coordinates coords) {
    double[] direct = toDirect(coords.getCartesianArray());
    double precision = CartesianBasis.getPrecision();
    for (int siteNum = 0; siteNum < m_SiteDirect.length; siteNum++) {
      if (m_AllowedSpecies[siteNum].length < 2) {
        continue;
      }
      int[] result = {siteNum, 0, 0, 0};
      double[] residual = new double[3];
      for (int dim = 0; dim < 3; dim++) {
        residual[dim] = direct[dim] - m_SiteDirect[siteNum][dim];
        if (m_Periodic[dim]) {
          result[dim + 1] = (int) Math.round(residual[dim]);
          residual[dim] -= result[dim + 1];
        }
      }
      double[] cartesian = multiply(residual, m_CellRows);
      if (Math.sqrt(cartesian[0] * cartesian[0] + cartesian[1] * cartesian[1] + cartesian[2] * cartesian[2]) <= precision) {
        return result;
      }
    }
    throw new IllegalArgumentException("No site with more than one allowed species at " + coords + ".");
  }

  private static String getKey(int[][] sites) {
    int[][] sorted = sites.clone();
    Arrays.sort(sorted, (a, b) -> Arrays.compare(a, b));
    StringBuilder builder = new StringBuilder();
    for (int[] site : sorted) {
      builder.append(site[0]);
      for (int dim = 1; dim < 4; dim++) {
        builder.append(',').append(site[dim] - sorted[0][dim]);
      }
      builder.append(';');
    }
    return builder.toString();
  }

  private static int[][] shiftToHome(int[][] sites) {
    int[][] result = new int[sites.length][];
    for (int siteNum = 0; siteNum < sites.length; siteNum++) {
      result[siteNum] = sites[siteNum].clone();
      for (int dim = 1; dim < 4; dim++) {
        result[siteNum][dim] -= sites[0][dim];
      }
    }
    return result;
  }

  private Coordinates[][] toCoords(java.util.Collection<int[][]> clusters) {
    Coordinates[][] result = new Coordinates[clusters.size()][];
    int clusterNum = 0;
    for (int[][] cluster : clusters) {
      result[clusterNum] = new Coordinates[cluster.length];
      for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
        result[clusterNum][siteNum] = new Coordinates(toCartesian(cluster[siteNum]), CartesianBasis.getInstance());
      }
      clusterNum++;
    }
    return result;
  }

  private double[] toCartesian(int[] site) {
    double[] result = m_Structure.getSiteCoords(site[0]).getCartesianArray();
    for (int dim = 0; dim < 3; dim++) {
      for (int k = 0; k < 3; k++) {
        result[k] += site[dim + 1] * m_CellRows[dim][k];
      }
    }
    return result;
  }

  private double[] toDirect(double[] cartesian) {
    return multiply(cartesian, m_CartToDirect);
  }

  /** Row vector times matrix. */
  private static double[] multiply(double[] row, double[][] matrix) {
    double[] result = new double[3];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        result[j] += row[i] * matrix[i][j];
      }
    }
    return result;
  }
}
