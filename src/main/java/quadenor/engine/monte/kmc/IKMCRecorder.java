/*
 * Callbacks made at each new state and at each end state, the latter with its event and a time
 * value.
 */
package quadenor.engine.monte.kmc;

public interface IKMCRecorder {
  public void recordNewState();
  public void recordEndState(IKMCEvent event, double watiTime);
}
