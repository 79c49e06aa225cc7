/*
 * Builds up to three one-variable basis functions on an interval. Each is a fixed multiple of a
 * Legendre polynomial P1, P2 or P3 in u = x − origin, where origin is the interval's midpoint. The
 * constructor stores the domain first and then creates the inner function objects. Each of those
 * reads the domain's bounds once, through a back-reference to the basis, to fix its power-series
 * coefficients in x; getValue and getDerivative then evaluate those coefficients directly. Overlap
 * queries are answered from the domain length alone, with no integration, and the basis reports
 * itself orthogonal.
 */
package old.quadenor.structure.function.ce.functions.basis;

import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;
import old.quadenor.structure.function.ce.functions.domain.SingleContinuousDomain;

/******************************************************************************
Concrete implementation of IBasis.

Basis functions drawn from Legendre polynomials, shifted and scaled
to the given domain.
 ******************************************************************************/
public class LegendreBasis implements IBasis {

    /**
     * Index i holds the function of degree i + 1. No constant function is stored here;
     * getConstantOverlap answers for the constant separately.
     */
    private BasisFunction[] m_Functions;
    /**
     * This is the caller's instance, assigned as is. Every function reads its bounds when that
     * function is constructed.
     */
    private SingleContinuousDomain m_Domain;

    public LegendreBasis(double min, double max, int maxDegree) {
        this(new SingleContinuousDomain(min, max), maxDegree);
    }

    public LegendreBasis(SingleContinuousDomain domain, int maxDegree) {

        // This must be set before the functions below are created, since each function constructor
        // reads the domain through getDomain.
        m_Domain = domain;
        // Caps the count at three functions; e.g. a request for 5 gives an array of length 3.
        maxDegree = Math.min(maxDegree, 3);
        m_Functions = new BasisFunction[maxDegree];

        // The cases fall through with no break, so entering at case k fills indices k−1 down to 0.
        // For example, maxDegree 2 builds the quadratic at index 1 and the linear function at
        // index 0.
        switch (maxDegree) {

            default:
                m_Functions[3] = new QuaternaryFunction(3, this);
            case 3:
                m_Functions[2] = new TernaryFunction(2, this);
            case 2:
                m_Functions[1] = new QuadraticFunction(1, this);
            case 1:
                m_Functions[0] = new LinearFunction(0, this);
            case 0:
        }
    }

    public int numBasisFunctions() {
        return m_Functions.length;
    }

    /**
     * Index 0 is the linear function. An index at or past numBasisFunctions throws
     * ArrayIndexOutOfBoundsException.
     */
    public IBasisFunction getBasisFunction(int functNum) {
        return m_Functions[functNum];
    }

    /*
     * Distinct functions do not overlap; the overlap of a function with itself
     * is the length of the domain.
     */
    public double getFunctionOverlap(int function1, int function2) {

        if (function1 != function2) {
            return 0;
        }

        return m_Domain.getMaximum() - m_Domain.getMinimum();
    }

    public double getFunctionIntegral(int function) {
        return 0;
    }

    /*
     * The basis set is orthogonal
     */
    public boolean isOrthogonal() {
        return true;
    }

    public IFunctionDomain getDomain() {
        return m_Domain;
    }

    public double getConstantOverlap() {
        // Gives the same value as a function's overlap with itself, the interval length; e.g. 4
        // for [−1, 3].
        return m_Domain.getMaximum() - m_Domain.getMinimum();
    }

    /**
     * Holds the function's index and a back-reference to the owning basis. The domain is always
     * read through that basis rather than stored.
     */
    private abstract class BasisFunction implements IBasisFunction {

        private LegendreBasis m_Basis;
        private int m_FunctionNumber;

        public BasisFunction(int functNum, LegendreBasis basis) {
            m_Basis = basis;
            m_FunctionNumber = functNum;
        }

        public IFunctionDomain getFunctionDomain() {
            return m_Basis.getDomain();
        }

        public int getFunctionNumber() {
            return m_FunctionNumber;
        }

        public IBasis getBasis() {
            return m_Basis;
        }
    }

    private class LinearFunction extends BasisFunction {

        double m_Coefficient1;
        double m_Coefficient0;

        public LinearFunction(int functionIndex, LegendreBasis basis) {
            super(functionIndex, basis);

            // The cast holds because the basis only ever stores a SingleContinuousDomain.
            SingleContinuousDomain domain = (SingleContinuousDomain) basis.getDomain();

            // translation variable
            double origin = (domain.getMaximum() + domain.getMinimum()) / 2.0;

            //scaling factor
            double scaleFactor = Math.sqrt(2.0 / (domain.getMaximum() - domain.getMinimum()));

            // legendre polynomial
            m_Coefficient1 = Math.sqrt(2.0 / 3.0) * scaleFactor;
            // Together with the line above, this gives sqrt(2/3)·scaleFactor·(x − origin). For
            // example, on [0, 2] origin is 1 and scaleFactor is 1, so x = 2 gives about 0.816.
            m_Coefficient0 = -Math.sqrt(2.0 / 3.0) * scaleFactor * origin;
        }

        /**
         * Only the first entry is read; any further entries are ignored.
         */
        public double getValue(double[] variables) {
            double val = variables[0];

            return m_Coefficient1 * val + m_Coefficient0;
        }

        public boolean isEven() {
            return false;
        }

        public double getDegree() {
            return 1;
        }

        /**
         * The slope is constant, so neither the input nor varNum is used.
         */
        public double getDerivative(double[] inputValues, int varNum) {
            return m_Coefficient1;
        }

    }

    private class QuadraticFunction extends BasisFunction {

        double m_Coefficient2;
        double m_Coefficient1;
        double m_Coefficient0;

        public QuadraticFunction(int functionIndex, LegendreBasis basis) {
            super(functionIndex, basis);

            SingleContinuousDomain domain = (SingleContinuousDomain) basis.getDomain();

            // translation variable
            double origin = (domain.getMaximum() + domain.getMinimum()) / 2.0;

            //scaling factor
            double scaleFactor = Math.sqrt(2.0 / (domain.getMaximum() - domain.getMinimum()));

            // legendre polynomial
            m_Coefficient2 = 3.0 / 2.0 * Math.sqrt(2.0 / 5.0) * scaleFactor;
            // These coefficients expand sqrt(2/5) * scaleFactor * (3/2 (x - origin)^2 - 1/2) in
            // powers of x.
            m_Coefficient1 = 3.0 / 2.0 * Math.sqrt(2.0 / 5.0) * scaleFactor * (-2.0 * origin);
            // The constant term is 3/2·origin² from the squared shift, minus the 1/2 of P2, both
            // times sqrt(2/5)·scaleFactor.
            m_Coefficient0 = 3.0 / 2.0 * Math.sqrt(2.0 / 5.0) * scaleFactor * (origin * origin) - 1.0 / 2 * Math.sqrt(2.0 / 5.0) * scaleFactor;
        }

        public double getValue(double[] variables) {
            double val = variables[0];

            return m_Coefficient2 * val * val + m_Coefficient1 * val + m_Coefficient0;
        }

        /**
         * True because the polynomial is even in x − origin, i.e. symmetric about the domain
         * midpoint rather than about zero.
         */
        public boolean isEven() {
            return true;
        }

        public double getDegree() {
            return 2;
        }

        /**
         * This is the term-by-term derivative of getValue, so it is zero at x = origin; varNum is
         * ignored.
         */
        public double getDerivative(double[] inputValues, int varNum) {
            double val = inputValues[0];

            return 2 * m_Coefficient2 * val + m_Coefficient1;
        }
    }

    private class TernaryFunction extends BasisFunction {

        double m_Coefficient3;
        double m_Coefficient2;
        double m_Coefficient1;
        double m_Coefficient0;

        public TernaryFunction(int functionIndex, LegendreBasis basis) {
            super(functionIndex, basis);

            SingleContinuousDomain domain = (SingleContinuousDomain) basis.getDomain();

            // translation variable
            double origin = (domain.getMaximum() + domain.getMinimum()) / 2.0;

            //scaling factor
            double scaleFactor = Math.sqrt(2.0 / (domain.getMaximum() - domain.getMinimum()));

            // legendre polynomial
            m_Coefficient3 = 5.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor;
            // With the cubic coefficient above, these lines expand sqrt(2/7)·scaleFactor·(5/2·u³ −
            // 3/2·u), with u = x − origin, into powers of x.
            m_Coefficient2 = 5.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor * (-3.0 * origin);
            m_Coefficient1 = 5.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor * (3.0 * origin * origin) - 3.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor;
            m_Coefficient0 = 5.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor * (-origin * origin * origin) + 3.0 / 2.0 * Math.sqrt(2.0 / 7.0) * scaleFactor * origin;
        }

        public double getValue(double[] variables) {
            double val = variables[0];

            return m_Coefficient3 * val * val * val + m_Coefficient2 * val * val + m_Coefficient1 * val + m_Coefficient0;
        }

        /**
         * False because the polynomial is odd in x − origin.
         */
        public boolean isEven() {
            return false;
        }

        public double getDegree() {
            return 3;
        }

        public double getDerivative(double[] inputValues, int varNum) {
            double val = inputValues[0];

            // This is the term-by-term derivative of the cubic in getValue; varNum is ignored
            // since there is one variable.
            return 3 * m_Coefficient3 * val * val + 2 * m_Coefficient2 * val + m_Coefficient1;
        }
    }

    private class QuaternaryFunction extends BasisFunction {

        double m_Coefficient4;
        double m_Coefficient3;
        double m_Coefficient2;
        double m_Coefficient1;
        double m_Coefficient0;

        public QuaternaryFunction(int functionIndex, LegendreBasis basis) {
            super(functionIndex, basis);

            SingleContinuousDomain domain = (SingleContinuousDomain) basis.getDomain();

            // translation variable
            double origin = (domain.getMaximum() + domain.getMinimum()) / 2.0;

            //scaling factor
            double scaleFactor = Math.sqrt(2.0 / (domain.getMaximum() - domain.getMinimum()));

            // legendre polynomial
            m_Coefficient4 = 35.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor;
            // With the quartic coefficient above, these lines expand
            // sqrt(2/9)·scaleFactor·(35/8·u⁴ − 30/8·u² + 3/8), with u = x − origin, into powers of
            // x, following the same pattern as the lower degrees.
            m_Coefficient3 = 35.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor * (-4.0 * origin);
            m_Coefficient2 = 35.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor * (6.0 * origin * origin) - 30.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor;
            m_Coefficient1 = 35.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor * (-4.0 * origin * origin * origin) - 30.0 / 8.0 * Math.sqrt(2.0 / 9.0) * (-2.0 * origin) * scaleFactor;
            m_Coefficient0 = 35.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor * (origin * origin * origin * origin) - 30.0 / 8.0 * Math.sqrt(2.0 / 9.0) * (origin * origin) * scaleFactor + 3.0 / 8.0 * Math.sqrt(2.0 / 9.0) * scaleFactor;
        }

        public double getValue(double[] variables) {
            double val = variables[0];

            return m_Coefficient4 * val * val * val * val + m_Coefficient3 * val * val * val + m_Coefficient2 * val * val + m_Coefficient1 * val + m_Coefficient0;
        }

        /**
         * True because the polynomial is even in x − origin.
         */
        public boolean isEven() {
            return true;
        }

        public double getDegree() {
            return 4;
        }

        public double getDerivative(double[] inputValues, int varNum) {
            double val = inputValues[0];

            // This is the term-by-term derivative of the quartic in getValue; varNum is ignored.
            return 4 * m_Coefficient4 * val * val * val + 3 * m_Coefficient3 * val * val + 2 * m_Coefficient2 * val + m_Coefficient1;
        }
    }
}
