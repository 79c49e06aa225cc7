package old.quadenor.structure.function.ce.functions;

import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;

/**
 * Interface for functions that map from a vector of arbitrary length to a double
 */
public interface IFunction
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

    public IFunctionDomain getFunctionDomain ();

    public double getValue (
        double[] variables
    );

    /**
     * varNum selects the entry of variables that the derivative is taken with respect to.
     */
    public double getDerivative (
        double[] variables,
        int varNum
    );

// Mutators:

// Methods:

}
