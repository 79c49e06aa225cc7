package quadenor.model.spline;

/**
 * Creates interpolative cubic splines with the 1st derivative clamped at the left and right endpoints. See Burden
 * for a description of this algorithm.
 */
public class ClampedCubicSplineInterpolation extends AbstractCubicSplineFit {

    protected double m_LeftSlope;
    protected double m_RightSlope;

    /**
     * Creates a new instance of ClampedCubicSplineInterpolation
     * @param knots locations of the knots where the interpolation should hit
     * @param values values of the interpolation at the knots
     */
    public ClampedCubicSplineInterpolation(double[] knots, double[] values) {
        // Zero slopes make the spline flat at both end knots.
        this(knots, values, 0, 0);
    }

    /**
     * Creates a new instance of ClampedCubicSplineInterpolation
     * @param knots locations of the knots where the interpolation should hit
     * @param values values of the interpolation at the knots
     * @param leftSlope slope on the left hand of the domain
     * @param rightSlope slope on the right hand of the domain.
     */
    public ClampedCubicSplineInterpolation(double[] knots, double[] values, double leftSlope, double rightSlope) {
        super(knots, values);
        m_LeftSlope = leftSlope;
        m_RightSlope = rightSlope;
        calculateCoefficients();
    }

    /**
     * Local spline coefficients should be available as an array, one for each segment. Each segment in the array
     * should have four coefficients, one each for k+cx+bx^2+ax^3 (in that order). Should only be called by the
     * overall spline method ... performance is not optimized.
     */
    protected void calculateCoefficients() {
        // n is the number of segments. At least two knots are needed because h[0] and h[n - 1] are
        // read.
        int n = m_Knots.length - 1;
        m_Coefficients = new double[n][4];
        double[] values = m_Values;
        double[] c = new double[m_Values.length];
        double[] h = new double[n];
        for (int stepNum = 0; stepNum < h.length; stepNum++) {
            h[stepNum] = m_Knots[stepNum + 1] - m_Knots[stepNum];
        }
        // now solve the tri-diagonal system
        double[] alpha = new double[n + 1];
        // The first and last rows of the tri-diagonal system carry the clamped end slopes.
        alpha[0] = 3 * (safeDivide((values[1] - values[0]), h[0]) - m_LeftSlope);
        alpha[n] = 3 * (m_RightSlope - safeDivide((values[n] - values[n - 1]), h[n - 1]));
        for (int i = 1; i < n; i++) {
            alpha[i] = 3 * (safeDivide((values[i + 1] - values[i]), h[i]) - safeDivide((values[i] - values[i - 1]), h[i - 1]));
        }
        double[] l = new double[n + 1];
        double[] z = new double[n + 1];
        double[] u = new double[n + 1];
        // Forward elimination: l is the pivot, u the super-diagonal ratio and z the intermediate
        // solution; u[0] = h[0] / l[0] = 0.5.
        l[0] = 2 * h[0];
        u[0] = .5;
        z[0] = safeDivide(alpha[0], l[0]);
        for (int i = 1; i < n; i++) {
            // This diagonal, 2 * (x[i+1] - x[i-1]), equals 2 * (h[i-1] + h[i]).
            l[i] = 2 * (m_Knots[i + 1] - m_Knots[i - 1]) - h[i - 1] * u[i - 1];
            u[i] = safeDivide(h[i], l[i]);
            z[i] = safeDivide((alpha[i] - h[i - 1] * z[i - 1]), l[i]);
        }
        l[n] = h[n - 1] * (2 - u[n - 1]);
        z[n] = safeDivide((alpha[n] - h[n - 1] * z[n - 1]), l[n]);
        c[n] = z[n];
        // Back substitution gets each c[j] from c[j+1]. For knots {0, 1}, values {0, 1} and zero
        // slopes, c = {3, -3}, giving 3d^2 - 2d^3 with value 1 and slope 0 at d = 1.
        for (int j = m_Coefficients.length - 1; j >= 0; j--) {
            c[j] = z[j] - u[j] * c[j + 1];
            m_Coefficients[j][0] = m_Values[j];
            m_Coefficients[j][1] = safeDivide((m_Values[j + 1] - m_Values[j]), h[j]) - h[j] * (c[j + 1] + 2 * c[j]) / 3;
            m_Coefficients[j][2] = c[j];
            m_Coefficients[j][3] = safeDivide((c[j + 1] - c[j]), (3 * h[j]));
        }
    }

    /**
     * Only 0/0 maps to 0, which lets repeated knots with equal values through. A nonzero numerator
     * over zero still gives infinity.
     */
    protected static double safeDivide(double numerator, double denominator) {
        if (numerator == 0 && denominator == 0) return 0;
        return numerator / denominator;
    }
}
