package old.quadenor.structure.function.ce.functions.basis;

import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;

/**
 * Represents a basis, or a set of functions over a common domain
 */
public interface IBasis
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

    public IFunctionDomain getDomain ();

    public int numBasisFunctions ();

    public IBasisFunction getBasisFunction (
        int functNum
    );

    /**
     * Overlap between two functions of this basis, selected by index.
     */
    public double getFunctionOverlap (
        int function1,
        int function2
    );

    public double getFunctionIntegral (
        int function
    );

    /**
     * Overlap of the constant function, which is not among the indexed functions.
     */
    public double getConstantOverlap ();

    public boolean isOrthogonal ();

// Mutators:

// Methods:

}
