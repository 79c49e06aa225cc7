package quadenor.model.linear;

import cern.colt.matrix.DoubleMatrix2D;
import quadenor.engine.monte.GroundStateRecorder;
import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.engine.monte.metropolis.Metropolis;
import quadenor.util.arrays.MatrixInverter;

/**
 * Chooses the next sample for a linear fit by optimal design. The fit already has the known
 * samples X (one row each); a candidate sample s is scored by trace(W (X^T X + s s^T)^-1), the
 * variance of the fitted coefficients weighted by the overlap matrix W of the model's functions
 * (or by its diagonal). Lower is better, and a candidate that leaves X^T X + s s^T singular scores
 * positive infinity. Subclasses hold a state (such as a structure) whose sample is the current
 * candidate, and change it by random deltas; the selector searches those states with Metropolis.
 */
public abstract class SampleSelector implements IAllowsMetropolis {

  /** X^T X of the known samples */
  private final double[][] m_KnownProduct;
  /** W, or null if only the diagonal is given */
  private final double[][] m_OverlapMatrix;
  private final double[] m_OverlapDiagonal;

  /**
   * @param knownSamples the known samples, [sample][variable]
   * @param overlapDiagonal the diagonal of the overlap matrix, one entry per variable
   */
  public SampleSelector(double[][] knownSamples, double[] overlapDiagonal) {
    m_OverlapDiagonal = overlapDiagonal.clone();
    m_OverlapMatrix = null;
    m_KnownProduct = getProduct(knownSamples, overlapDiagonal.length);
  }

  /**
   * @param knownSamples the known samples, [sample][variable]
   * @param overlapMatrix the overlap matrix of the variables
   */
  public SampleSelector(double[][] knownSamples, double[][] overlapMatrix) {
    m_OverlapDiagonal = null;
    m_OverlapMatrix = overlapMatrix;
    m_KnownProduct = getProduct(knownSamples, overlapMatrix.length);
  }

  private static double[][] getProduct(double[][] samples, int numVariables) {
    double[][] product = new double[numVariables][numVariables];
    for (double[] sample : samples) {
      addOuterProduct(product, sample);
    }
    return product;
  }

  private static void addOuterProduct(double[][] product, double[] sample) {
    for (int i = 0; i < product.length; i++) {
      for (int j = 0; j < product.length; j++) {
        product[i][j] += sample[i] * sample[j];
      }
    }
  }

  /**
   * @return the sample of the current state, one value per variable
   */
  public abstract double[] getCurrentSample();

  /**
   * @param delta a change of state, from getRandomStateDelta
   * @return the sample the state would have after the change, which is not applied
   */
  public abstract double[] getSampleForDelta(Object delta);

  /**
   * @param reusableOldDelta an earlier delta that may be reused, or null
   * @return a random change of the current state
   */
  public abstract Object getRandomStateDelta(Object reusableOldDelta);

  /**
   * @param delta a change of state, from getRandomStateDelta, applied to the current state
   */
  public abstract void applyDelta(Object delta);

  public abstract Object getSnapshot(Object template);

  public abstract void setState(Object snapshot);

  /**
   * @param sample a candidate sample
   * @return trace(W (X^T X + s s^T)^-1), or positive infinity if the matrix is singular
   */
  public double getScore(double[] sample) {
    double[][] product = new double[m_KnownProduct.length][];
    for (int i = 0; i < product.length; i++) {
      product[i] = m_KnownProduct[i].clone();
    }
    addOuterProduct(product, sample);
    DoubleMatrix2D inverse = new MatrixInverter(product).getQuickInverse();
    if (inverse == null) {
      return Double.POSITIVE_INFINITY;
    }
    double score = 0;
    for (int i = 0; i < product.length; i++) {
      if (m_OverlapMatrix == null) {
        score += m_OverlapDiagonal[i] * inverse.getQuick(i, i);
        continue;
      }
      for (int j = 0; j < product.length; j++) {
        score += m_OverlapMatrix[i][j] * inverse.getQuick(j, i);
      }
    }
    return score;
  }

  /**
   * @return the score of the current sample
   */
  public double getValue() {
    return getScore(getCurrentSample());
  }

  /**
   * @return an event that changes the state by a random delta
   */
  public IMetropolisEvent getRandomEvent() {
    return new Event(getRandomStateDelta(null));
  }

  /**
   * Searches the states for the lowest score: random deltas, each scored before it is applied and
   * applied only if the score does not rise (Metropolis at zero temperature). Ends in the best
   * state seen.
   *
   * @param numTrials the number of deltas tried
   * @return the score of the selected state
   */
  public double selectSample(int numTrials) {
    Metropolis metropolis = new Metropolis();
    metropolis.setTemp(0);
    metropolis.setOptimistic(false);
    metropolis.setNumIterations(numTrials);
    GroundStateRecorder recorder = metropolis.runGroundState(this);
    if (recorder.getGroundState() != null) {
      setState(recorder.getGroundState());
    }
    return getValue();
  }

  /** A change of state by one delta; reversed through a snapshot taken before it. */
  private class Event implements IMetropolisEvent {

    private final Object m_Delta;
    private Object m_Undo;

    private Event(Object delta) {
      m_Delta = delta;
    }

    public double getDelta() {
      return getScore(getSampleForDelta(m_Delta)) - getValue();
    }

    public void trigger() {
      m_Undo = getSnapshot(m_Undo);
      applyDelta(m_Delta);
    }

    public double triggerGetDelta() {
      double oldValue = getValue();
      trigger();
      return getValue() - oldValue;
    }

    public void reverse() {
      setState(m_Undo);
    }
  }
}
