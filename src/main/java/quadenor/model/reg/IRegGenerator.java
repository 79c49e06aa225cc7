package quadenor.model.reg;

/**
 * Interface used to separate regularizer logic from regression logic. The regularizer is responsible for specifying
 * the number of independent parameters that (if any) are replaced through regularization. It is also responsible
 * for specifying how to randomly change those parameters in a search procedure.
 */
public interface IRegGenerator {
    /**
     * Returns the values to use for the changing regularizer parameters during a search procedure.
     * @param currentValues values of the regularizer that have already been used
     * @return double[] next values of the regularizer that we should use
     */
    public double[] changeParametersRandomly(double[] currentValues);

    /**
     * Indicates how many independent values this regularizer has. For example, a smart regularizer might give
     * each data point in the set its own independent weight and lambda parameter, in which case the number of
     * parameters would be the size of the data set.
     * @return int number of parameters
     */
    public int numParameters();

}
