/*
 * Defines N - 1 discrete cosine functions on the integer states 0 to N - 1. Each function
 * precomputes its value at every state into a lookup table and evaluates by indexing it with the
 * state. The basis reports fixed overlap and integral values rather than summing the tables. Its
 * functions are left unchanged by symmetry operations.
 */
package old.quadenor.structure.function.ce.functions.basis;

import quadenor.location.symmetry.operations.SymmetryOperation;

import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;
import old.quadenor.structure.function.ce.functions.domain.IntegerDomain;

/*
A basis of discrete cosine functions over an integer domain of N states.
There are N - 1 functions, each one a scaled cosine evaluated at the states.
*/
public class DiscreteCosineBasis
    implements IBasis
{
// Class Variables:

// Class Methods:

// Instance Variables:

    private IntegerDomain m_Domain;
    private IBasisFunction[] m_BasisFunctions;

// Constructors:

    public DiscreteCosineBasis (
        IntegerDomain domain,
        double degree
    )
    {
        // m_BasisFunctions is assigned before any Function is built because each Function reads
        // numBasisFunctions() from this basis in its constructor. m_Domain is only set afterwards.
        m_BasisFunctions = new IBasisFunction[domain.numValues() - 1];

        for (int functNum = 0; functNum < m_BasisFunctions.length; functNum++)
            m_BasisFunctions[functNum] = new Function(this, functNum, degree);

        m_Domain = domain;
    }

    public DiscreteCosineBasis (
        IntegerDomain domain
    )
    {
        m_BasisFunctions = new IBasisFunction[domain.numValues() - 1];

        for (int functNum = 0; functNum < m_BasisFunctions.length; functNum++)
            m_BasisFunctions[functNum] = new Function(this, functNum);

        m_Domain = domain;
    }

    public DiscreteCosineBasis (
        int numStates
    )
    {
        // numStates states become the integer domain 0 to numStates - 1. For example, 3 states
        // give 0..2 and two functions.
        this(new IntegerDomain(0, numStates - 1));
    }

    public DiscreteCosineBasis (
        int numStates,
        double degree
    )
    {
        this(new IntegerDomain(0, numStates - 1), degree);
    }

// Finalizer:

// Accessors:

// Mutators:

// Methods:

    public IFunctionDomain getDomain ()
    {
        return m_Domain;
    }

    public int numBasisFunctions ()
    {
        return m_BasisFunctions.length;
    }

    public IBasisFunction getBasisFunction (
        int functNum
    )
    {
        return m_BasisFunctions[functNum];
    }

    public double getFunctionOverlap (
        int function1,
        int function2
    )
    {
        // These are fixed values. For N = 2, the single function's squared values 1 and 1 sum to
        // 2.
        return function1 == function2 ? 2 : 0;
    }

    public double getFunctionIntegral (
        int function
    )
    {
        // Every function reports an integral of zero. For N = 2, the values -1 and +1 sum to zero.
        return 0.0;
    }

    public boolean isOrthogonal ()
    {
        return true;
    }

    public double getConstantOverlap ()
    {
        return 2.0;
    }

    private class Function
        implements ISiteBasisFunction
    {
        private DiscreteCosineBasis m_Basis;
        private int m_FunctNum;
        private int m_NumAllowedStates;
        private double m_Degree;

        private double[] m_LookupTable;

        public Function (
            DiscreteCosineBasis basis,
            int functNum
        )
        {
            m_Basis = basis;
            m_FunctNum = functNum;

            // The degree defaults to the function number. The three-argument constructor
            // overwrites it with one degree shared by all functions.
            m_Degree = functNum;

            // The state count is recovered as one more than the number of functions.
            m_NumAllowedStates = m_Basis.numBasisFunctions() + 1;

            m_LookupTable = new double[m_NumAllowedStates];

            for (int stateNum = 0; stateNum < m_LookupTable.length; stateNum++) {
                // Computes -√2 cos(π(k+1)(2s+1)/(2N)) for function k and state s. For N = 2 and k
                // = 0, state 0 gives -√2 cos(π/4) = -1 and state 1 gives -√2 cos(3π/4) = +1.
                m_LookupTable[stateNum] =
                    -1 * Math.sqrt(2) *
                    Math.cos(Math.PI * (m_FunctNum + 1) * (2 * stateNum + 1) /
                             (2 * m_NumAllowedStates));
            }
        }

        public Function (
            DiscreteCosineBasis basis,
            int functNum,
            double degree
        )
        {
            this(basis, functNum);
            m_Degree = degree;
        }

        public IBasis getBasis ()
        {
            return m_Basis;
        }

        public ISiteBasisFunction transformFunction (
            SymmetryOperation op,
            double[] coefficient
        )
        {
            // Returns this same function and leaves coefficient untouched, so operations never
            // change a species function.
            return this;
        }

        public double getDegree ()
        {
            return m_Degree;
        }

        public IFunctionDomain getFunctionDomain ()
        {
            return m_Basis.getDomain();
        }

        public double getValue (
            double[] variables
        )
        {
            // The first variable is truncated to an int and used as the state index. A value
            // outside 0 to N - 1 throws ArrayIndexOutOfBoundsException.
            return m_LookupTable[(int) variables[0]];
        }

        public double getDerivative (
            double[] inputValues,
            int varNum
        )
        {
            // The domain is discrete, so the derivative is reported as zero for every input.
            return 0.0;
        }

        public int getFunctionNumber ()
        {
            return m_FunctNum;
        }
    }
}
