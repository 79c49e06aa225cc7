package quadenor.model.reg;

/**
 * General regularization algorithm for source points with fractional variance. In other words, we know the variance
 * of each point, and our regularization should take that information into account.
 */
public interface ILinearCovRegGenerator extends IRegGenerator {
    /**
     * Provides a covariance matrix for the regularization term that we are applying.
     * @param fitted double coefficients that are being regularized
     * @param weights double weights for each of the components
     * @return double[][] matrix corresponding to the regularization
     */
    public double[][] getRegularizer(double[] fitted, double[][] weights);
}
