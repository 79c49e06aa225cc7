package quadenor.model;

/**
 * Mutators return an IFitter so calls can be chained, as in clearSamples().addSamples(...).
 */
public interface IFitter
{
	/**
	 * Adds the specified inputs/outputs to the data to be fit to.
	 * These are used in both the construction of the fit function as
	 * well as the testing thereof (see also getLKOCVScore).
	 * @param inputs The values of the independent variables in order for each
	 * input set (e.g. the first index in the inputs array specifies the element
	 * in each row, etc.) 
	 * @param outputs The values of the dependent variables
	 * @param weights The weights of each of the specified data points
	 */
	public IFitter addSamples(
		double[][] inputs,
		double[] outputs,
		double[] weights
	);

	/**
	 * Adds the specified inputs/outputs to the data to be fit to
	 * with equal weighting between all samples.
	 * These are used in both the construction of the fit function as
	 * well as the testing thereof (see also getLKOCVScore)
	 * @param inputs The values of the independent variables in order for each
	 * input set (e.g. the first index in the inputs array specifies the element
	 * in each row, etc.) 
	 * @param outputs The values of the dependent variables
	 */
	public IFitter addSamples(
		double[][] inputs,
		double[] outputs
	);

	/**
	 * Removes the specified data points from the current prediction dataset
	 * @param sampleNums The indices of samples to remove from the prediction
	 * dataset in the same ordering provided to addSamples.
	 */
	public IFitter removeSamples(int[] sampleNums);

	/**
	 * Removes the specified independent variables from the fit
	 * @param variableNums The indices of variables to remove from the fit
	 */
	public IFitter removeVariables(int[] variableNums);

	/**
	 * Add a new independent variable to the fitter, specified by the outputs
	 * for the currently loaded inputs/predictions 
	 */
	public IFitter addVariables(double[][] newOutputSets);

	/**
	 * numVariables counts independent variables. numSamples counts data points.
	 */
	public int numVariables();
	
	public int numSamples();

	/**
	 * sampleNum selects the data point and index the variable.
	 */
	public double getInputValue(int sampleNum, int index);

	/**
	 * index here is a sample number, in the order the samples were added.
	 */
	public double getOutputValue(int index);

	public double getWeight(int index);

	/**
	 * Removes all independent variables from the fit
	 */
	public IFitter clearVariables();

	/**
	 * Removes all samples.
	 */
	public IFitter clearSamples();
	
	public double scoreFit();
	
	public double getRMSError();

	/**
	 * Same measure as getRMSError, without applying the sample weights.
	 */
	public double getUnweightedRMSError();

	/**
	 * Calculates the leave-k-out cross-validation score for
	 * the loaded problem
	 */
	public double getLKOCVScore(int k);
}
