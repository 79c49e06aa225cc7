package quadenor.model.linear;

import Jama.Matrix;
import Jama.SingularValueDecomposition;
import quadenor.model.IFitter;

/**
 * Weighted linear least squares: finds the coefficients b minimising the sum over samples of
 * w_i (y_i - x_i . b)^2, and scores the fit by RMS error or leave-one-out cross-validation.
 * <p>
 * The fit is solved through the singular value decomposition of sqrt(W) X. It counts as singular
 * when that matrix has no samples, fewer samples than variables or is rank deficient (singular
 * values below max(samples, variables) * largest * machine epsilon); then
 * {@link #getCoefficients()} gives null and the scores give NaN. The leave-out errors come from
 * the hat matrix H = sqrt(W) X (X^T W X)^-1 X^T sqrt(W), without refitting: the error of sample
 * i left out is e_i / (1 - h_ii), with e_i its residual in the full fit.
 */
public class LeastSquaresFitter implements IFitter {

  private static final int RMS_SCORE = 0;
  private static final int LOO_CV_SCORE = 1;
  private static final int UNWEIGHTED_LOO_CV_SCORE = 2;

  /** A leverage this close to 1 leaves the fit singular once its sample is left out. */
  private static final double LEVERAGE_TOLERANCE = 1E-10;

  private double[][] m_Inputs;
  private double[] m_Outputs;
  private double[] m_Weights;
  private int m_NumVariables;

  private int m_ScoreMethod = RMS_SCORE;
  private boolean m_NoSingularGuarantee = false;
  private boolean m_AllowIncrementalUpdates = false;

  /** True while the fields below hold the fit of the current data. */
  private boolean m_Solved = false;
  /** The coefficients, or null if the fit is singular */
  private double[] m_Coefficients;
  /** y_i - x_i . b per sample */
  private double[] m_Residuals;
  /** The left singular vectors of sqrt(W) X, [sample][variable]; H = U U^T */
  private double[][] m_LeftVectors;

  /**
   * @param inputs the variables of each sample, [sample][variable]
   * @param outputs the value of each sample
   * @param weights the weight of each sample
   */
  public LeastSquaresFitter(double[][] inputs, double[] outputs, double[] weights) {
    m_Inputs = new double[0][];
    m_Outputs = new double[0];
    m_Weights = new double[0];
    m_NumVariables = 0;
    this.addSamples(inputs, outputs, weights);
  }

  public int numVariables() {
    return m_NumVariables;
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
    this.solve();
    return (m_Coefficients == null) ? null : m_Coefficients.clone();
  }

  /**
   * @return the score of the chosen method, or NaN if the problem is singular
   */
  public double scoreFit() {
    switch (m_ScoreMethod) {
      case LOO_CV_SCORE:
        return this.getLOOCVScore();
      case UNWEIGHTED_LOO_CV_SCORE:
        return this.getUnweightedLOOCVScore();
      default:
        return this.getRMSError();
    }
  }

  /**
   * Scores fits by their weighted RMS error (the default).
   */
  public void useRMSScore() {
    m_ScoreMethod = RMS_SCORE;
  }

  /**
   * Scores fits by their weighted leave-one-out cross-validation score.
   */
  public void useLOOCVScore() {
    m_ScoreMethod = LOO_CV_SCORE;
  }

  /**
   * Scores fits by their unweighted leave-one-out cross-validation score.
   */
  public void useUnweightedLOOCVScore() {
    m_ScoreMethod = UNWEIGHTED_LOO_CV_SCORE;
  }

  /**
   * A hint kept for callers; every fit is still checked for singularity.
   *
   * @param guarantee true if the caller knows every set of variables gives a nonsingular problem
   */
  public void setNoSingularGuarantee(boolean guarantee) {
    m_NoSingularGuarantee = guarantee;
  }

  /**
   * A hint kept for callers; this fitter solves afresh after every change.
   *
   * @param allow true to update the solution when variables are added or removed, rather than solve afresh
   */
  public void allowIncrementalUpdates(boolean allow) {
    m_AllowIncrementalUpdates = allow;
  }

  /**
   * @return sqrt(sum_i w_i e_(i)^2 / sum_i w_i), with e_(i) the error of sample i when it is left
   *     out of the fit; NaN if the fit, or the fit without some sample, is singular
   */
  public double getLOOCVScore() {
    double[] errors = this.getCVErrors(false);
    if (errors == null) {
      return Double.NaN;
    }
    return weightedRMS(errors, m_Weights);
  }

  /**
   * @return sqrt(sum_i e_(i)^2 / n): the same leave-one-out errors as {@link #getLOOCVScore()},
   *     averaged without the weights
   */
  public double getUnweightedLOOCVScore() {
    double[] errors = this.getCVErrors(false);
    if (errors == null) {
      return Double.NaN;
    }
    return weightedRMS(errors, null);
  }

  /**
   * @param weighted true to scale each error by sqrt(w_i / mean weight), so that the RMS of the
   *     scaled errors is the weighted score
   * @return the leave-one-out error of each sample (its value minus the prediction of the fit
   *     without it), NaN for a sample the fit cannot do without; null if the fit is singular
   */
  public double[] getCVErrors(boolean weighted) {
    this.solve();
    if (m_Coefficients == null) {
      return null;
    }
    double meanWeight = sum(m_Weights) / m_Weights.length;
    double[] errors = new double[m_Residuals.length];
    for (int sampleNum = 0; sampleNum < errors.length; sampleNum++) {
      double leverage = 0;
      for (double u : m_LeftVectors[sampleNum]) {
        leverage += u * u;
      }
      errors[sampleNum] = (leverage > 1 - LEVERAGE_TOLERANCE) ? Double.NaN : m_Residuals[sampleNum] / (1 - leverage);
      if (weighted) {
        errors[sampleNum] *= Math.sqrt(m_Weights[sampleNum] / meanWeight);
      }
    }
    return errors;
  }

  public IFitter addSamples(double[][] inputs, double[] outputs, double[] weights) {
    if (inputs.length != outputs.length || inputs.length != weights.length) {
      throw new IllegalArgumentException("Got " + inputs.length + " input rows, " + outputs.length + " outputs and " + weights.length + " weights.");
    }
    if (this.numSamples() == 0 && inputs.length > 0) {
      m_NumVariables = inputs[0].length;
    }
    int oldNumSamples = this.numSamples();
    double[][] newInputs = new double[oldNumSamples + inputs.length][];
    double[] newOutputs = new double[newInputs.length];
    double[] newWeights = new double[newInputs.length];
    System.arraycopy(m_Inputs, 0, newInputs, 0, oldNumSamples);
    System.arraycopy(m_Outputs, 0, newOutputs, 0, oldNumSamples);
    System.arraycopy(m_Weights, 0, newWeights, 0, oldNumSamples);
    for (int sampleNum = 0; sampleNum < inputs.length; sampleNum++) {
      if (inputs[sampleNum].length != m_NumVariables) {
        throw new IllegalArgumentException("Sample " + sampleNum + " has " + inputs[sampleNum].length + " variables instead of " + m_NumVariables + ".");
      }
      newInputs[oldNumSamples + sampleNum] = inputs[sampleNum].clone();
      newOutputs[oldNumSamples + sampleNum] = outputs[sampleNum];
      newWeights[oldNumSamples + sampleNum] = weights[sampleNum];
    }
    m_Inputs = newInputs;
    m_Outputs = newOutputs;
    m_Weights = newWeights;
    m_Solved = false;
    return this;
  }

  public IFitter addSamples(double[][] inputs, double[] outputs) {
    double[] weights = new double[outputs.length];
    java.util.Arrays.fill(weights, 1.0);
    return this.addSamples(inputs, outputs, weights);
  }

  public IFitter removeSamples(int[] sampleNums) {
    boolean[] remove = new boolean[this.numSamples()];
    for (int sampleNum : sampleNums) {
      remove[sampleNum] = true;
    }
    int numKept = 0;
    for (boolean isRemoved : remove) {
      numKept += isRemoved ? 0 : 1;
    }
    double[][] newInputs = new double[numKept][];
    double[] newOutputs = new double[numKept];
    double[] newWeights = new double[numKept];
    int keptNum = 0;
    for (int sampleNum = 0; sampleNum < remove.length; sampleNum++) {
      if (remove[sampleNum]) {
        continue;
      }
      newInputs[keptNum] = m_Inputs[sampleNum];
      newOutputs[keptNum] = m_Outputs[sampleNum];
      newWeights[keptNum++] = m_Weights[sampleNum];
    }
    m_Inputs = newInputs;
    m_Outputs = newOutputs;
    m_Weights = newWeights;
    m_Solved = false;
    return this;
  }

  public IFitter removeVariables(int[] variableNums) {
    if (this.numSamples() == 0) {
      return this;
    }
    boolean[] remove = new boolean[m_NumVariables];
    for (int varNum : variableNums) {
      remove[varNum] = true;
    }
    int numKept = 0;
    for (boolean isRemoved : remove) {
      numKept += isRemoved ? 0 : 1;
    }
    for (int sampleNum = 0; sampleNum < m_Inputs.length; sampleNum++) {
      double[] row = new double[numKept];
      int keptNum = 0;
      for (int varNum = 0; varNum < remove.length; varNum++) {
        if (!remove[varNum]) {
          row[keptNum++] = m_Inputs[sampleNum][varNum];
        }
      }
      m_Inputs[sampleNum] = row;
    }
    m_NumVariables = numKept;
    m_Solved = false;
    return this;
  }

  /**
   * Appends variables after the existing ones.
   *
   * @param newOutputSets the values of the new variables for each sample, [sample][new variable]
   */
  public IFitter addVariables(double[][] newOutputSets) {
    if (newOutputSets.length != this.numSamples()) {
      throw new IllegalArgumentException("Got new variables for " + newOutputSets.length + " samples instead of " + this.numSamples() + ".");
    }
    if (newOutputSets.length == 0) {
      return this;
    }
    int numNew = newOutputSets[0].length;
    for (int sampleNum = 0; sampleNum < m_Inputs.length; sampleNum++) {
      double[] row = new double[m_NumVariables + numNew];
      System.arraycopy(m_Inputs[sampleNum], 0, row, 0, m_NumVariables);
      System.arraycopy(newOutputSets[sampleNum], 0, row, m_NumVariables, numNew);
      m_Inputs[sampleNum] = row;
    }
    m_NumVariables += numNew;
    m_Solved = false;
    return this;
  }

  public IFitter clearVariables() {
    for (int sampleNum = 0; sampleNum < m_Inputs.length; sampleNum++) {
      m_Inputs[sampleNum] = new double[0];
    }
    m_NumVariables = 0;
    m_Solved = false;
    return this;
  }

  public IFitter clearSamples() {
    m_Inputs = new double[0][];
    m_Outputs = new double[0];
    m_Weights = new double[0];
    m_Solved = false;
    return this;
  }

  /**
   * @param outputs a value for each sample
   * @return a new fitter with the inputs, weights and score method of this one and the given
   *     outputs; this one is unchanged
   */
  public LeastSquaresFitter setOutputValues(double[] outputs) {
    LeastSquaresFitter result = new LeastSquaresFitter(m_Inputs, outputs, m_Weights);
    result.m_NumVariables = m_NumVariables;
    result.m_ScoreMethod = m_ScoreMethod;
    result.m_NoSingularGuarantee = m_NoSingularGuarantee;
    result.m_AllowIncrementalUpdates = m_AllowIncrementalUpdates;
    return result;
  }

  /**
   * @return sqrt(sum_i w_i e_i^2 / sum_i w_i) over the residuals e_i of the fit, or NaN if it is
   *     singular
   */
  public double getRMSError() {
    this.solve();
    return (m_Coefficients == null) ? Double.NaN : weightedRMS(m_Residuals, m_Weights);
  }

  /**
   * @return sqrt(sum_i e_i^2 / n) over the residuals e_i of the (weighted) fit, or NaN if it is
   *     singular
   */
  public double getUnweightedRMSError() {
    this.solve();
    return (m_Coefficients == null) ? Double.NaN : weightedRMS(m_Residuals, null);
  }

  /**
   * Leaves out the samples in consecutive blocks of k (0..k-1, k..2k-1, ...; the last block may be
   * smaller), predicts each block from the fit of the others, and returns
   * sqrt(sum_i w_i e_(i)^2 / sum_i w_i) over those prediction errors. For k = 1 this is the
   * leave-one-out score.
   *
   * @param k the number of samples left out at a time
   * @return the score, or NaN if the fit, or the fit without some block, is singular
   */
  public double getLKOCVScore(int k) {
    this.solve();
    if (m_Coefficients == null) {
      return Double.NaN;
    }
    int numSamples = this.numSamples();
    double weightedSquareSum = 0;
    for (int blockStart = 0; blockStart < numSamples; blockStart += k) {
      int blockSize = Math.min(k, numSamples - blockStart);
      // (I - H_BB) d = r_B gives the left-out residuals d of sqrt(W) y for the block B.
      Matrix iMinusH = new Matrix(blockSize, blockSize);
      Matrix residuals = new Matrix(blockSize, 1);
      for (int row = 0; row < blockSize; row++) {
        double[] uRow = m_LeftVectors[blockStart + row];
        for (int col = 0; col < blockSize; col++) {
          double[] uCol = m_LeftVectors[blockStart + col];
          double h = 0;
          for (int varNum = 0; varNum < uRow.length; varNum++) {
            h += uRow[varNum] * uCol[varNum];
          }
          iMinusH.set(row, col, (row == col ? 1 : 0) - h);
        }
        residuals.set(row, 0, Math.sqrt(m_Weights[blockStart + row]) * m_Residuals[blockStart + row]);
      }
      SingularValueDecomposition svd = iMinusH.svd();
      if (svd.rank() < blockSize || svd.getSingularValues()[blockSize - 1] < LEVERAGE_TOLERANCE) {
        return Double.NaN;
      }
      Matrix leftOut = iMinusH.solve(residuals);
      for (int row = 0; row < blockSize; row++) {
        weightedSquareSum += leftOut.get(row, 0) * leftOut.get(row, 0);
      }
    }
    return Math.sqrt(weightedSquareSum / sum(m_Weights));
  }

  /**
   * Fits the current data unless the fit is already known.
   */
  private void solve() {
    if (m_Solved) {
      return;
    }
    m_Solved = true;
    m_Coefficients = null;
    m_Residuals = null;
    m_LeftVectors = null;
    int numSamples = this.numSamples();
    if (numSamples == 0) {
      return;
    }
    if (m_NumVariables == 0) {
      m_Coefficients = new double[0];
      m_Residuals = m_Outputs.clone();
      m_LeftVectors = new double[numSamples][0];
      return;
    }
    if (numSamples < m_NumVariables) {
      return;
    }
    Matrix weightedInputs = new Matrix(numSamples, m_NumVariables);
    double[] weightedOutputs = new double[numSamples];
    for (int sampleNum = 0; sampleNum < numSamples; sampleNum++) {
      double rootWeight = Math.sqrt(m_Weights[sampleNum]);
      for (int varNum = 0; varNum < m_NumVariables; varNum++) {
        weightedInputs.set(sampleNum, varNum, rootWeight * m_Inputs[sampleNum][varNum]);
      }
      weightedOutputs[sampleNum] = rootWeight * m_Outputs[sampleNum];
    }
    SingularValueDecomposition svd = weightedInputs.svd();
    if (svd.rank() < m_NumVariables) {
      return;
    }
    double[][] u = svd.getU().getArray();
    double[][] v = svd.getV().getArray();
    double[] singularValues = svd.getSingularValues();
    // b = V S^-1 U^T sqrt(W) y
    double[] projections = new double[m_NumVariables];
    for (int varNum = 0; varNum < m_NumVariables; varNum++) {
      for (int sampleNum = 0; sampleNum < numSamples; sampleNum++) {
        projections[varNum] += u[sampleNum][varNum] * weightedOutputs[sampleNum];
      }
      projections[varNum] /= singularValues[varNum];
    }
    double[] coefficients = new double[m_NumVariables];
    for (int varNum = 0; varNum < m_NumVariables; varNum++) {
      for (int svNum = 0; svNum < m_NumVariables; svNum++) {
        coefficients[varNum] += v[varNum][svNum] * projections[svNum];
      }
    }
    double[] residuals = new double[numSamples];
    for (int sampleNum = 0; sampleNum < numSamples; sampleNum++) {
      double prediction = 0;
      for (int varNum = 0; varNum < m_NumVariables; varNum++) {
        prediction += m_Inputs[sampleNum][varNum] * coefficients[varNum];
      }
      residuals[sampleNum] = m_Outputs[sampleNum] - prediction;
    }
    m_Coefficients = coefficients;
    m_Residuals = residuals;
    m_LeftVectors = u;
  }

  /**
   * @return sqrt(sum_i w_i x_i^2 / sum_i w_i), all weights 1 if weights is null
   */
  private static double weightedRMS(double[] values, double[] weights) {
    double squareSum = 0;
    double weightSum = 0;
    for (int index = 0; index < values.length; index++) {
      double weight = (weights == null) ? 1 : weights[index];
      squareSum += weight * values[index] * values[index];
      weightSum += weight;
    }
    return Math.sqrt(squareSum / weightSum);
  }

  private static double sum(double[] values) {
    double result = 0;
    for (double value : values) {
      result += value;
    }
    return result;
  }
}
