package quadenor.engine.monte;

/**
 * Keeps the iteration-weighted averages of a Metropolis run and the fraction of accepted moves.
 */
public class BasicRecorder implements IRecorder {

  private int m_NumStates = 0;
  private long m_NumIterations = 0;
  private double m_ValueSum = 0;
  private double m_SquaredValueSum = 0;

  /**
   * Counts the new state.
   */
  public void recordNewState(double value) {
    m_NumStates++;
  }

  /**
   * Adds the state's value, weighted by the iterations it lasted, to the sums.
   */
  public void recordEndState(double value, int numIterations) {
    m_NumIterations += numIterations;
    m_ValueSum += value * numIterations;
    m_SquaredValueSum += value * value * numIterations;
  }

  /**
   * @return accepted moves per iteration: the states after the first, over all iterations
   */
  public double getTriggerRatio() {
    return (m_NumStates - 1.0) / m_NumIterations;
  }

  /**
   * @return the average value over all iterations
   */
  public double getAverageValue() {
    return m_ValueSum / m_NumIterations;
  }

  /**
   * @return the average squared value over all iterations
   */
  public double getAverageSquaredValue() {
    return m_SquaredValueSum / m_NumIterations;
  }
}
