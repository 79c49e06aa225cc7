/*
 * An event that can be triggered and reports its rate.
 */
package quadenor.engine.monte.kmc;

public interface IKMCEvent {
  public void trigger();
  public double getRate();
}
