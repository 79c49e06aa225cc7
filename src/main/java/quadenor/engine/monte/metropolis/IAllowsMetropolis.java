/*
 * Contract for a system that can be snapshotted, reports its current value and supplies random
 * events.
 */
package quadenor.engine.monte.metropolis;

import quadenor.engine.monte.IAllowsSnapshot;

public interface IAllowsMetropolis extends IAllowsSnapshot {
  public double getValue();
  public IMetropolisEvent getRandomEvent();
}
