package quadenor.model.spline;

import quadenor.util.arrays.ArrayUtils;

/**
 * Provides methods common to all cubic splines.
 */
public abstract class AbstractCubicSplineFit extends AbstractSplineFit {
    /**
     * One row per segment, holding the coefficients of powers 0 to 3 of (x - left knot);
     * subclasses must fill it before any value or derivative is read.
     */
    protected double[][] m_Coefficients;

    /**
     * Creates a new instance of AbstractCubicSplineFit
     * @param knots known positions for the splines (in sorted order)
     * @param values corresponds to value of the spline at the known positions
     */
    public AbstractCubicSplineFit(double[] knots, double[] values) {
        super(knots, values);
    }

    public double getValue(double x) {
        // Outside the knot range the result is 0, not an extrapolation; the derivative methods do
        // the same.
        if (!spansValue(x)) return 0;
        int segNum = getSegmentNumber(x);
        double leftKnot = getLeftKnot(segNum);
        double delta = x - leftKnot;
        double returnValue = 0;
        double xTerm = 1;
        for (int power = 0; power < 4; power++) {
            returnValue += m_Coefficients[segNum][power] * xTerm;
            xTerm *= delta;
        }
        return returnValue;
    }

    public double getFirstDerivative(double x) {
        // get the segment first
        if (!spansValue(x)) return 0;
        int segNum = getSegmentNumber(x);
        double leftKnot = getLeftKnot(segNum);
        double delta = x - leftKnot;
        double returnValue = 0;
        double xTerm = 1;
        // Term p contributes p * coefficient * delta^(p-1), so xTerm starts at delta^0 for the
        // linear coefficient.
        for (int power = 1; power < 4; power++) {
            returnValue += m_Coefficients[segNum][power] * xTerm * (double) power;
            xTerm *= delta;
        }
        return returnValue;
    }

    public double getSecondDerivative(double x) {
        // get the segment first
        if (!spansValue(x)) return 0;
        int segNum = getSegmentNumber(x);
        double leftKnot = getLeftKnot(segNum);
        double delta = x - leftKnot;
        double returnValue = 0;
            double xTerm = 1;
            // Term p contributes p(p-1) * coefficient * delta^(p-2); only the quadratic and cubic
            // coefficients survive.
            for (int power = 2; power < 4; power++) {
                returnValue += m_Coefficients[segNum][power] * xTerm * (double) (power) * (double) (power - 1);
                xTerm *= delta;
            }
        return returnValue;
    }

    /**
     * Returns the x positions where the first derivative is zero, in segment order; empty when
     * there are none.
     */
    public double[] getStationaryPoints() {
        // first derivative is quadratic, so we can use quadratic formula to calculate value
        double[] returnArray = new double[0];
        for (int segNum = 0; segNum < numSegments(); segNum++) {
            double x, x1, x2;
            double leftX = getLeftKnot(segNum);
            double rightX = getRightKnot(segNum);
            x = leftX;
            double c = m_Coefficients[segNum][1];
            double b = 2 * m_Coefficients[segNum][2];
            double a = 3 * m_Coefficients[segNum][3];
            // Rewrite the derivative from powers of (x - leftX) to powers of x
            c += x * x * a - b * x;
            b += -2 * a * x;
            // With no cubic term the derivative is linear, so it has at most one zero.
            if (a == 0) {
                x1 = -c / b;
                if (b != 0 && x1 >= leftX && x1 <= rightX) returnArray = ArrayUtils.appendElement(returnArray, x1);
                continue;
            }
            // A negative discriminant means no real zero, so the segment contributes nothing.
            if (b * b - 4 * a * c < 0) continue;
            double sqrt = Math.sqrt(b * b - 4 * a * c);
            x1 = (-b + sqrt) / (2 * a);
            // Only keep roots that lie within this segment
            if (x1 >= leftX && x1 <= rightX) returnArray = ArrayUtils.appendElement(returnArray, x1);
            x2 = (-b - sqrt) / (2 * a);
            // A double root is appended twice, and a root on a shared knot can be appended by both
            // neighbouring segments, so the result may hold duplicates.
            if (x2 >= leftX && x2 <= rightX) returnArray = ArrayUtils.appendElement(returnArray, x2);
        }
        return returnArray;
    }

    /**
     * Outputs the spline coefficients for a particular segment. The basic format for the local spline
     * approximation is a+bx+cx^2+dx^3, shifted to (x - x0) where x0 is the left edge of the segment
     *
     * @param segNum the local segment number
     * @param power term in the polynomial
     * @return double coefficient in the polynomial
     */
    public double getLocalCoefficient(int segNum, int power) {
        return m_Coefficients[segNum][power];
    }

    public double getGlobalMaximumPoint() {
        // ugh, we have to find derivative zeroes and then do some comparisons
        double[] stationaryPoints = getStationaryPoints();
        // since we don't actually know how high the maximum can go, we have to start with the
        // values user input
        double maxValue = Double.NEGATIVE_INFINITY;
        double maxX = Double.NaN;
        // Knot values are checked first, so a stationary point replaces a knot only when strictly
        // larger; ties keep the earlier candidate.
        for (int m = 0; m < m_Values.length; m++) {
            double value = m_Values[m];
            if (value > maxValue) {
                maxValue = value;
                maxX = m_Knots[m];
            }
        }
        // now loop over the computed stationary points
        for (int m = 0; m < stationaryPoints.length; m++) {
            double value = getValue(stationaryPoints[m]);
            if (value > maxValue) {
                maxValue = value;
                maxX = stationaryPoints[m];
            }
        }
        // Reached only when nothing compared greater than negative infinity, for example when all
        // values are NaN. The last knot is then returned unless the first value is larger.
        if (Double.isNaN(maxX))
            maxX = (m_Values[0] > m_Values[m_Values.length - 1] ? m_Knots[0] : m_Knots[m_Knots.length - 1]);
        return maxX;
    }

    public double getGlobalMinimumPoint() {
        // ugh, we have to find derivative zeroes and then do some comparisons
        double[] stationaryPoints = getStationaryPoints();
        // since we don't actually know how low the minimum can go, we have to start with the
        // values user input
        double minValue = Double.POSITIVE_INFINITY;
        double minX = Double.NaN;
        for (int m = 0; m < m_Values.length; m++) {
            double value = m_Values[m];
            if (value < minValue) {
                minValue = value;
                minX = m_Knots[m];
            }
        }
        // now loop over the computed stationary points
        for (int m = 0; m < stationaryPoints.length; m++) {
            double value = getValue(stationaryPoints[m]);
            if (value < minValue) {
                minValue = value;
                minX = stationaryPoints[m];
            }
        }
        // Same fallback as the maximum, with the end values compared the other way.
        if (Double.isNaN(minX))
            minX = (m_Values[0] < m_Values[m_Values.length - 1] ? m_Knots[0] : m_Knots[m_Knots.length - 1]);
        return minX;
    }
}
