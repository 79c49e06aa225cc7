package quadenor.structure.decorate.function.ce.structures;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import quadenor.io.app.log.Status;
import quadenor.io.clusterexpansion.CorrelationsList;
import quadenor.io.clusterexpansion.EnerIn;
import quadenor.structure.IStructureData;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.function.ce.structures.ClustStructureData;
import quadenor.structure.superstructure.SuperStructure;

/**
 * The structures a cluster expansion knows, with their correlations, values and concentrations.
 */
public class StructureList {

  private final ClusterExpansion m_ClusterExpansion;
  private final ArrayList<ClustStructureData> m_Structures = new ArrayList<ClustStructureData>();
  /** Per structure, the correlations by group number and function group (null for a group not computed) */
  private final ArrayList<double[][]> m_Correlations = new ArrayList<double[][]>();
  /** Per structure, the concentration of each sigma species */
  private final ArrayList<double[]> m_Concentrations = new ArrayList<double[]>();
  /** The hull of the values over the concentrations, and the number of structures it holds */
  private LowerConvexHull m_Hull;
  private int m_HullSize;

  /**
   * @param ce the cluster expansion whose structures are listed
   */
  public StructureList(ClusterExpansion ce) {
    m_ClusterExpansion = ce;
  }

  /**
   * @return the number of structures
   */
  public int numKnownStructures() {
    return m_Structures.size();
  }

  /**
   * @param structNum the structure number
   * @return the structure
   */
  public ClustStructureData getKnownStructureData(int structNum) {
    return m_Structures.get(structNum);
  }

  /**
   * Adds the current decoration of an applied cluster expansion, with an unknown value.
   *
   * @param appliedCE the decorated supercell
   * @param flag unused
   */
  public void addCorrelations(FastAppliedCE appliedCE, boolean flag) {
    SuperStructure superStructure = appliedCE.getSuperStructure();
    BigInteger decorationID = appliedCE.getDecorationID(appliedCE.getQuickSigmaStates(null));
    m_Structures.add(new ClustStructureData(superStructure.numPrimCells(), superStructure.getLatticeIndex(), decorationID, Double.NaN));
    double[][] correlations = appliedCE.getCorrelations();
    for (int groupNum = 0; groupNum < correlations.length; groupNum++) {
      correlations[groupNum] = (correlations[groupNum] == null) ? null : correlations[groupNum].clone();
    }
    m_Correlations.add(correlations);
    m_Concentrations.add(appliedCE.getSigmaConcentations());
  }

  /**
   * Maps a structure onto the parent lattice (see StructureMapper) and adds it with its value. A
   * structure that does not fit the lattice is reported and added with unknown correlations and
   * value, so that the structure numbers still follow the caller's list and fits leave it out.
   *
   * @param structure the structure
   * @param value its value
   */
  public void addCorrelations(IStructureData structure, double value) {
    FastAppliedCE appliedCE;
    try {
      appliedCE = StructureMapper.mapStructure(m_ClusterExpansion, structure);
    } catch (IllegalArgumentException e) {
      Status.warning("Structure " + m_Structures.size() + " (\"" + structure.getDescription() + "\") does not fit the parent lattice: "
          + e.getMessage() + " It is skipped: its correlations and value are unknown.");
      double[] concentrations = new double[m_ClusterExpansion.numSigmaSpecies()];
      Arrays.fill(concentrations, Double.NaN);
      m_Structures.add(new ClustStructureData(0, -1, null, Double.NaN));
      m_Correlations.add(new double[0][]);
      m_Concentrations.add(concentrations);
      return;
    }
    appliedCE.activateAllGroups();
    this.addCorrelations(appliedCE, false);
    int structNum = m_Structures.size() - 1;
    ClustStructureData added = m_Structures.get(structNum);
    m_Structures.set(structNum, new ClustStructureData(added.getSize(), added.getLatticeNumber(), added.getDecorationID(), value));
  }

  /**
   * Adds one structure per row of a correlations list, with the values and
   * concentrations of an energies file. The columns are the function groups of the groups in
   * order of group number. A row with unknown (NaN) correlations gets an unknown value.
   *
   * @param correlations the correlations list
   * @param enerIn the energies
   * @param emptyIncluded true if the rows hold the empty cluster's correlation
   */
  public void addCorrelations(CorrelationsList correlations, EnerIn enerIn, boolean emptyIncluded) {
    if (enerIn.numEntries() != correlations.numStructures()) {
      throw new IllegalArgumentException("The energies file lists " + enerIn.numEntries() + " structures, the correlations file "
          + correlations.numStructures() + ".");
    }
    ClusterGroup[] groups = m_ClusterExpansion.getAllGroups(emptyIncluded);
    int numColumns = 0;
    for (ClusterGroup group : groups) {
      numColumns += group.numFunctionGroups();
    }
    for (int structNum = 0; structNum < correlations.numStructures(); structNum++) {
      double[] row = correlations.getCorrelations(structNum);
      double[] concentrations = enerIn.getConcentrations(structNum);
      if (row.length != numColumns || concentrations.length != m_ClusterExpansion.numSigmaSpecies()) {
        throw new IllegalArgumentException("Structure " + structNum + " has " + row.length + " correlations and "
            + concentrations.length + " concentrations; the clusters give " + numColumns + " and the lattice "
            + m_ClusterExpansion.numSigmaSpecies() + ".");
      }
      double[][] byGroup = new double[m_ClusterExpansion.getMaxGroupNumber() + 1][];
      // The empty cluster's correlation is 1, whether or not the rows hold it
      byGroup[0] = new double[] {1};
      int column = 0;
      for (ClusterGroup group : groups) {
        byGroup[group.getGroupNumber()] = Arrays.copyOfRange(row, column, column + group.numFunctionGroups());
        column += group.numFunctionGroups();
      }
      boolean known = true;
      for (double correlation : row) {
        known &= !Double.isNaN(correlation);
      }
      double value = enerIn.getEnergy(structNum);
      if (!known && !Double.isNaN(value)) {
        Status.warning("Structure " + structNum + " has unknown correlations; its value is skipped.");
        value = Double.NaN;
      }
      m_Structures.add(new ClustStructureData(0, -1, null, value));
      m_Correlations.add(byGroup);
      m_Concentrations.add(concentrations);
    }
  }

  /**
   * @param correlations correlations by group and function group
   * @param tolerance the largest difference counted as equal
   * @return the first structure with the same correlations, or null
   */
  public ClustStructureData containsCorrelations(double[][] correlations, double tolerance) {
    for (int structNum = 0; structNum < m_Structures.size(); structNum++) {
      if (areEqual(correlations, m_Correlations.get(structNum), tolerance)) {
        return m_Structures.get(structNum);
      }
    }
    return null;
  }

  /**
   * @param groups the groups whose correlations form the columns
   * @param knownOnly true to list only the structures with known values
   * @return one row of correlations per structure
   */
  public double[][] getCorrelations(ClusterGroup[] groups, boolean knownOnly) {
    ArrayList<double[]> rows = new ArrayList<double[]>();
    for (int structNum = 0; structNum < m_Structures.size(); structNum++) {
      if (knownOnly && Double.isNaN(m_Structures.get(structNum).getValue())) {
        continue;
      }
      rows.add(getCorrelationRow(structNum, groups));
    }
    return rows.toArray(new double[0][]);
  }

  /**
   * @param groups the groups whose correlations form the columns
   * @param mask the structures to list
   * @return one row of correlations per masked structure
   */
  public double[][] getCorrelations(ClusterGroup[] groups, boolean[] mask) {
    ArrayList<double[]> rows = new ArrayList<double[]>();
    for (int structNum = 0; structNum < mask.length; structNum++) {
      if (mask[structNum]) {
        rows.add(getCorrelationRow(structNum, groups));
      }
    }
    return rows.toArray(new double[0][]);
  }

  /**
   * @param mask the structures to list
   * @return the values of the masked structures
   */
  public double[] getValues(boolean[] mask) {
    double[] values = new double[countTrue(mask)];
    int index = 0;
    for (int structNum = 0; structNum < mask.length; structNum++) {
      if (mask[structNum]) {
        values[index++] = m_Structures.get(structNum).getValue();
      }
    }
    return values;
  }

  /**
   * @param mask the structures to list
   * @return the concentrations of the masked structures
   */
  public double[][] getConcentrations(boolean[] mask) {
    double[][] concentrations = new double[countTrue(mask)][];
    int index = 0;
    for (int structNum = 0; structNum < mask.length; structNum++) {
      if (mask[structNum]) {
        concentrations[index++] = m_Concentrations.get(structNum).clone();
      }
    }
    return concentrations;
  }

  /**
   * @param groups the groups whose ECI are used
   * @param mask the structures to list
   * @return the values the expansion predicts for the masked structures
   */
  public double[] predictValues(ClusterGroup[] groups, boolean[] mask) {
    int numColumns = 0;
    for (ClusterGroup group : groups) {
      numColumns += group.numFunctionGroups();
    }
    double[] eci = new double[numColumns];
    int eciNum = 0;
    for (ClusterGroup group : groups) {
      for (int fgNum = 0; fgNum < group.numFunctionGroups(); fgNum++) {
        eci[eciNum++] = group.getECI(fgNum);
      }
    }
    double[][] correlations = this.getCorrelations(groups, mask);
    double[] values = new double[correlations.length];
    for (int index = 0; index < values.length; index++) {
      for (int column = 0; column < eci.length; column++) {
        values[index] += correlations[index][column] * eci[column];
      }
    }
    return values;
  }

  /**
   * @param structNum the structure number
   * @return true if the structure is a vertex of the lower convex hull of the known values over
   *     the sigma-species concentrations (a breaking point of the ground-state line); of
   *     structures with equal concentrations and values only the first counts
   */
  public boolean isOnHull(int structNum) {
    return this.getHull().isVertex(structNum);
  }

  /**
   * @param structure a known structure
   * @return its value above the lower convex hull of the known values, 0 on the hull; NaN for
   *     null, an unlisted structure or an unknown value
   */
  public double getHullDistance(ClustStructureData structure) {
    int structNum = m_Structures.indexOf(structure);
    return (structNum < 0) ? Double.NaN : this.getHull().getDistance(structNum);
  }

  /**
   * @return the expansion whose structures these are
   */
  public ClusterExpansion getClusterExpansion() {
    return m_ClusterExpansion;
  }

  /**
   * @return the hull of the known values, rebuilt when structures have been added
   */
  private LowerConvexHull getHull() {
    if (m_Hull == null || m_HullSize != m_Structures.size()) {
      m_HullSize = m_Structures.size();
      double[] values = new double[m_HullSize];
      for (int structNum = 0; structNum < m_HullSize; structNum++) {
        values[structNum] = m_Structures.get(structNum).getValue();
      }
      m_Hull = new LowerConvexHull(m_Concentrations.toArray(new double[0][]), values);
    }
    return m_Hull;
  }

  private static int countTrue(boolean[] mask) {
    int count = 0;
    for (boolean value : mask) {
      count += value ? 1 : 0;
    }
    return count;
  }

  /**
   * @return true if every group that the first array has correlations for has the same ones in
   *     the second, within the tolerance
   */
  private static boolean areEqual(double[][] correlations, double[][] known, double tolerance) {
    for (int groupNum = 0; groupNum < correlations.length; groupNum++) {
      if (correlations[groupNum] == null) {
        continue;
      }
      if (groupNum >= known.length || known[groupNum] == null || known[groupNum].length != correlations[groupNum].length) {
        return false;
      }
      for (int fgNum = 0; fgNum < correlations[groupNum].length; fgNum++) {
        if (!(Math.abs(correlations[groupNum][fgNum] - known[groupNum][fgNum]) <= tolerance)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @return the structure's correlations for the groups' function groups, in order; NaN where
   *     they were not computed
   */
  private double[] getCorrelationRow(int structNum, ClusterGroup[] groups) {
    double[][] correlations = m_Correlations.get(structNum);
    int numColumns = 0;
    for (ClusterGroup group : groups) {
      numColumns += group.numFunctionGroups();
    }
    double[] row = new double[numColumns];
    int column = 0;
    for (ClusterGroup group : groups) {
      int groupNum = group.getGroupNumber();
      double[] groupCorrelations = (groupNum < correlations.length) ? correlations[groupNum] : null;
      for (int fgNum = 0; fgNum < group.numFunctionGroups(); fgNum++) {
        row[column++] = (groupCorrelations == null) ? Double.NaN : groupCorrelations[fgNum];
      }
    }
    return row;
  }
}
