/*
 * An event that can be applied, report or apply-and-report its value change, and be undone.
 */
package quadenor.engine.monte.metropolis;

public interface IMetropolisEvent {
  public void trigger();
  public double getDelta();
  public double triggerGetDelta();
  public void reverse();
}
