/*
 * Samples a scalar field and its x, y and z derivatives on a grid template, then uses the grid
 * only to seed searches that are finished on the underlying function. Local minima of the value
 * grid are refined by conjugate-gradient minimization, merged when they are lattice-translation
 * equivalent, sorted, and then expanded into orbits with the function's space group. Saddle
 * candidates come from the squared-gradient-magnitude grid and from cube-centre points between
 * grid points; each is refined by minimizing the gradient magnitude and kept only if it ends with
 * a small gradient and two positive Hessian eigenvalues. Both searches run lazily on the first
 * query and cache their results in fields. The nested Params class supplies step sizes, tolerances
 * and cutoffs, with built-in defaults.
 */
package quadenor.potential.grid;

import java.util.Arrays;
import java.util.HashMap;

import quadenor.Species;
import quadenor.engine.minimizer.CGMinimizer;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.potential.functions.GradientMagWrapper;
import quadenor.potential.functions.IScalarField;
import quadenor.potential.functions.ScalarFieldWrapper;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

public class GriddedScalarField
{
  /**
   * Supplies the grid layout, the lattice used for equivalence tests, and the coordinates of each
   * grid index.
   */
  private GridTemplate m_Template;
  
  /**
   * Evaluated off-grid during refinement for values, gradients, Hessians and the space group; the
   * grids only provide starting points.
   */
  private IGridableScalarField m_Function;
  
  private ScalarGrid m_PotentialGrid;
  
  /**
   * Derivative grids on the same template; m_GradMagSq holds their summed squares, not the
   * magnitude itself.
   */
  private ScalarGrid m_DDX;
  private ScalarGrid m_DDY;
  private ScalarGrid m_DDZ;
  private ScalarGrid m_GradMagSq;
  
  /**
   * Null until findLocalMinima runs, so a non-null value marks the search as done; kept parallel
   * to m_LocalMinimaOrbits.
   */
  private IScalarField.Point[] m_LocalMinima;
  /**
   * Starts empty so that the first orbit number, taken from this array's length, is 0.
   */
  private IScalarField.Point[][] m_LocalMinimaByOrbit = new IScalarField.Point[0][];
  /**
   * Orbit number for each entry of m_LocalMinima; -1 marks an entry not yet reached by the
   * symmetry pass.
   */
  private int[] m_LocalMinimaOrbits;
  
  /**
   * Null until findSaddlePoints runs; it is the cache flag for that search.
   */
  private Coordinates[] m_SaddlePoints;
  
  private Params m_Params;
  
  public GriddedScalarField(GriddedScalarField baseFunction,
                            GriddedScalarField decrementGrids, GriddedScalarField incrementGrids,
                            IGridableScalarField function)
  {
    this(baseFunction, decrementGrids, incrementGrids, function, new Params(null));
  }
  
  /**
   * Builds the grids as base - decrement + increment.
   */
  public GriddedScalarField(GriddedScalarField baseFunction,
                            GriddedScalarField decrementGrids, GriddedScalarField incrementGrids,
                            IGridableScalarField function, Params params)
  {
    // The template comes from baseFunction only, and the function passed in is used for later
    // refinement, not for filling the grids.
    m_Template = baseFunction.getTemplate();
    m_Function = function;
    m_Params = params;
    
    // The grids come from copy() because subtract and add are chained on the grid they modify, and
    // baseFunction's grids should not change.
    m_PotentialGrid = baseFunction.m_PotentialGrid.copy();
    m_DDX = baseFunction.m_DDX.copy();
    m_DDY = baseFunction.m_DDY.copy();
    m_DDZ = baseFunction.m_DDZ.copy();
    
    m_PotentialGrid.subtract(decrementGrids.m_PotentialGrid).add(incrementGrids.m_PotentialGrid);
    m_DDX.subtract(decrementGrids.m_DDX).add(incrementGrids.m_DDX);
    m_DDY.subtract(decrementGrids.m_DDY).add(incrementGrids.m_DDY);
    m_DDZ.subtract(decrementGrids.m_DDZ).add(incrementGrids.m_DDZ);
    
    // The squared gradient magnitude is rebuilt from the combined derivatives because squares do
    // not combine linearly: base dx=1 plus increment dx=2 gives dx=3 and a square of 9, while
    // adding squared grids would give 1+4=5.
    m_GradMagSq = m_DDX.copy().square();
    m_GradMagSq.add(m_DDY.copy().square());
    m_GradMagSq.add(m_DDZ.copy().square());
  }
  
  public GriddedScalarField(GridTemplate template, IGridableScalarField function)
  {
    this(template, function, new Params(null));
  }
  
  public GriddedScalarField(GridTemplate template, IGridableScalarField function,
                            Params params)
  {
    m_Template = template;
    m_Function = function;
    m_Params = params;

    ScalarGrid potentialGrid = new ScalarGrid(template);
    m_DDX = new ScalarGrid(template);
    m_DDY = new ScalarGrid(template);
    m_DDZ = new ScalarGrid(template);
    // The function fills the four grids in this order: value, d/dx, d/dy, d/dz.
    function.addToGrids(new ScalarGrid[]{potentialGrid, m_DDX, m_DDY, m_DDZ});

    // The derivatives are squared on copies so that the derivative grids keep their signed values.
    ScalarGrid gradMagSq = m_DDX.copy().square();
    gradMagSq.add(m_DDY.copy().square());
    gradMagSq.add(m_DDZ.copy().square());

    m_PotentialGrid = potentialGrid;
    m_GradMagSq = gradMagSq;
  }
  
  /**
   * Index 0 is the first entry after sorting and symmetry expansion; if no minima were found, the
   * array is empty and indexing throws.
   */
  public IScalarField.Point getGlobalMinimum()
  {
    findLocalMinima();
    return m_LocalMinima[0];
  }
  
  public Coordinates getGlobalMinimumCoordinates()
  {
    findLocalMinima();
    return m_LocalMinima[0].getCoordinates();
  }
  
  public double getGlobalMinimumValue()
  {
    findLocalMinima();
    return m_LocalMinima[0].getValue();
  }
  
  /**
   * minIndex indexes m_LocalMinima after symmetry expansion, so it covers the added images as well
   * as the refined sites.
   */
  public int getOrbitForLocalMinimum(int minIndex)
  {
    findLocalMinima();
    return m_LocalMinimaOrbits[minIndex];
  }
  
  public int numLocalMinimaOrbits()
  {
    findLocalMinima();
    return m_LocalMinimaByOrbit.length;
  }
  
  public IScalarField.Point[] getLocalMinimaOrbit(int orbitNum)
  {
    findLocalMinima();
    return (IScalarField.Point[]) ArrayUtils.copyArray(m_LocalMinimaByOrbit[orbitNum]);
  }
  
  public int numLocalMinima()
  {
    findLocalMinima();
    return m_LocalMinima.length;
  }
  
  public IScalarField.Point[] getLocalMinima()
  {
    findLocalMinima();
    return (IScalarField.Point[]) ArrayUtils.copyArray(m_LocalMinima);
  }
  
  public IScalarField.Point getLocalMinimum(int minIndex)
  {
    findLocalMinima();
    return m_LocalMinima[minIndex];
  }
  
  public Coordinates getLocalMinimumCoordinates(int minIndex)
  {
    findLocalMinima();
    return m_LocalMinima[minIndex].getCoordinates();
  }
  
  public double getLocalMinimumValue(int minIndex)
  {
    findLocalMinima();
    return m_LocalMinima[minIndex].getValue();
  }
  
  /**
   * Runs once and fills m_LocalMinima, m_LocalMinimaOrbits and m_LocalMinimaByOrbit; every public
   * minima accessor calls this first.
   */
  protected void findLocalMinima()
  {
    if (m_LocalMinima != null)
      return;
    
    // Grid points lower than their grid neighbours are only seeds; each one is refined on the
    // continuous function below.
    int[] localMinIndices = m_PotentialGrid.getLocalMinimaIndices();
    Status.detail("Finding local minima...");
    Status.detail("Considering " + localMinIndices.length + " local minima.");
    
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setInitialStep(m_Params.getInitStationaryStep());
    minimizer.setMinAllowedStep(m_Params.getMinStationaryStep());
    minimizer.setGradMagConvergence(m_Params.getSiteGradMagCutoff());
    // The same tolerance decides both translational duplicates and symmetry-image matches.
    double nodeTolerance = m_Params.getStationaryPointTolerance();

    Coordinates[] localMinima = new Coordinates[localMinIndices.length];
    double[] values = new double[localMinIndices.length];
    
    BravaisLattice lattice = m_Template.getLattice();

    int keeperIndex = 0;
    for(int localMinIndex=0; localMinIndex<localMinIndices.length; localMinIndex++)
    {
      Status.detail("Considering point #" + localMinIndex + ".");
      
      int gridIndex = localMinIndices[localMinIndex];
      Coordinates gridCoords = m_Template.getCoordinates(gridIndex);
      double initValue = m_PotentialGrid.getValue(gridIndex);
      Status.detail("  Cartesian coordinates: {" + gridCoords.cartCoord(0) + ", " +
                    gridCoords.cartCoord(1) + ", " + gridCoords.cartCoord(2) + "}");

      // The minimizer starts at the grid point and moves freely; the final value is re-evaluated
      // from m_Function rather than read from the grid.
      ScalarFieldWrapper wrapper = new ScalarFieldWrapper(m_Function, gridCoords);
      minimizer.minimize(wrapper);

      ScalarFieldWrapper minWrapper = (ScalarFieldWrapper) minimizer.getMinimumState();
      Coordinates coords = minWrapper.getCurrentCoords();
      double finalValue = m_Function.getValue(coords);

      Status.detail("  Initial value: " + initValue + ".");
      Status.detail("  Final value: " + finalValue + ".");
      Status.detail("  Distance traveled in minimization process: " + gridCoords.distanceFrom(coords) + ".");

      // Compares the refined point with every kept minimum. If two kept slots A (-1.0) and B
      // (-0.8) are both equivalent to a new point C (-1.2), slot A is overwritten by C, then slot
      // B is removed and keeperIndex drops by one.
      boolean seenBefore = false;
      boolean replaced = false;
      for(int siteNum=0; siteNum<keeperIndex; siteNum++)
      {
        Coordinates knownCoords = localMinima[siteNum];

        if (lattice.areTranslationallyEquivalent(coords, knownCoords, nodeTolerance) == true)
        {
          double prevValue = values[siteNum];
          Status.detail("  Equivalent to known minimimum with value of " + prevValue + ".");
          seenBefore = true;
          // On equal values the new point wins, because only a strictly lower previous value is
          // kept.
          if (prevValue < finalValue)
            Status.detail("  Keeping old minimum.");
          else
          {
            // A second equivalent slot is removed, and siteNum is stepped back so the element
            // shifted into this slot is still checked.
            if (replaced)
            {
              Status.detail("  Removing old minimum");
              localMinima = (Coordinates[]) ArrayUtils.removeElement(localMinima, siteNum);
              values = ArrayUtils.removeElement(values, siteNum);
              keeperIndex--;
              siteNum--;
            }
            else
            {
              localMinima[siteNum] = coords;
              values[siteNum] = finalValue;
              Status.detail("  Replacing old minimum.");
              replaced = true;
            }
          }
        }
      }

      // Only a point that matches no kept minimum takes a new slot; matched points were either
      // merged or discarded above.
      if (seenBefore == false)
      {
        localMinima[keeperIndex] = coords;
        values[keeperIndex] = finalValue;
        keeperIndex++;
      }
    }
    // The localMinima array is not truncated, but map only indexes the first keeperIndex entries,
    // so its extra slots are never read.
    values = ArrayUtils.truncateArray(values, keeperIndex);
    
    // Entry i of m_LocalMinima takes the coordinates and value at map[i]; the accessors treat
    // entry 0 as the global minimum.
    int[] map = ArrayUtils.getSortPermutation(values);
    m_LocalMinima = new IScalarField.Point[keeperIndex];
    for(int minIndex=0; minIndex<map.length; minIndex++)
      m_LocalMinima[minIndex] = new IScalarField.Point(localMinima[map[minIndex]],
                                                       values[map[minIndex]]);
    
    m_LocalMinimaOrbits = new int[m_LocalMinima.length];
    Arrays.fill(m_LocalMinimaOrbits, -1);
    Status.detail("Considered all points.");
    
    Status.detail("Applying symmetry operations...");
    
    // Symmetry pass: each minimum without an orbit starts a new orbit, and its images under every
    // operation either join a matching minimum or are inserted as new points.
    SpaceGroup spaceGroup = m_Function.getSpaceGroup();
    
    int numNewPoints = 0;
    for(int siteNum=0; siteNum<m_LocalMinima.length; siteNum++)
    {
      if (m_LocalMinimaOrbits[siteNum] >= 0)
        continue;

      IScalarField.Point point = m_LocalMinima[siteNum];

      // The orbit number is the count of orbits so far, so orbits are numbered 0, 1, 2 in order of
      // first appearance.
      int orbitNum = m_LocalMinimaByOrbit.length;
      m_LocalMinimaOrbits[siteNum] = orbitNum;
      m_LocalMinimaByOrbit = (IScalarField.Point[][]) ArrayUtils.appendElement(m_LocalMinimaByOrbit,
                                                      new IScalarField.Point[]{point});
      
      for(int opNum=0; opNum<spaceGroup.numOperations(); opNum++)
      {
        IScalarField.Point matchPoint = null;

        SymmetryOperation operation = spaceGroup.getOperation(opNum);
        Coordinates oppedPointCoords = operation.operate(point.getCoordinates());

        // The search runs over the current m_LocalMinima, including images inserted earlier, so a
        // later operation that gives the same image matches the inserted point instead of adding
        // it again.
        for(int siteNum2=0; siteNum2<m_LocalMinima.length; siteNum2++)
        {
          IScalarField.Point knownPoint = m_LocalMinima[siteNum2];
          
          if (spaceGroup.getLattice().areTranslationallyEquivalent(oppedPointCoords,
                                                                   knownPoint.getCoordinates(),
                                                                   nodeTolerance) == false)
            continue;

          matchPoint = knownPoint;

          // A match already in an orbit is left unchanged; an unassigned match joins this orbit.
          if (m_LocalMinimaOrbits[siteNum2] < 0)
          {
            m_LocalMinimaOrbits[siteNum2] = orbitNum;
            m_LocalMinimaByOrbit[orbitNum] = (IScalarField.Point[]) ArrayUtils.appendElement(m_LocalMinimaByOrbit[orbitNum], knownPoint);
          }
          break;
        }

        // An image that matches no minimum is added with the source point's value, because a
        // symmetry image is given the same field value.
        if (matchPoint == null)
        {
          matchPoint = new IScalarField.Point(oppedPointCoords, point.getValue());

          // Inserting at siteNum puts the image just before its source in the value-ordered list;
          // the siteNum++ below keeps the loop on the source, and the image is skipped later
          // because it already has an orbit.
          m_LocalMinima = (IScalarField.Point[]) ArrayUtils.insertElement(m_LocalMinima, siteNum, matchPoint);
          m_LocalMinimaOrbits = ArrayUtils.insertElement(m_LocalMinimaOrbits, siteNum, orbitNum);
          m_LocalMinimaByOrbit[orbitNum] = (IScalarField.Point[]) ArrayUtils.appendElement(m_LocalMinimaByOrbit[orbitNum], matchPoint);
          numNewPoints++;
          // The current point moved up by one after the insertion
          siteNum++;
        }
      }
    }
    Status.detail("Symmetry found " + numNewPoints + " new points.");
    Status.detail("Found " + m_LocalMinima.length + " local minima.");
  }
  
  public Coordinates getSaddlePoint(int pointNum)
  {
    findSaddlePoints();
    return m_SaddlePoints[pointNum];
  }
  
  public int numSaddlePoints()
  {
    findSaddlePoints();
    return m_SaddlePoints.length;
  }
  
  /**
   * Runs once and fills m_SaddlePoints; the candidate set is found with the enhanced-region cutoff
   * and limited to points whose Hessian has 2 positive eigenvalues.
   */
  protected void findSaddlePoints()
  {
    if (m_SaddlePoints != null)
      return;
    
    double firstPassGradMagCutoff = m_Params.getEnhancedRegionGradMag();
    Coordinates[] minCoords = findGradMagMinima(firstPassGradMagCutoff, new int[]{2});
    
    Status.detail("Finding saddle points...");
    Status.detail("Considering " + minCoords.length + " local minima.");

    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setInitialStep(m_Params.getInitStationaryStep());
    minimizer.setMinAllowedStep(m_Params.getMinStationaryStep());
    // Convergence is judged on the gradient of the gradient-magnitude function that the wrapper
    // minimizes.
    minimizer.setGradMagConvergence(m_Params.getSaddleGradGradMagCutoff());

    BravaisLattice lattice = m_Template.getLattice();

    double gradMagCutoff = m_Params.getSaddleGradMagCutoff();
    double nodeTolerance = m_Params.getStationaryPointTolerance();

    m_SaddlePoints = new Coordinates[minCoords.length];
    double[] barrierGradMags = new double[minCoords.length];
    int keeperIndex = 0;
    for(int localMinIndex=0; localMinIndex<minCoords.length; localMinIndex++)
    {
      Status.detail("Considering point #" + localMinIndex + ".");

      Coordinates gridCoords = minCoords[localMinIndex];
      Status.detail("  Grid Cartesian coordinates: {" + gridCoords.cartCoord(0) + ", " +
                    gridCoords.cartCoord(1) + ", " + gridCoords.cartCoord(2) + "}");

      // The starting gradient magnitude is computed only for the log lines below.
      double[] gradient = m_Function.getGradient(gridCoords);
      double gradMag = Math.sqrt(MSMath.dotProduct(gradient, gradient));
      
      GradientMagWrapper wrapper = new GradientMagWrapper(m_Function, gridCoords);
      minimizer.minimize(wrapper);

      GradientMagWrapper minWrapper = (GradientMagWrapper) minimizer.getMinimumState();
      Coordinates coords = minWrapper.getCurrentCoords();
      Status.detail("  Final Cartesian coordinates: {" + coords.cartCoord(0) + ", " +
                    coords.cartCoord(1) + ", " + coords.cartCoord(2) + "}");

      // The square root is taken because the wrapper's value is the squared gradient magnitude;
      // the eigenvalue count uses the Hessian of the underlying field, not of the wrapper.
      double mag = Math.sqrt(minWrapper.getValue());
      int numPos = MSMath.numPosEigenvalues(minWrapper.getScalarFieldHessian());
      
      Status.detail("  Initial gradient magnitude: " + gradMag + ".");
      Status.detail("  Final gradient magnitude: " + mag + ".");
      Status.detail("  Number of final positive eigenvalues: " + numPos + ".");
      Status.detail("  Distance traveled in minimization process: " +
                    gridCoords.distanceFrom(coords) + ".");

      // Candidates that fail either test are dropped without entering the duplicate check.
      if (mag < gradMagCutoff && numPos == 2)
      {
        boolean seenBefore = false;
        boolean replaced = false;
        // Saddle points are characterized by a small gradient and 2 positive
        // eigenvalues of the Hessian
        Status.detail("  Potential saddle point.");

        // Merges translational duplicates the same way findLocalMinima does, but prefers the
        // smaller final gradient magnitude instead of the lower value.
        for(int siteNum=0; siteNum<keeperIndex; siteNum++)
        {
          Coordinates knownCoords = m_SaddlePoints[siteNum];

          if (lattice.areTranslationallyEquivalent(coords, knownCoords, nodeTolerance) == true)
          {
            double prevMag = barrierGradMags[siteNum];
            Status.detail("  Equivalent to known saddle point with gradient magnitude of " + prevMag + ".");
            seenBefore = true;

            if (prevMag < mag)
              Status.detail("  Keeping old saddle point.");
            else
            {              
              if (replaced)
              {
                Status.detail("  Removing old saddle point.");
                m_SaddlePoints = (Coordinates[]) ArrayUtils.removeElement(m_SaddlePoints, siteNum);
                barrierGradMags = ArrayUtils.removeElement(barrierGradMags, siteNum);
                keeperIndex--;
                siteNum--;
              }
              else
              {
                replaced = true;
                m_SaddlePoints[siteNum] = coords;
                barrierGradMags[siteNum] = mag;
                Status.detail("  Replacing old saddle point.");
              }
            }
          }
        }

        if (seenBefore == false)
        {
          m_SaddlePoints[keeperIndex] = coords;
          barrierGradMags[keeperIndex] = mag;
          keeperIndex++;
        }
      }
    }
    // Saddle points stay in the order they were found; unlike the minima, they are not sorted.
    m_SaddlePoints = (Coordinates[]) ArrayUtils.truncateArray(m_SaddlePoints, keeperIndex);
    Status.detail("Found " + m_SaddlePoints.length + " saddle points.");
    Status.detail("Considered all points.");
  }
  
  /**
   * Returns grid points and cube-centre points that are local minima of the squared gradient
   * magnitude within the cutoff and whose Hessian positive-eigenvalue count appears in
   * numPositiveEigenvalues, plus grid minima that lie above the cutoff.
   */
  protected Coordinates[] findGradMagMinima(double firstPassGradMagCutoff,
                                            int[] numPositiveEigenvalues)
  {
    Status.detail("Finding grad mag minima on grid...");

    // The squared grid is compared against the squared cutoff; with the default cutoff of 1,
    // cutoffSq is also 1.
    double cutoffSq = firstPassGradMagCutoff * firstPassGradMagCutoff;

    // Candidate coordinates for saddle points
    Coordinates[] minCoords = new Coordinates[0];

    // Look for any points that are lower than immediate neighbors.
    // They'll be candidates for calculation and consideration.

    int[] minima = m_GradMagSq.getLocalMinimaIndices();
    // These "steep-gradient" grid minima are added without a Hessian test; because the comparison
    // is negated, a NaN grid value is also added.
    for(int minNum=0; minNum<minima.length; minNum++)
    {
      int minIndex = minima[minNum];
      double gridValue = m_GradMagSq.getValue(minIndex);
      
      if (!(gridValue < cutoffSq))
      {
        Coordinates coords = m_Template.getCoordinates(minIndex);
        minCoords = (Coordinates[]) ArrayUtils.appendElement(minCoords, coords);
      }
    }
    Status.detail("Found " + minCoords.length + " steep-gradient minima.");

    // Caches squared gradient magnitudes at cube centres: slot j holds the centre half a grid step
    // below j on each axis, shared by the 8 grid points around it, and 0 marks a slot not yet
    // computed.
    ScalarGrid bccGrid = new ScalarGrid(m_Template);
    
    double numLowMag = 0;
    double numPossibleSaddle = 0;
    
    int[] intOffset;
    // A 2x2x2 indexer enumerates the 8 offsets {0,1} per axis; offsetVectors stores (offset - 0.5)
    // in the grid basis, reaching the 8 surrounding cube centres.
    ArrayIndexer offsetIndexer = new ArrayIndexer(new int[]{2, 2, 2});
    intOffset = offsetIndexer.getInitialState();
    int offsetNum = 0;
    Vector[] offsetVectors = new Vector[8];
    do
    {
      double[] offset = new double[]{intOffset[0] - 0.5, intOffset[1] - 0.5,
                                     intOffset[2] - 0.5};
      offsetVectors[offsetNum++] = new Vector(offset, m_Template.getGridBasis());

    } while(offsetIndexer.increment(intOffset));
    
    // Scratch index arrays reused on every iteration to avoid allocating inside the loop.
    int[] offsetGridPoint = new int[3];
    int[] ooGridPoint = new int[3];

    // Now, we look for places with sufficiently small gradient magnitude.
    // Those points might be saddle points.
    for(int gridIndex=0; gridIndex<m_GradMagSq.numGridPoints(); gridIndex++)
    {
      // Only grid points at or below the squared cutoff are examined further.
      double gridValue = m_GradMagSq.getValue(gridIndex);

      if (gridValue > cutoffSq)
        continue;
      
      numLowMag++;
      
      Coordinates coords = m_Template.getCoordinates(gridIndex);
      
      // The Hessian test runs before any cube-centre work, so points with the wrong curvature cost
      // one Hessian call each.
      double[][] hessian = m_Function.getHessian(coords);
      int numPos = MSMath.numPosEigenvalues(hessian);
      
      if (ArrayUtils.arrayContains(numPositiveEigenvalues, numPos))
      {
        numPossibleSaddle++;
      }
      else
        continue;

      int[] currGridPoint = m_Template.getPrimGridPoint(gridIndex);

      // Now, get neighbors: the BCC neighbors, offset by half a grid step
      // along each axis.
      boolean min = true;
      intOffset = offsetIndexer.getInitialState();
      do
      {
        for(int dimNum=0; dimNum<currGridPoint.length; dimNum++)
          offsetGridPoint[dimNum] = currGridPoint[dimNum] + intOffset[dimNum];

        // Offset 0 maps to slot i, the centre at i-0.5, and offset 1 maps to slot i+1, the centre
        // at i+0.5, matching the convention of bccGrid.
        int offsetIndex = m_Template.getPrimGridIndex(offsetGridPoint);
        
        double value = bccGrid.getValue(offsetIndex);
        
        // The value at this offset point has not been computed yet
        if (value == 0)
        {
          // joinValues turns the offset back into the position used when offsetVectors was filled.
          offsetNum = offsetIndexer.joinValues(intOffset);
          Coordinates offsetCoords = coords.translateBy(offsetVectors[offsetNum]);
          
          double[] gradient = m_Function.getGradient(offsetCoords);
          value = MSMath.dotProduct(gradient, gradient);
          bccGrid.setValue(offsetIndex, value);
          
          boolean ooMin = true;
          int[] intOO = offsetIndexer.getInitialState();
          do
          {
            // Subtracting {0,1} per axis from the slot gives the 8 grid corners of the cube around
            // this centre.
            for(int dimNum=0; dimNum<currGridPoint.length; dimNum++)
              ooGridPoint[dimNum] = offsetGridPoint[dimNum] - intOO[dimNum];
            
            int ooIndex = m_Template.getPrimGridIndex(ooGridPoint);

            double ooValue = m_GradMagSq.getValue(ooIndex);
            
            // The centre counts as a minimum only if it is no larger than every corner; ties keep
            // it.
            if (value > ooValue)
            {
              ooMin = false;
              break;
            }
          } while(offsetIndexer.increment(intOO));
          
          // This test runs only when a centre is first computed, so each centre is considered as a
          // candidate at most once.
          if (ooMin == true)
          {
            hessian = m_Function.getHessian(offsetCoords);
            numPos = MSMath.numPosEigenvalues(hessian);

            if (ArrayUtils.arrayContains(numPositiveEigenvalues, numPos))
              minCoords = (Coordinates[]) ArrayUtils.appendElement(minCoords, offsetCoords);
          }
        }
        
        // The grid point is a minimum only if it is no larger than all 8 neighbouring centres; an
        // early break leaves the remaining centres uncomputed until another grid point reaches
        // them.
        if (gridValue > value)
        {
          min = false;
          break;
        }
      } while(offsetIndexer.increment(intOffset));
      
      if (min == true)
        minCoords = (Coordinates[]) ArrayUtils.appendElement(minCoords, coords);
    }
    // Both logged ratios are fractions of all grid points, from 0 to 1.
    Status.detail("Percent low grad mag: " + (numLowMag / m_Template.numGridPoints()));
    Status.detail("Percent possible saddle: " + (numPossibleSaddle / m_Template.numGridPoints()));
    
    Status.detail("Done finding grad mag minima on grid.");
    return minCoords;
  }

  public IGridableScalarField getFunction()
  {
    return m_Function;
  }

  public Params getParams()
  {
    // Returns a copy, so changes made by a caller do not alter the parameters used by the
    // searches.
    return m_Params.copy();
  }
  
  public GridTemplate getTemplate()
  {
    return m_Template;
  }

  /**
   * Returns the grid held by this object, not a copy.
   */
  public ScalarGrid getFunctionGrid()
  {
    return m_PotentialGrid;
  }
  
  public ScalarGrid getGradMagSqGrid()
  {
    return m_GradMagSq;
  }
  
  public ScalarGrid getGradMagGrid()
  {
    // Builds a new magnitude grid from a copy on every call.
    return m_GradMagSq.copy().squareRoot();
  }
  
  /**
   * Runs the minima search first if it has not run yet.
   */
  public IScalarField.Point[] getAllPotentialSites()
  {
    findLocalMinima();
    return (IScalarField.Point[]) ArrayUtils.copyArray(m_LocalMinima);
  }

  /**
   * Returns the longest prefix of the sorted minima in which every value is within valueCutoff and
   * no site lies closer than minInteractionDistance to an earlier one. If the third site is too
   * close to the first, only the first two are returned.
   */
  public IScalarField.Point[] getMinimaUntilNeighbors(double minInteractionDistance,
                                                      double valueCutoff)
  {
    BravaisLattice lattice = m_Function.getSpaceGroup().getLattice();

    IScalarField.Point[] potentialSites = getAllPotentialSites();
    int siteNum = 0;
    for(siteNum=0; siteNum<potentialSites.length; siteNum++)
    {
      if (potentialSites[siteNum].getValue() > valueCutoff)
        return (IScalarField.Point[]) ArrayUtils.truncateArray(potentialSites, siteNum);
      
      Coordinates siteCoords = potentialSites[siteNum].getCoordinates();

      for(int prevCoordNum=0; prevCoordNum<siteNum; prevCoordNum++)
      {
        Coordinates prevCoords = potentialSites[prevCoordNum].getCoordinates();

        double distance = lattice.getNearestImageDistance(siteCoords, prevCoords);

        if (distance < minInteractionDistance)
        {
          return (IScalarField.Point[]) ArrayUtils.truncateArray(potentialSites, siteNum);
        }
      }
    }
    return potentialSites;
  }

  public IScalarField.Point[] getMinimaNoNeighbors(double minInteractionDistance,
                                                   double valueCutoff)
  {
    // Unlike getMinimaUntilNeighbors, distances here are measured only against the sites already
    // accepted, not against every earlier site.
    BravaisLattice lattice = m_Function.getSpaceGroup().getLattice();

    IScalarField.Point[] returnArray = new IScalarField.Point[0];
    
    findLocalMinima();
    int siteNum = 0;
    // Reads the cached minima directly once findLocalMinima has run. A site too close
    // to an accepted one is skipped and the scan continues; it stops only at the first value above
    // valueCutoff.
    for(siteNum=0; siteNum<m_LocalMinima.length; siteNum++)
    {
      Coordinates siteCoords = m_LocalMinima[siteNum].getCoordinates();
      double value = m_LocalMinima[siteNum].getValue();
      
      if (value > valueCutoff)
        return returnArray;
      
      boolean tooClose = false;
      
      for(int prevCoordNum=0; prevCoordNum<returnArray.length; prevCoordNum++)
      {
        Coordinates prevCoords = returnArray[prevCoordNum].getCoordinates();

        double distance = lattice.getNearestImageDistance(siteCoords, prevCoords);

        if (distance < minInteractionDistance)
        {
          tooClose = true;
          break;
        }
      }
      
      if (tooClose == false)
        returnArray = (IScalarField.Point[]) ArrayUtils.appendElement(returnArray,
                                               new IScalarField.Point(siteCoords, value));
    }
    return returnArray;
  }
  
  /**
   * Like getMinimaUntilNeighbors, but the prefix also ends at a site that is too close to any site
   * of the analyzer's structure whose oxidation state has changed after the earlier sites were
   * added with the given species.
   */
  public IScalarField.Point[] getMinimaUntilChangedOxidation(double minInteractionDistance,
                                                             double valueCutoff,
                                                             OxidationAnalyzer analyzer,
                                                             Species specie)
  {
    // The builder starts from the analyzer's structure and gains one site of the given species per
    // accepted minimum.
    StructureBuilder incrementBuilder = new StructureBuilder(analyzer.getStructure());

    // Flags for defining sites of the original structure whose oxidation state differs from the
    // original analysis.
    boolean[] changedOxidationStates = new boolean[analyzer.getStructure().numDefiningSites()];
    double[] oxidationStates = analyzer.getOxidationStates();
    
    BravaisLattice lattice = m_Function.getSpaceGroup().getLattice();

    IScalarField.Point[] potentialSites = getAllPotentialSites();
    int siteNum = 0;
    for(siteNum=0; siteNum<potentialSites.length; siteNum++)
    {
      if (potentialSites[siteNum].getValue() > valueCutoff)
        return (IScalarField.Point[]) ArrayUtils.truncateArray(potentialSites, siteNum);
      
      Coordinates siteCoords = m_LocalMinima[siteNum].getCoordinates();

      for(int prevCoordNum=0; prevCoordNum<siteNum; prevCoordNum++)
      {
        Coordinates prevCoords = potentialSites[prevCoordNum].getCoordinates();

        double distance = lattice.getNearestImageDistance(siteCoords, prevCoords);

        if (distance < minInteractionDistance)
        {
          return (IScalarField.Point[]) ArrayUtils.truncateArray(potentialSites, siteNum);
        }
      }
      
      for(int knownSiteNum=0; knownSiteNum<changedOxidationStates.length; knownSiteNum++)
      {
        if (changedOxidationStates[knownSiteNum] == false)
          continue;
        
        // The flag indices refer to the original defining sites, so those sites' coordinates are
        // read back from the builder.
        Coordinates prevCoords = incrementBuilder.getSiteCoords(knownSiteNum);
        
        double distance = lattice.getNearestImageDistance(siteCoords, prevCoords);

        if (distance < minInteractionDistance)
        {
          return (IScalarField.Point[]) ArrayUtils.truncateArray(potentialSites, siteNum);
        }
      }

      
      // Each accepted site is added, and the oxidation states are recomputed for the whole growing
      // structure.
      incrementBuilder.addSite(siteCoords, specie);
      Structure incrementStructure = new Structure(incrementBuilder);
      OxidationAnalyzer incrementAnalyzer = new OxidationAnalyzer(incrementStructure, analyzer);
      
      double[] incrementStates = incrementAnalyzer.getOxidationStates();
      
      // Each new state is compared with the original states, so a flag reflects the combined
      // effect of every site added so far, not just the latest one.
      for(int stateNum=0; stateNum<oxidationStates.length; stateNum++)
        changedOxidationStates[stateNum] = oxidationStates[stateNum] != incrementStates[stateNum];
    }
    return potentialSites;
  }

  /**
   * Parameter set for the searches; each getter parses its key with doubleValue, falling back to
   * DEFAULT_PARAMS.
   */
  public static class Params extends ParameterParser
  {
    /**
     * Shared by every Params instance; each key maps to a one-element string array that holds the
     * default.
     */
    protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

    // Initial step size in the final minimization of stationary points
    static
    {
      DEFAULT_PARAMS.put("STATIONARY_INIT_STEP", new String[]{"1E-3"});
    }
    
    // Minimum allowed step size in the final minimization of stationary points
    static
    {
      DEFAULT_PARAMS.put("STATIONARY_MIN_STEP", new String[]{"1E-5"});
    }
    
    // Distance tolerance for two stationary points to be considered equivalent.
    static
    {
      DEFAULT_PARAMS.put("STATIONARY_POINT_TOLERANCE", new String[]{"0.02"});
    }
    
    // Gradient magnitude convergence in the minimization of the gradient
    // magnitude when locating saddle points.
    static
    {
      DEFAULT_PARAMS.put("SADDLE_GRAD_GRAD_MAG_CUTOFF", new String[]{"1E-7"});
    }
    
    // The maximum gradient magnitude for a point to be considered a saddle point.
    static
    {
      DEFAULT_PARAMS.put("SADDLE_GRAD_MAG_CUTOFF", new String[]{"0.01"});
    }
    
    // Grid points with a gradient magnitude up to this value are examined as
    // saddle point candidates.
    static
    {
      DEFAULT_PARAMS.put("SADDLE_ENHANCED_REGION_GRAD_MAG", new String[]{"1"});
    }
    
    // Gradient magnitude convergence in the minimization of local minima.
    static
    {
      DEFAULT_PARAMS.put("SITE_GRAD_MAG_CUTOFF", new String[]{"1E-4"});
    }

    public Params(Parameters file)
    {
      // The name passed to ParameterParser identifies this parameter section.
      super(file, "populated grid");
    }

    @Override
    protected HashMap<String, String[]> getDefaultValues()
    {
      return DEFAULT_PARAMS;
    }
    
    public Params copy()
    {
      // Builds a new Params from the same Parameters source.
      return new Params(getParameters());
    }
    
    public double getInitStationaryStep()
    {
      return doubleValue("STATIONARY_INIT_STEP");
    }
    
    public double getMinStationaryStep()
    {
      return doubleValue("STATIONARY_MIN_STEP");
    }
    
    public double getSaddleGradGradMagCutoff()
    {
      return doubleValue("SADDLE_GRAD_GRAD_MAG_CUTOFF");
    }
    
    public double getSaddleGradMagCutoff()
    {
      return doubleValue("SADDLE_GRAD_MAG_CUTOFF");
    }
    
    public double getEnhancedRegionGradMag()
    {
      return doubleValue("SADDLE_ENHANCED_REGION_GRAD_MAG");
    }
    
    public double getStationaryPointTolerance()
    {
      return doubleValue("STATIONARY_POINT_TOLERANCE");
    }
    
    public double getSiteGradMagCutoff()
    {
      return doubleValue("SITE_GRAD_MAG_CUTOFF");
    }
  }
}
