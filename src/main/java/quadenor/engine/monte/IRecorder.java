package quadenor.engine.monte;

/**
 * Watches a Metropolis run: each accepted state is announced when it begins and again, with the
 * number of iterations it lasted, when it ends.
 */
public interface IRecorder {

  /**
   * @param value the value of the state the system has just entered
   */
  public void recordNewState(double value);

  /**
   * @param value the value of the state that ends
   * @param numIterations the number of iterations the state lasted
   */
  public void recordEndState(double value, int numIterations);
}
