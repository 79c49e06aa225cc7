package quadenor.engine.monte;

/**
 * A recorder that keeps nothing, for equilibration runs.
 */
public class DummyRecorder implements IRecorder {

  /**
   * Does nothing.
   */
  public void recordNewState(double value) {
  }

  /**
   * Does nothing.
   */
  public void recordEndState(double value, int numIterations) {
  }
}
