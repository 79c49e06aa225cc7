/*
 * Builds a three-axis coordinate basis group from one wrapped basis, giving each Cartesian axis
 * its own inner Basis, whose functions wrap the wrapped basis's functions. The constructor records
 * unit points along each positive and negative axis, and a maximum distance taken from the domain
 * bounds. Under a symmetry operation, a function is mapped by sending its axis's unit vector
 * through the operation and matching the image to one of those points. The result is the
 * same-numbered function on the matched axis, with a sign flip for odd degrees on a negative
 * match.
 */
package old.quadenor.structure.function.ce.functions.basis;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractLinearBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SymmetryOperation;

import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;
import old.quadenor.structure.function.ce.functions.domain.SingleContinuousDomain;

/**
 * <p>A coordinate basis group made of three copies of a wrapped basis, one for
 * each Cartesian axis.</p>
 */
public class CubicBasisGroup
    implements ICoordinateBasisGroup
{
// Class Variables:

// Class Methods:

// Instance Variables:

    private Basis[] m_Bases;
    /**
     * The coordinate basis is Cartesian, so the stored points and transformed vectors are compared
     * in Cartesian components.
     */
    private AbstractLinearBasis m_CoordBasis = CartesianBasis.getInstance();
// Storing the Coordinates makes it much easier to figure out which function you're at
//   when transforming to a new site
    private Coordinates[] m_PositivePoints;
    private Coordinates[] m_NegativePoints;
    private double m_MaximumDistance;

// Constructors:

    public CubicBasisGroup (
        double max,
        int maxDegree
    )
    {
        // Wraps a LegendreBasis spanning [-max, max] with functions up to maxDegree.
        this(new LegendreBasis(-max, max, maxDegree));
    }

    public CubicBasisGroup (
        IBasis wrappedBasis
    )
    {
        // Each axis gets its own Basis, which takes its domain from the wrapped basis through
        // getDomain().copy(). The loop below then reads the bounds of each axis domain.
        m_Bases = new Basis[3];

        m_Bases[0] = new Basis(0, wrappedBasis, this);
        m_Bases[1] = new Basis(1, wrappedBasis, this);
        m_Bases[2] = new Basis(2, wrappedBasis, this);

        m_PositivePoints = new Coordinates[m_Bases.length];
        m_NegativePoints = new Coordinates[m_Bases.length];

        double[] minArray = new double[m_Bases.length];
        double[] maxArray = new double[m_Bases.length];

        // For axis 1, for example, the positive point is (0, 1, 0) and the negative point is (0,
        // -1, 0).
        for (int varNum = 0; varNum < m_PositivePoints.length; varNum++) {
            double[] positiveArray = new double[m_PositivePoints.length];
            double[] negativeArray = new double[m_NegativePoints.length];

            positiveArray[varNum] = 1.0;
            negativeArray[varNum] = -1.0;

            m_PositivePoints[varNum] = new Coordinates(positiveArray, m_CoordBasis);
            m_NegativePoints[varNum] = new Coordinates(negativeArray, m_CoordBasis);

            IFunctionDomain domain = getDomain(varNum);

            minArray[varNum] = domain.getMinimum(0);
            maxArray[varNum] = domain.getMaximum(0);
        }

        Coordinates minCoords = new Coordinates(minArray, m_CoordBasis);
        Coordinates maxCoords = new Coordinates(maxArray, m_CoordBasis);

        // The distance is half the span between the corner of all minimums and the corner of all
        // maximums. With three [-2, 2] domains these corners are (-2, -2, -2) and (2, 2, 2).
        m_MaximumDistance = minCoords.distanceFrom(maxCoords) / 2.0;
    }

// Finalizer:

// Accessors:

    public IFunctionDomain getDomain (
        int domainNum
    )
    {
        return m_Bases[domainNum].getDomain();
    }

// Mutators:

// Methods:

    public int numDomains ()
    {
        return m_Bases.length;
    }

    public AbstractLinearBasis getCoordinateBasis ()
    {
        return m_CoordBasis;
    }

    /**
     * Finds the function that a symmetry operation maps this function to. The axis is found from
     * the operated unit vector, the function number is kept, and coefficient[0] is negated when
     * needed.
     */
    protected ISiteBasisFunction transformFunction (
        BasisFunction function,
        SymmetryOperation transformation,
        double[] coefficient
    )
    {
        // The cast works because every BasisFunction built by this group is created with one of
        // its inner Basis objects.
        Basis subBasis = (Basis) function.getBasis();
        int domainIndex = subBasis.getBasisNum();
        int functionIndex = function.getFunctionNumber();

        double[] initCoordArray = new double[m_Bases.length];
        // The origin is operated on while initCoordArray is still all zeros. It must come before
        // the 1.0 is set below.
        double[] cartOppedOrigin =
            transformation.operateGetCartesian(initCoordArray, m_CoordBasis);

        initCoordArray[domainIndex] = 1.0;

        double[] cartOppedPoint =
            transformation.operateGetCartesian(initCoordArray, m_CoordBasis);

        // Subtracting the operated origin cancels any translation in the operation, leaving only
        // where the axis direction is sent.
        for(int dimNum = 0; dimNum< cartOppedPoint.length; dimNum++) {
            cartOppedPoint[dimNum] -= cartOppedOrigin[dimNum];
        }

        Coordinates transformedCoords =
            new Coordinates(cartOppedPoint, CartesianBasis.getInstance());

        for (int varNum = 0; varNum < m_PositivePoints.length; varNum++) {
            Coordinates positiveCoords = m_PositivePoints[varNum];
            Coordinates negativeCoords = m_NegativePoints[varNum];

            // A match against a positive point keeps the coefficient. For example, a rotation
            // taking x to y maps the x function to the same-numbered y function.
            if (transformedCoords.isCloseEnoughTo(positiveCoords)) {
                IBasis basis = getFunctionBasis(varNum);

                return (ISiteBasisFunction) basis.getBasisFunction(functionIndex);
            }
            else if (transformedCoords.isCloseEnoughTo(negativeCoords)) {
                IBasis basis = getFunctionBasis(varNum);

                // When the axis is reversed, only odd-degree functions flip sign. For instance, a
                // degree-3 function under x to -x multiplies coefficient[0] by -1, while a
                // degree-2 one leaves it alone.
                if (!function.isEven())
                    coefficient[0] *= -1;

                return (ISiteBasisFunction) basis.getBasisFunction(functionIndex);
            }
        }

        // This is reached when the image is not close to any ±axis unit point, for example a
        // diagonal direction.
        return null;
    }

    public int numFunctionBases ()
    {
        return 3;
    }

    public IBasis getFunctionBasis (
        int basisNum
    )
    {
        return m_Bases[basisNum];
    }

    /**
     * Applies the same increment to all three axis domains. Each domain must be a
     * SingleContinuousDomain, or the cast throws ClassCastException.
     */
    public void setAllowedIncrement (
        double increment
    )
    {
        for(int domainNum = 0; domainNum< m_Bases.length; domainNum++) {
            SingleContinuousDomain domain =
                (SingleContinuousDomain) m_Bases[domainNum].getDomain();

            domain.setAllowedIncrement(increment);
        }
    }

    public double getMaxDistance ()
    {
        return m_MaximumDistance;
    }

    /**
     * The offset argument is not used; the result is the gradient's direction components in the
     * Cartesian coordinate basis.
     */
    public double[] getGradient (
        double[] ceCartOffset,
        Vector gradient
    )
    {
        return gradient.getDirectionArray(getCoordinateBasis());
    }

    /**
     * Exposes the wrapped basis for a single axis. Overlaps and integrals are delegated, while the
     * domain and the function objects belong to this axis.
     */
    protected class Basis
        implements IBasis
    {
        private IBasis m_WrappedBasis;
        private IFunctionDomain m_Domain;
        private int m_BasisNum;
        private CubicBasisGroup m_ParentGroup;
        private BasisFunction[] m_BasisFunctions;

        public Basis (
            int basisNum,
            IBasis wrappedBasis,
            CubicBasisGroup parent
        )
        {
            m_BasisNum = basisNum;
            m_WrappedBasis = wrappedBasis;
            m_ParentGroup = parent;

            m_BasisFunctions = new BasisFunction[wrappedBasis.numBasisFunctions()];

            for (int functNum = 0; functNum < m_BasisFunctions.length; functNum++) {
                // The wrappers point back at this Basis, so getBasis on a function identifies its
                // axis and the parent group used by transformFunction.
                m_BasisFunctions[functNum] =
                    new BasisFunction(wrappedBasis.getBasisFunction(functNum), this);
            }

            m_Domain = wrappedBasis.getDomain().copy();
        }

        public IFunctionDomain getDomain ()
        {
            return m_Domain;
        }

        public int getBasisNum ()
        {
            return m_BasisNum;
        }

        public CubicBasisGroup getParentGroup ()
        {
            return m_ParentGroup;
        }

        public int numBasisFunctions ()
        {
            return m_WrappedBasis.numBasisFunctions();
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
            return m_WrappedBasis.getFunctionOverlap(function1, function2);
        }

        public double getFunctionIntegral (
            int function
        )
        {
            return m_WrappedBasis.getFunctionIntegral(function);
        }

        public boolean isOrthogonal ()
        {
            return m_WrappedBasis.isOrthogonal();
        }

        public double getConstantOverlap ()
        {
            return m_WrappedBasis.getConstantOverlap();
        }
    }

    protected class BasisFunction
        implements ISiteBasisFunction
    {
        private IBasisFunction m_WrappedFunction;
        private Basis m_Basis;

        public BasisFunction (
            IBasisFunction wrappedFunction,
            Basis basis
        )
        {
            m_WrappedFunction = wrappedFunction;
            m_Basis = basis;
        }

        public IFunctionDomain getFunctionDomain ()
        {
            return m_Basis.getDomain();
        }

        public int getFunctionNumber ()
        {
            return m_WrappedFunction.getFunctionNumber();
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
            return m_Basis.getParentGroup().transformFunction(this, op, coefficient);
        }

        public double getDegree ()
        {
            return m_WrappedFunction.getDegree();
        }

        public double getValue (
            double[] variables
        )
        {
            return m_WrappedFunction.getValue(variables);
        }

        public boolean isEven()
        {
            // Evenness is judged from the degree: 2.0 % 2.0 is 0 and counts as even, while 3.0 %
            // 2.0 is 1 and counts as odd.
            return m_WrappedFunction.getDegree() % 2.0 == 0.0 ? true : false;
        }

        public double getDerivative (
            double[] inputValues,
            int varNum
        )
        {
            return m_WrappedFunction.getDerivative(inputValues, varNum);
        }
    }
}
