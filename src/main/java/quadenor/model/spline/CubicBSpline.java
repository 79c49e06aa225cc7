package quadenor.model.spline;

import java.util.Arrays;

import quadenor.util.arrays.ArrayUtils;

/**
 * Provides the necessary structure to manage four cubic b-splines (kind of hard coded for right now).
 */
public class CubicBSpline {
    // To keep the class a little simpler, assume that we have at most four segments, each with its own b-spline
    private final double[] m_Knots;
    /**
     * Number of leading knots taken to coincide with the first knot, so the stored knots map onto
     * the last segments of a five-knot b-spline.
     */
    private final int m_LeftPad;
    /**
     * One row per adjacent knot pair, holding coefficients of powers 0 to 3 of the transformed x,
     * not the raw x.
     */
    private final double[][] m_CoefficientsBySegment;

    /**
     * Creates a new instance of CubicBSpline
     * @param knots double[] knot positions; missing knots up to five are padded on the left
     */
    public CubicBSpline(double[] knots) {
        // Two to five knots give a pad of three down to zero.
        this(knots, 5 - knots.length);
    }

    /**
     * Main constructor with lots of static knot values.
     * @param knots double[]
     * @param leftPad int number of knots to set equal to the left-most known x-point to create a shifted spline. If
     * not shifting, pass 0
     */
    public CubicBSpline(double[] knots, int leftPad) {
        if (knots.length + leftPad > 5)
            throw new RuntimeException("Can't construct cubic spline with more than five knots!");
        if (knots.length < 2 || knots.length > 5)
            throw new RuntimeException("Need between 2 and 5 knots to create cubic b-spline.");
        m_Knots = ArrayUtils.copyArray(knots);
        m_CoefficientsBySegment = new double[m_Knots.length - 1][4];
        m_LeftPad = leftPad;
        // Sorting must come before refreshCoefficients because transformX reads the first and last
        // knots as the range.
        Arrays.sort(m_Knots);
        refreshCoefficients();
    }

    protected void refreshCoefficients() {
        // Builds the five conceptual knots k0..k4 in transformed coordinates, so k0 is always 0
        // and k4 always 1. The first and last knots must differ, or every value is NaN. Padded
        // knots collapse onto the first knot because their index is clamped at 0.
        double k0 = m_Knots[0];
        k0 = transformX(k0);
        int k1Index = Math.max(1 - m_LeftPad, 0);
        double k1 = m_Knots[k1Index];
        k1 = transformX(k1);
        int k2Index = Math.max(2 - m_LeftPad, 0);
        k2Index = Math.min(k2Index, m_Knots.length - 1);
        double k2 = m_Knots[k2Index];
        k2 = transformX(k2);
        // For three knots with pad 2: k0 = k1 = k2 = 0, k3 = transformed knots[1] and k4 = 1. The
        // two stored intervals become segments 3 and 4.
        int k3Index = Math.min(3 - m_LeftPad, m_Knots.length - 1);
        double k3 = m_Knots[k3Index];
        k3 = transformX(k3);
        double k4 = m_Knots[m_Knots.length - 1];
        k4 = transformX(k4);
        for (int segIndex = 0; segIndex < m_CoefficientsBySegment.length; segIndex++) {
            // Segment numbers run 1 to 4; the pad shifts the first stored interval to segment
            // leftPad + 1.
            int segNum = segIndex + m_LeftPad + 1;
            switch (segNum) {
                case 1: {
                    getSegment1Coefficients(k0, k1, k2, k3, m_CoefficientsBySegment[segIndex]);
                    break;
                }
                case 2: {
                    getSegment2Coefficients(k0, k1, k2, k3, k4, m_CoefficientsBySegment[segIndex]);
                    break;
                }
                case 3: {
                    getSegment3Coefficients(k0, k1, k2, k3, k4, m_CoefficientsBySegment[segIndex]);
                    break;
                }
                case 4: {
                    getSegment4Coefficients(k1, k2, k3, k4, m_CoefficientsBySegment[segIndex]);
                    break;
                }
            }
        }
    }

    /**
     * Shifts one of the knot x coordinates to a new value. The constant (#2) knot should not be shifted
     * by this method unless one of the b-spline segments is being turned on or off with zero weight.
     * @param knotIndex int
     * @param newValue double
     */
    public void shiftKnot(int knotIndex, double newValue) {
        // Does not re-sort, so the new value must keep the knots ascending; segment lookup and
        // transformX assume that order.
        m_Knots[knotIndex] = newValue;
        refreshCoefficients();
    }

    /**
     * Shifts the knots to the new values provided and re-sorts them before recomputing the coefficients.
     * @param newValues double[]
     */
    public void shiftKnots(double[] newValues) {
        if (newValues.length != m_Knots.length)
            throw new RuntimeException("Number of knots must remain the same when shifting knot locations.");
        System.arraycopy(newValues, 0, m_Knots, 0, newValues.length);
        Arrays.sort(m_Knots);
        refreshCoefficients();
    }

    public boolean spansValue(double x) {
        // Strict at both ends, unlike getValue, which evaluates x equal to the first knot.
        return (x > m_Knots[0] && x < m_Knots[m_Knots.length - 1]);
    }

    public double domainMax() {
        return m_Knots[m_Knots.length - 1];
    }

    public double domainMin() {
        return m_Knots[0];
    }

    public double getValue(double x) {
        // Zero outside the knots. Repeated knots form zero-width intervals that are skipped, and x
        // on an interior knot uses the interval to its left.
        if (x < m_Knots[0]) return 0;
        for (int segNum = 0; segNum < m_CoefficientsBySegment.length; segNum++) {
            if (m_Knots[segNum] != m_Knots[segNum + 1] && x <= m_Knots[segNum + 1])
                return evaluatePolynomial(x, m_CoefficientsBySegment[segNum]);
        }
        return 0;
    }

    public double getFirstDerivative(double x) {
        if (x < m_Knots[0]) return 0;
        for (int segNum = 0; segNum < m_CoefficientsBySegment.length; segNum++) {
            if (m_Knots[segNum] != m_Knots[segNum + 1] && x <= m_Knots[segNum + 1])
                return evaluate1stDerivative(x, m_CoefficientsBySegment[segNum]);
        }
        return 0;
    }

    public double getSecondDerivative(double x) {
        if (x < m_Knots[0]) return 0;
        for (int segNum = 0; segNum < m_CoefficientsBySegment.length; segNum++) {
            if (m_Knots[segNum] != m_Knots[segNum + 1] && x <= m_Knots[segNum + 1])
                return evaluate2ndDerivative(x, m_CoefficientsBySegment[segNum]);
        }
        return 0;
    }

    /**
     * Returns a copy of the coefficients corresponding to the b-spline that is active at x.
     * @param x double
     * @return double[] coefficients k+cx+bx^2+ax^3 at x (but not really at x because we are always shifting the interval
     * to be in [0,1] for boundary conditions).
     */
    public double[] getCoefficients(double x) {
        if (x < m_Knots[0]) return new double[4];
        for (int segNum = 0; segNum < m_CoefficientsBySegment.length; segNum++) {
            if (m_Knots[segNum] != m_Knots[segNum + 1] && x <= m_Knots[segNum + 1])
                return ArrayUtils.copyArray(m_CoefficientsBySegment[segNum]);
        }
        return new double[4];
    }

    protected double evaluatePolynomial(double x, double[] coefficients) {
        x = transformX(x);
        double xx = x * x;
        double xxx = xx * x;
        return (coefficients[3]) * xxx + coefficients[2] * xx + coefficients[1] * x + coefficients[0];
    }

    protected double evaluate1stDerivative(double x, double[] coefficients) {
        x = transformX(x);
        // Derivatives are taken with respect to the transformed x. Divide by (domainMax() -
        // domainMin()) for the first derivative, and by its square for the second, to get slopes
        // in raw x.
        return (3 * coefficients[3]) * x * x + (2 * coefficients[2]) * x + coefficients[1];
    }

    protected double evaluate2ndDerivative(double x, double[] coefficients) {
        x = transformX(x);
        return (6 * coefficients[3]) * x + (2 * coefficients[2]);
    }

    protected static void getSegment1Coefficients(double k0, double k1, double k2, double k3, double[] returnArray) {
        // Expanded form of (t - k0)^3 * scaleFactor, where t is the transformed x.
        double scaleFactor = 1.0 / ((k3 - k0) * (k2 - k0) * (k1 - k0));
        returnArray[3] = scaleFactor;
        returnArray[2] = -3.0 * k0 * scaleFactor;
        returnArray[1] = 3.0 * k0 * k0 * scaleFactor;
        returnArray[0] = -k0 * k0 * k0 * scaleFactor;
    }

    protected static void getSegment2Coefficients(double k0, double k1, double k2, double k3, double k4, double[] returnArray) {
        // The three terms are -(t - k0)^2 (t - k2), -(t - k0)(t - k1)(t - k3) and -(t - k1)^2 (t -
        // k4), each times its scale factor.
        double scaleFactor1 = 1.0 / ((k3 - k0) * (k2 - k0) * (k2 - k1));
        double scaleFactor2 = 1.0 / ((k3 - k0) * (k3 - k1) * (k2 - k1));
        double scaleFactor3 = 1.0 / ((k4 - k1) * (k3 - k1) * (k2 - k1));
        returnArray[3] = -1.0 * (scaleFactor1 + scaleFactor2 + scaleFactor3);
        returnArray[2] = (2.0 * k0 + k2) * scaleFactor1 + (k0 + k1 + k3) * scaleFactor2 +
                (2.0 * k1 + k4) * scaleFactor3;
        returnArray[1] = -(2.0 * k2 * k0 + k0 * k0) * scaleFactor1 - (k3 * k1 + k3 * k0 + k1 * k0) * scaleFactor2 -
                (2 * k4 * k1 + k1 * k1) * scaleFactor3;
        returnArray[0] = k0 * k0 * k2 * scaleFactor1 + k0 * k3 * k1 * scaleFactor2 +
                k4 * k1 * k1 * scaleFactor3;
    }

    protected static void getSegment3Coefficients(double k0, double k1, double k2, double k3, double k4, double[] returnArray) {
        // Mirror of segment 2: -(t - k4)^2 (t - k2), -(t - k4)(t - k1)(t - k3) and -(t - k3)^2 (t
        // - k0), each times its scale factor.
        double scaleFactor1 = 1.0 / ((k1 - k4) * (k2 - k4) * (k2 - k3));
        double scaleFactor2 = 1.0 / ((k1 - k4) * (k1 - k3) * (k2 - k3));
        double scaleFactor3 = 1.0 / ((k0 - k3) * (k1 - k3) * (k2 - k3));
        returnArray[3] = -1.0 * (scaleFactor1 + scaleFactor2 + scaleFactor3);
        returnArray[2] = (2.0 * k4 + k2) * scaleFactor1 + (k4 + k3 + k1) * scaleFactor2 +
                (2 * k3 + k0) * scaleFactor3;
        returnArray[1] = -(2 * k2 * k4 + k4 * k4) * scaleFactor1 - (k1 * k3 + k1 * k4 + k3 * k4) * scaleFactor2 -
                (2.0 * k0 * k3 + k3 * k3) * scaleFactor3;
        returnArray[0] = k4 * k4 * k2 * scaleFactor1 + k4 * k1 * k3 * scaleFactor2 + k0 * k3 * k3 * scaleFactor3;
    }

    protected static void getSegment4Coefficients(double k1, double k2, double k3, double k4, double[] returnArray) {
        // Expanded form of (t - k4)^3 * scaleFactor. With two knots (pad 3), k1 = k2 = k3 = 0 and
        // k4 = 1, so scaleFactor = -1 and the segment is (1 - t)^3.
        double scaleFactor = 1.0 / ((k1 - k4) * (k2 - k4) * (k3 - k4));
        returnArray[3] = scaleFactor;
        returnArray[2] = -3.0 * k4 * scaleFactor;
        returnArray[1] = 3.0 * k4 * k4 * scaleFactor;
        returnArray[0] = -k4 * k4 * k4 * scaleFactor;
    }

    /**
     * Transforms x value into form for slope calculations. The transformed value lies between 0 and 1 across
     * the range of the knots.
     * @param x value to transform
     * @return double transformed value
     */
    protected double transformX(double x) {
        return (x - m_Knots[0]) / (m_Knots[m_Knots.length - 1] - m_Knots[0]);
    }
}
