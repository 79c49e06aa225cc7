package quadenor.model.spline;

import quadenor.util.arrays.ArrayUtils;

/**
 * Provides the basic structure common to all cubic spline types. In other words, we have an x and y data series,
 * and managing the spline segments is the responsibility of this class.
 */
public abstract class AbstractSplineFit {
    /**
     * Knots must be ascending; segment lookup and range checks compare only against neighbours and
     * the end elements.
     */
    protected double[] m_Knots;
    protected double[] m_Values;

    /**
     * Creates a new instance of AbstractSplineFit
     * @param knots increasing array of x-axis values where the spline values are known
     * @param values y values where the spline values are known
     */
    public AbstractSplineFit(double[] knots, double[] values) {
        m_Knots = ArrayUtils.copyArray(knots);
        m_Values = ArrayUtils.copyArray(values);
    }

    /**
     * Returns the index of the segment associated with the given x-value.
     * @param x double position
     * @return int index of the appropriate spline segment, -1 if x lies left of the first knot, or the number of
     * segments if x lies right of the last knot
     */
    public int getSegmentNumber(double x) {
        if (x < m_Knots[0]) return -1;
        for (int segNum = 0; segNum < m_Knots.length - 1; segNum++) {
            // Zero-width segments from repeated knots are skipped, and x on an interior knot
            // belongs to the segment on its left. For knots {0, 1, 1, 2}, x = 1 gives 0 and x =
            // 1.5 gives 2.
            if (m_Knots[segNum] != m_Knots[segNum + 1] && x <= m_Knots[segNum + 1]) return segNum;
        }
        // Equals numSegments(). It is also returned for NaN, which fails every comparison.
        return m_Knots.length - 1;
    }

    /**
     * Returns the number of segments associated with this spline.
     * @return int length of knot array minus 1
     */
    public int numSegments() {
        return m_Knots.length - 1;
    }

    /**
     * Returns the left knot of the given segment, or negative infinity for a negative segment number.
     * @param segNum int segment number
     * @return double x-value of the left knot
     */
    public double getLeftKnot(int segNum) {
        if (segNum < 0) return Double.NEGATIVE_INFINITY;
        return m_Knots[segNum];
    }

    /**
     * Returns the right knot of the given segment, or positive infinity for a segment number at or beyond the
     * number of segments.
     * @param segNum int segment number
     * @return double x-value of the right knot
     */
    public double getRightKnot(int segNum) {
        if (segNum >= m_Knots.length - 1) return Double.POSITIVE_INFINITY;
        return m_Knots[segNum + 1];
    }

    /**
     * True if we can get a valid spline prediction for x.
     *
     * @param x double coordinate
     * @return boolean true if x lies within the knot range
     */
    public boolean spansValue(double x) {
        // Both end knots count as inside.
        return !(x < m_Knots[0]) && !(x > m_Knots[m_Knots.length - 1]);
    }

    /**
     * Returns the value of the spline at x.
     * @param x double position
     * @return double spline value
     */
    public abstract double getValue(double x);
}
