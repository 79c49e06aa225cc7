package quadenor.model.linear.dist;

import cern.colt.matrix.DoubleMatrix2D;

import quadenor.model.linear.LeastSquaresFitter;

/**
 * Interface that indicates a data set could produce a domain matrix.
 */
public interface IDomainMatrix {
    /**
     * Returns the matrix associated with this fitter.
     * @return DoubleMatrix2D the domain matrix
     */
    public DoubleMatrix2D getMatrix();

    /**
     * Returns this point's estimate of the expected variance.
     * @param fitter the parent fitter
     * @return double point's expected variance
     */
    public double getExpectedPredictionVariance(LeastSquaresFitter fitter);

    /**
     * Returns this point's estimate of the expected variance. This version of the method will use existing information
     * from the parent fitter to make this calculation quicker. It should only be called if the fitter contains the
     * results from a previous least squares regression that can be re-used.
     * @param fitter the parent fitter
     * @param aDotA a_dot_a from the previous regression
     * @param aDotAInverse (a_dot_a)^-1 from the previous regression
     * @param coefficients the coefficients from the previous regression
     * @return double point's expected variance
     */
    public double getExpectedPredictionVariance(LeastSquaresFitter fitter,
                                                double aDotA,
                                                double[][] aDotAInverse,
                                                double[] coefficients);
}
