/*
 * Divides a Bravais lattice cell into a regular grid by cutting each cell vector into a chosen
 * number of steps. This gives a per-axis spacing, an ArrayIndexer that maps between flat indices
 * and integer grid points, and a LinearBasis whose vectors are the cell vectors divided by those
 * counts. The point counts come either straight from parameters or from a spacing ceiling. The
 * basis origin is moved off the lattice origin by a fraction of one grid step along every axis.
 * Accessors then convert between flat indices, integer points and real-space coordinates, or find
 * the grid points around an arbitrary position.
 */
package quadenor.potential.grid;

import java.util.Arrays;
import java.util.HashMap;

import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.BravaisLattice;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

public
class GridTemplate
{

private final
	BravaisLattice			m_Lattice;

private final
	int[]					m_GridDimensions;
	
private final
	double[]				m_GridSpacing;
	
private final
	ArrayIndexer			m_GridIndexer;
	
private final
	LinearBasis				m_GridBasis;
	
/**
 * Kept for the origin offset factor; the shortcut constructors pass a Params built from a null
 * Parameters.
 */
private
	Params					m_Params;

public
	GridTemplate(
		BravaisLattice	lattice,
		Params			params
		)
	{
		// Resolves the point counts from params, either from the spacing ceiling or from the
		// explicit dimensions list, and then delegates to the main constructor.
		this( lattice, getGridDimensions( lattice, params ), params );
		
	}

	/**
	 * shortcut for user to directly input grid spacing ceiling instead of using file values
	 * @param lattice
	 * @param gridSpacingCeiling
	 * @param minIncrement
	 */
public
	GridTemplate(
		BravaisLattice	lattice,
		double			gridSpacingCeiling,
		int				minIncrement
		)
	{
		this( lattice, getGridDimensions( lattice, gridSpacingCeiling, minIncrement ), new Params( null ) );
		
	}
	
	public
	GridTemplate(
		BravaisLattice	lattice,
		double			gridSpacingCeiling
		)
	{
		this( lattice, getGridDimensions( lattice, gridSpacingCeiling ), new Params( null ) );
		
	}
	
	public
	GridTemplate(
			BravaisLattice	lattice,
			double[]		gridSpacingCeiling
			)
		{
		this( lattice, getGridDimensions( lattice, gridSpacingCeiling ), new Params( null ) );
			
		}
/**
 * Every other constructor funnels into this one once the per-axis point counts are known.
 */
public
	GridTemplate(
		BravaisLattice	lattice,
		int[]			gridDimensions,
		Params			params
		)
	{
		m_Lattice	= lattice;
		m_Params	= params;
		
	
		//  construct grid
	
		Vector[]	cellVectors	= lattice.getCellVectors();
		
		
		// check size
		
		int numStructureDimensions
					= cellVectors.length;
		
		// Each cell vector needs exactly one point count, so a 2D lattice given the default
		// three-entry GRID_TEMPLATE_GRID_DIMENSIONS is rejected before anything is built.
		if ( gridDimensions.length != numStructureDimensions )
			{
				throw	new RuntimeException( 
					  "Structure defined in " + numStructureDimensions + " dimensions but grid "
					+ "defined in " + gridDimensions.length + " dimensions."
					);
			}
		
		
		// save dimensions
		
		m_GridDimensions = ArrayUtils.copyArray( gridDimensions );
		
		
		// calculate real space grid spacing s for each dimension
		
		m_GridSpacing = new double[ m_GridDimensions.length ];
		
		for ( int dimNum = 0; dimNum < m_GridSpacing.length; dimNum++ )
			{
				// Spacing is the cell-vector length divided by the point count; for example,
				// length 10 with 108 points gives about 0.0926.
				m_GridSpacing[ dimNum ]
					= cellVectors[ dimNum ].length() / gridDimensions[ dimNum ];
			}
		
		
		// create the grid indexer
		
		m_GridIndexer	= new ArrayIndexer( gridDimensions );

		
		//  construct grid basis
	
		
		// determine grid cell vectors
		
		Vector[]	gridVectors	= new Vector[ cellVectors.length ];
		
		for ( int vecNum = 0; vecNum < gridVectors.length; vecNum++ )
			{
				// Grid vectors are the cell vectors shortened by the point count, so integer grid
				// coordinate n lies n steps from the grid origin and N steps span the whole cell
				// vector.
				gridVectors[ vecNum ] = cellVectors[ vecNum ].multiply( 1.0 / gridDimensions[ vecNum ] );
			}
		
		
		// offset origin
		
		Coordinates	newOrigin = lattice.getOrigin();
		
		double		originOffsetFactor = params.getOriginOffsetFactor();
		
		// Each grid vector times the factor is added to the origin; with the default 0.25, points
		// sit a quarter step in from the lattice origin along every axis.
		for ( int vecNum = 0; vecNum < gridVectors.length; vecNum++ )
			{
				newOrigin = newOrigin.translateBy( gridVectors[ vecNum ].multiply( originOffsetFactor ) );
			}
		
		
		// create grid basis

		
		m_GridBasis		= new LinearBasis( newOrigin, gridVectors );		
	}


	/**
	 *  >>>  static helper functions  <<<
	 */

private static
	int[]
	getGridDimensions(
		BravaisLattice	lattice,		
		double			gridSpacingCeiling,
		int				minIncrement
		)
	{
		Vector[]	cellVectors
							= lattice.getCellVectors();
		int[]		numGridPoints
							= new int[ cellVectors.length ];
		
		for ( int dimNum = 0; dimNum < numGridPoints.length; dimNum++ )
			{
				// Picks the fewest points whose spacing does not exceed the ceiling, rounded up to
				// a multiple of minIncrement; length 10, ceiling 0.1 and minIncrement 12 give
				// ceil(10/1.2)=9, which is 108 points.
				numGridPoints[ dimNum ]
					= (int) Math.ceil(
						  cellVectors[ dimNum ].length()
						/ ( minIncrement * gridSpacingCeiling )			// round up to a multiple of minIncrement
						) * minIncrement;
			}
		
		return numGridPoints;
	}
	
private static
	int[]
	getGridDimensions(
		BravaisLattice	lattice,
		Params			params
		)
	{
		// Ceiling mode ignores GRID_TEMPLATE_GRID_DIMENSIONS; otherwise the explicit counts are
		// used, and the ceiling and minimum increment are ignored.
		if ( params.useGridSpacingCeiling() )
			{
				return	getGridDimensions(
					lattice
					, params.getGridSpacingCeiling()
					, params.getMinIncrement()
					);
			}
		else
			{
				return	params.getGridDimensions();
			}
	}

private static
	int[]
	getGridDimensions(
			BravaisLattice	lattice,
			double			gridSpacingCeiling
			)
		{
		Vector[]	cellVectors
							= lattice.getCellVectors();
		int[]		numGridPoints
							= new int[ cellVectors.length ];
		
		for ( int dimNum = 0; dimNum < numGridPoints.length; dimNum++ )
			{
				// No rounding to a multiple happens here: length 7.3 with ceiling 0.5 gives
				// ceil(14.6) = 15 points.
				numGridPoints[ dimNum ]
					= (int) Math.ceil(
						  cellVectors[ dimNum ].length()
						/ gridSpacingCeiling			
						);
			}
		
		return numGridPoints;
		}
	private static
	int[]
	getGridDimensions(
		BravaisLattice	lattice,
		double[]		gridSpacingCeiling
		)
	{
		Vector[]	cellVectors
							= lattice.getCellVectors();
		// One ceiling is required per axis, and this is checked before any division.
		if (gridSpacingCeiling.length != cellVectors.length)
		{
			throw	new RuntimeException( 
					  "Structure defined in " + cellVectors.length + " dimensions but grid "
					+ "defined in " + gridSpacingCeiling.length + " dimensions."
					);
		}

		int[]		numGridPoints
							= new int[ gridSpacingCeiling.length ];
		
		for ( int dimNum = 0; dimNum < numGridPoints.length; dimNum++ )
			{
				numGridPoints[ dimNum ]
					= (int) Math.ceil(
						  cellVectors[ dimNum ].length()
						/ gridSpacingCeiling[dimNum]			
						);
			}
		
		return numGridPoints;
	
	}
	/**
	 *  >>>  accessors  <<<
	 */
	
public
	BravaisLattice
	getLattice()
	{
		return m_Lattice;
	}
	
public
	double
	getGridSpacing(
		int		dimNum
		)
	{
		return m_GridSpacing[ dimNum ];
	}
	
public
	double[]
	getGridSpacing()
	{
		return ArrayUtils.copyArray( m_GridSpacing );
	}

public 
	double
	getMaxGridSpacing()
	{
		int maxIndex = ArrayUtils.maxElementIndex( m_GridSpacing );
		return m_GridSpacing[maxIndex];
	}
public
	int
	getGridDimension(
		int		dimNum
		)
	{
		return m_GridDimensions[ dimNum ];
	}
	
public
	int[]
	getGridDimensions()
	{
		return ArrayUtils.copyArray( m_GridDimensions );
	}
	
public
	ArrayIndexer
	getGridIndexer()
	{
		return m_GridIndexer;
	}
	
public
	LinearBasis
	getGridBasis()
	{
		return m_GridBasis;
	}
	
public
	int
	numGridPoints()
	{
		return m_GridIndexer.numAllowedStates();
	}
	
public
	int
	numGridDimensions()
	{
		return m_GridIndexer.numDimensions();
	}
	
public
	int
	getPrimGridIndex(
		int[] gridPoint
		)
	{
		return m_GridIndexer.joinValuesBounded( gridPoint );
	}
	
public
	int[]
	getPrimGridPoint(
		int gridIndex
		)
	{
		return m_GridIndexer.splitValue( gridIndex );
	}


public
	Coordinates
	getOrigin()
	{
		return m_GridBasis.getOrigin();
	}

public
	Coordinates
	getCoordinates(
		int gridIndex
		)
	{
		int[]		gridPoint	= getPrimGridPoint( gridIndex );
		
		return getCoordinates( gridPoint );
	}

public
	Coordinates
	getCoordinates(
		int[] gridPoint
		)
	{
		return new Coordinates( gridPoint, getGridBasis() );
	}
	
public
	int[] 
	getNearbyGridPoint(
		Coordinates coords
		)
	{
		// The position is expressed in grid-basis coordinates, where integers are grid points, and
		// each coordinate is rounded to the nearest integer; nothing here limits the result to the
		// grid's range.
		double[]	gridCoordArray = coords.getCoordArray( getGridBasis() );
		int[]		returnArray;
		
		returnArray = new int[ gridCoordArray.length ];
		
		for ( int coordNum = 0; coordNum < gridCoordArray.length; coordNum++ )
			{
				returnArray[ coordNum ] = (int) Math.round( gridCoordArray[ coordNum ] );
			}		
		
		return returnArray;
	}
	
public
	int[][] 
	getNearbyGridPoints(
		Coordinates coords
		)
	{
		// Holds one entry per corner of the enclosing grid cell, 2^d in all; in 2D, index 1 takes
		// the ceiling on axis 0 and the floor on axis 1. Where a coordinate is already an integer,
		// floor equals ceiling and corners repeat.
		int[][]		returnArray = new int[ (int) Math.pow(2, numGridDimensions() ) ][];
		
		double[]	gridCoordArray = coords.getCoordArray( getGridBasis() );
		int[]		gridPoint;
		
		gridPoint = new int[ gridCoordArray.length ];
		
		for (
			int returnIndex = 0;
			returnIndex < returnArray.length;
			returnIndex++
			)
			{
				for ( int dimNum = 0; dimNum < gridPoint.length; dimNum++ )
				{
					// bit dimNum of returnIndex selects floor or ceiling in that dimension
					int divisor = (int) Math.pow( 2, dimNum );
					int remainder = ( returnIndex / divisor ) % 2;
					
					gridPoint[ dimNum ]
						= remainder == 0
						? (int) Math.floor( gridCoordArray[ dimNum ] )
						: (int) Math.ceil( gridCoordArray[ dimNum ] )
						;
				}
				// gridPoint is reused on every pass, so each corner has to be stored as a separate
				// copy.
				returnArray[ returnIndex ] = ArrayUtils.copyArray( gridPoint );
			}
		
		return returnArray;
	}

protected
	int[][]
	getNeighborIncrements()
	{
		// Offsets range over a block with three values per axis, and the all-ones offset is its
		// center.
		int[]			offsetDims
							= new int[ numGridDimensions() ];
		Arrays.fill( offsetDims, 3 );
		
		ArrayIndexer	offsetIndexer
							= new ArrayIndexer( offsetDims );
		
		int[]			offset = offsetIndexer.getInitialState();
		Arrays.fill( offset, 1 );
		
		int				midIndex
							= offsetIndexer.joinValuesBounded( offset )
			,			offsetIndex;
		
		int				prevOffsetIndex;
		int[]			prevOffset;
		
		int[][]			increments;
			
		
		increments = new int[ offsetIndexer.numAllowedStates() ][];
		
		for (
			int incrementIndex = 0;
			incrementIndex < increments.length;
			incrementIndex++
			)
			{
				// Each increment is the difference between the offset states at indices midIndex+i
				// and midIndex+i+1, so adding the increments in order steps from one state to the
				// next; indices past the block go through splitValueBounded.
				prevOffsetIndex = incrementIndex + midIndex;
				offsetIndex = prevOffsetIndex + 1;
				
				prevOffset = offsetIndexer.splitValueBounded( prevOffsetIndex );
				increments[ incrementIndex ] = offsetIndexer.splitValueBounded( offsetIndex );
				
				for ( int dimNum = 0; dimNum < prevOffset.length; dimNum++ )
					{
						increments[ incrementIndex ][ dimNum ] -= prevOffset[ dimNum ];
					}
					
			}
			
		return increments;
	}


public static
	class Params
	extends ParameterParser
{

private
	boolean				m_UseGridSpacingCeiling;
	
private
	double				m_GridSpacingCeiling;
	
	
protected static
	HashMap<String, String[]>
						DEFAULT_PARAMS = new HashMap<String, String[]>();
	
static
	{
		DEFAULT_PARAMS.put(	"GRID_TEMPLATE_USE_GRID_SPACING_CEILING", new String[] { "true" } );
		DEFAULT_PARAMS.put(	"GRID_TEMPLATE_GRID_SPACING_CEILING", new String[] { "0.1" } );
		DEFAULT_PARAMS.put(	"GRID_TEMPLATE_MIN_INCREMENT", new String[] { "12" } );

		DEFAULT_PARAMS.put( "GRID_TEMPLATE_GRID_DIMENSIONS", new String[] { "50", "50", "50" } );
		DEFAULT_PARAMS.put( "GRID_TEMPLATE_ORIGIN_OFFSET_FACTOR", new String[] { "0.25" } );
	}
	
/**
 * Sets ceiling mode on and stores the given ceiling directly, without passing a Parameters to the
 * parent.
 */
public
	Params(
		double		maxGridSpacing
		)
	{
		super();
		Status.flow( "grid template");
		
		m_UseGridSpacingCeiling = true;
		Status.basic( "Overriding parameter:  Setting GRID_TEMPLATE_USE_GRID_SPACING_CEILING to " + m_UseGridSpacingCeiling );
		Status.basic( "Overriding parameter:  Setting GRID_TEMPLATE_GRID_SPACING_CEILING to " + maxGridSpacing );
		m_GridSpacingCeiling = maxGridSpacing;
	}
	
public
	Params(
		Parameters file
		)
	{
		super( file, "grid template" );
		
		// Ceiling mode and the ceiling value are read once here, while the minimum increment,
		// dimensions and offset factor are read from the parser on every call.
		m_UseGridSpacingCeiling = isTrue( "GRID_TEMPLATE_USE_GRID_SPACING_CEILING" );
		m_GridSpacingCeiling = doubleValue( "GRID_TEMPLATE_GRID_SPACING_CEILING" );
	}

	@Override
protected
	HashMap<String, String[]>
	getDefaultValues()
	{
		return DEFAULT_PARAMS;
	}
	
public
	boolean
	useGridSpacingCeiling()
	{
		return m_UseGridSpacingCeiling;
	}
	
public
	double
	getGridSpacingCeiling()
	{
		return m_GridSpacingCeiling;
	}
	
public
	int
	getMinIncrement()
	{
		return intValue( "GRID_TEMPLATE_MIN_INCREMENT" );
	}

public
	int[]
	getGridDimensions()
	{
		return intArrayValue( "GRID_TEMPLATE_GRID_DIMENSIONS" );				
	}

public
	double
	getOriginOffsetFactor()
	{
		return doubleValue( "GRID_TEMPLATE_ORIGIN_OFFSET_FACTOR" );				
	}

}

}
