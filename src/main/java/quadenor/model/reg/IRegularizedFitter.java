package quadenor.model.reg;

import quadenor.model.IFitter;

/**
 * Specialized fitter for regularized regression algorithms. Must provide an interface for methods to change the
 * regularization algorithm ( in a reasonable way).
 */
public interface IRegularizedFitter extends IFitter {

    /**
     * Tells the fitter what kind of regularizer to use in the regression. Should resize input array to make sure
     * it contains values for all of the parameters that the regularizer needs.
     * @param newRegularizer IRegGenerator object to use in the current fit
     * @param parameters double[] master parameter array for the regularizer
     * @return a new IRegularizedFitter instance if the old fitter will be re-used
     */
    public IRegularizedFitter setRegularizer(IRegGenerator newRegularizer, double[] parameters);

    /**
     * Sets the regularizer parameters for the fitter. Assumes a matrix of known size and can just copy the
     * regularization values over.
     * @param newParameters double[] parameter arrays to use for the data points
     * @return a new IRegularizedFitter instance if the old fitter will be re-used
     */
    public IRegularizedFitter setRegularizer(double[] newParameters);

    /**
     * Specifies the weights to use for least squares regression. These can be used as scaling factors for the
     * data points and/or weights in the actual model used for regularization.
     * @param newWeights double[] weights to use for the data points
     * @return a new IRegularizedFitter instance if the old fitter will be re-used
     */
    public IRegularizedFitter setWeights(double[] newWeights);

    /**
     * Gets the R^2 value for the regression.
     * @return double value
     */
    public double getRSquared();

    /**
     * Sets the coefficients of the fitted parameters.
     * @param coefficients new coefficients
     * @return a new IRegularizedFitter instance if the old fitter will be re-used
     */
    public IRegularizedFitter setCoefficients(double[] coefficients);
}
