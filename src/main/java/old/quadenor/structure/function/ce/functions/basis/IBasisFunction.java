package old.quadenor.structure.function.ce.functions.basis;

import old.quadenor.structure.function.ce.functions.IFunction;

public interface IBasisFunction
    extends IFunction
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

    public int getFunctionNumber ();

    public IBasis getBasis ();

    /**
     * Degree is a double; CubicBasisGroup treats an even degree as an even function.
     */
    public double getDegree ();

// Mutators:

// Methods:

}
