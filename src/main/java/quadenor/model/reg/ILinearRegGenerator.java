package quadenor.model.reg;

/**
 * General regularization algorithm for source points with fractional variance. In other words, we know the variance
 * of each point, and our regularization should take that information into account.
 */
public interface ILinearRegGenerator extends IRegGenerator {

    /**
     * Provides the regularization term that we are applying.
     * @param fitted double coefficients that are being regularized
     * @param weights double weights for each of the components
     * @return double[] values corresponding to the regularization
     */
    public double[] getRegularizer(double[] fitted, double[] weights);

    /**
     * Returns the size of the target variant set.
     * @return int number of independent components in the variant set
     */
    public int numVariables();
}
