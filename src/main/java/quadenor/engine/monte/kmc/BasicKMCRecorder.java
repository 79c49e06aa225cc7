/*
 * Adds each time passed to recordEndState to a running total that getTime returns; recordNewState
 * does nothing.
 */
package quadenor.engine.monte.kmc;

public class BasicKMCRecorder implements IKMCRecorder {

  double time = 0.0;
  
  public void recordNewState() {}
  public void recordEndState(IKMCEvent event, double time) {
    this.time += time;
  }
  
  public double getTime() {
    return time;
  }
}
