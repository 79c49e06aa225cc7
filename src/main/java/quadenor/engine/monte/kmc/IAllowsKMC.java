/*
 * Contract for a system that can be snapshotted, supplies a random event and reports a total rate.
 */
package quadenor.engine.monte.kmc;

import quadenor.engine.monte.IAllowsSnapshot;

public interface IAllowsKMC extends IAllowsSnapshot {
  public IKMCEvent getRandomEvent();
  public double getTotalRate();
}
