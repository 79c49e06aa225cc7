package old.quadenor.structure.function.ce.functions.basis;

import quadenor.location.symmetry.operations.SymmetryOperation;

/**
 * A basis function for a site that a symmetry operation can map onto another function.
 */
public interface ISiteBasisFunction
    extends IBasisFunction
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

// Returns the new BasisFunction, and sets the given double array to contain the
//   multiplicative coefficient to use
    public ISiteBasisFunction transformFunction (
        SymmetryOperation op,
        double[] coefficient
    );

// Mutators:

// Methods:

}
