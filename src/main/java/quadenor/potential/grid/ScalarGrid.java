package quadenor.potential.grid;

import java.util.ArrayList;

/**
 * Values of a scalar on the points of a grid template, indexed like the template's grid indexer.
 * The grid is periodic: grid points outside the cell wrap into it.
 */
public class ScalarGrid {

  private final GridTemplate m_Template;
  private final double[] m_Values;

  /**
   * Creates a grid of zeros.
   *
   * @param template the grid template
   */
  public ScalarGrid(GridTemplate template) {
    m_Template = template;
    m_Values = new double[template.numGridPoints()];
  }

  /**
   * Returns the template of this grid (the same instance it was made with).
   *
   * @return GridTemplate the template
   */
  public GridTemplate getTemplate() { return m_Template; }

  /**
   * Returns a deep copy of this grid.
   *
   * @return ScalarGrid the copy
   */
  public ScalarGrid copy() {
    ScalarGrid returnGrid = new ScalarGrid(m_Template);
    System.arraycopy(m_Values, 0, returnGrid.m_Values, 0, m_Values.length);
    return returnGrid;
  }

  /**
   * Adds the values of another grid on the same template to this one.
   *
   * @param grid the grid to add
   * @return ScalarGrid this grid
   */
  public ScalarGrid add(ScalarGrid grid) {
    for (int index = 0; index < m_Values.length; index++) { m_Values[index] += grid.m_Values[index]; }
    return this;
  }

  /**
   * Subtracts the values of another grid on the same template from this one.
   *
   * @param grid the grid to subtract
   * @return ScalarGrid this grid
   */
  public ScalarGrid subtract(ScalarGrid grid) {
    for (int index = 0; index < m_Values.length; index++) { m_Values[index] -= grid.m_Values[index]; }
    return this;
  }

  /**
   * Squares every value of this grid.
   *
   * @return ScalarGrid this grid
   */
  public ScalarGrid square() {
    for (int index = 0; index < m_Values.length; index++) { m_Values[index] *= m_Values[index]; }
    return this;
  }

  /**
   * Replaces every value of this grid by its square root.
   *
   * @return ScalarGrid this grid
   */
  public ScalarGrid squareRoot() {
    for (int index = 0; index < m_Values.length; index++) { m_Values[index] = Math.sqrt(m_Values[index]); }
    return this;
  }

  /**
   * Adds to the value at a grid index.
   *
   * @param gridIndex the grid index
   * @param value the value to add
   */
  public void addValue(int gridIndex, double value) { m_Values[gridIndex] += value; }

  /**
   * Sets the value at a grid index.
   *
   * @param gridIndex the grid index
   * @param value the new value
   */
  public void setValue(int gridIndex, double value) { m_Values[gridIndex] = value; }

  /**
   * Returns the value at a grid index.
   *
   * @param gridIndex the grid index
   * @return double the value
   */
  public double getValue(int gridIndex) { return m_Values[gridIndex]; }

  /**
   * Returns the value at a grid point, which may lie outside the cell.
   *
   * @param gridPoint the grid point
   * @return double the value at its image in the cell
   */
  public double getValue(int[] gridPoint) { return m_Values[m_Template.getPrimGridIndex(gridPoint)]; }

  /**
   * Returns the number of grid points.
   *
   * @return int number of grid points
   */
  public int numGridPoints() { return m_Values.length; }

  /**
   * Returns the grid indices whose values are not above those of any of their neighbours (the
   * 3^d - 1 points around them, across the periodic boundaries) and below at least one. Points
   * tied with a neighbour are all returned.
   *
   * @return int[] the grid indices of the local minima
   */
  public int[] getLocalMinimaIndices() {
    int[][] offsets = getNeighborOffsets();
    int[] neighbor = new int[m_Template.numGridDimensions()];
    ArrayList<Integer> minimaList = new ArrayList<Integer>();
    for (int index = 0; index < m_Values.length; index++) {
      int[] gridPoint = m_Template.getPrimGridPoint(index);
      boolean isMin = true;
      boolean isLower = false;
      for (int[] offset : offsets) {
        for (int dim = 0; dim < neighbor.length; dim++) { neighbor[dim] = gridPoint[dim] + offset[dim]; }
        double neighborValue = m_Values[m_Template.getPrimGridIndex(neighbor)];
        if (!(m_Values[index] <= neighborValue)) {
          isMin = false;
          break;
        }
        isLower |= m_Values[index] < neighborValue;
      }
      if (isMin && isLower) { minimaList.add(index); }
    }
    int[] minima = new int[minimaList.size()];
    for (int minNum = 0; minNum < minima.length; minNum++) { minima[minNum] = minimaList.get(minNum); }
    return minima;
  }

  /**
   * Follows the steepest descent on the grid from a grid point: each step moves to the lowest
   * neighbour as long as it is lower, so the path ends at a local minimum of the grid. The points
   * are not wrapped into the cell, so the path is continuous.
   *
   * @param start the first grid point
   * @return int[][] the grid points of the path, starting with start
   */
  public int[][] findGreedyDescent(int[] start) {
    int[][] offsets = getNeighborOffsets();
    ArrayList<int[]> path = new ArrayList<int[]>();
    int[] current = start.clone();
    path.add(current);
    while (true) {
      double minValue = getValue(current);
      int[] next = null;
      for (int[] offset : offsets) {
        int[] neighbor = current.clone();
        for (int dim = 0; dim < neighbor.length; dim++) { neighbor[dim] += offset[dim]; }
        double value = getValue(neighbor);
        if (value < minValue) {
          minValue = value;
          next = neighbor;
        }
      }
      if (next == null) { return path.toArray(new int[0][]); }
      current = next;
      path.add(current);
    }
  }

  /**
   * The offsets of the 3^d - 1 neighbours of a grid point, from the template's neighbour increments.
   */
  private int[][] getNeighborOffsets() {
    int[][] increments = m_Template.getNeighborIncrements();
    // Applying the increments in turn visits every neighbour once and ends back at the centre.
    int[][] offsets = new int[increments.length - 1][];
    int[] offset = new int[m_Template.numGridDimensions()];
    for (int incNum = 0; incNum < offsets.length; incNum++) {
      for (int dim = 0; dim < offset.length; dim++) { offset[dim] += increments[incNum][dim]; }
      offsets[incNum] = offset.clone();
    }
    return offsets;
  }
}
