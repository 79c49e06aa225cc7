package quadenor.potential.grid;

import quadenor.potential.functions.IScalarField;

/**
 *	Definition:  interface for scalar fields that are able to write to a grid.
 */

public
interface IGridableScalarField
	extends IScalarField
{
	/**
	 *  This method adds the value of the field to each point in the array of grids to be written.
	 */

public
	void
	addToGrids(ScalarGrid[] grids);

}
