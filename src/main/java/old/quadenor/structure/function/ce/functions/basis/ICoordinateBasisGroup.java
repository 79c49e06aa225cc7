package old.quadenor.structure.function.ce.functions.basis;

import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;

/**
 * Represents a group of function bases defined over the coordinates of a
 * coordinate basis
 */
public interface ICoordinateBasisGroup
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

    public int numFunctionBases ();

    public IBasis getFunctionBasis (
        int basisNum
    );

    public AbstractBasis getCoordinateBasis ();

    /**
     * Largest distance the group's domains can span from the site.
     */
    public double getMaxDistance ();

    /**
     * Returns the gradient's components in the group's coordinate basis.
     */
    public double[] getGradient (
        double[] ceCartOffset,
        Vector gradient
    );

// Mutators:

// Methods:

}
