package quadenor.model.linear;

import quadenor.model.IFitter;

/**
 * Weighted linear least squares: finds the coefficients b minimising the sum over samples of
 * w_i (y_i - x_i . b)^2, and scores the fit by RMS error or leave-one-out cross-validation.
 */
public class LeastSquaresFitter implements IFitter {

  private double[][] m_Inputs;
  private double[] m_Outputs;
  private double[] m_Weights;

  /**
   * @param inputs the variables of each sample, [sample][variable]
   * @param outputs the value of each sample
   * @param weights the weight of each sample
   */
  public LeastSquaresFitter(double[][] inputs, double[] outputs, double[] weights) {
    m_Inputs = new double[inputs.length][];
    for (int sampleNum = 0; sampleNum < inputs.length; sampleNum++) {
      m_Inputs[sampleNum] = inputs[sampleNum].clone();
    }
    m_Outputs = outputs.clone();
    m_Weights = weights.clone();
  }

  public int numVariables() {
    return (m_Inputs.length == 0) ? 0 : m_Inputs[0].length;
  }

  public int numSamples() {
    return m_Outputs.length;
  }

  public double getInputValue(int sampleNum, int index) {
    return m_Inputs[sampleNum][index];
  }

  public double getOutputValue(int index) {
    return m_Outputs[index];
  }

  public double getWeight(int index) {
    return m_Weights[index];
  }

  /**
   * Solves the weighted least-squares problem.
   * @return the coefficients, or null if the problem is singular
   */
  public double[] getCoefficients() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the score of the chosen method, or NaN if the problem is singular
   */
  public double scoreFit() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * Scores fits by their weighted RMS error.
   */
  public void useRMSScore() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * Scores fits by their weighted leave-one-out cross-validation score.
   */
  public void useLOOCVScore() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * Scores fits by their unweighted leave-one-out cross-validation score.
   */
  public void useUnweightedLOOCVScore() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param guarantee true if the caller knows every set of variables gives a nonsingular problem
   */
  public void setNoSingularGuarantee(boolean guarantee) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param allow true to update the solution when variables are added or removed, rather than solve afresh
   */
  public void allowIncrementalUpdates(boolean allow) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the weighted leave-one-out cross-validation score
   */
  public double getLOOCVScore() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the unweighted leave-one-out cross-validation score
   */
  public double getUnweightedLOOCVScore() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param weighted true to weight the errors
   * @return the leave-one-out error of each sample
   */
  public double[] getCVErrors(boolean weighted) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter addSamples(double[][] inputs, double[] outputs, double[] weights) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter addSamples(double[][] inputs, double[] outputs) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter removeSamples(int[] sampleNums) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter removeVariables(int[] variableNums) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter addVariables(double[][] newOutputSets) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter clearVariables() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public IFitter clearSamples() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public double getRMSError() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public double getUnweightedRMSError() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  public double getLKOCVScore(int k) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
