package quadenor.structure.decorate.function.monte;

import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

/**
 * Canonical moves: two sigma sites that each allow the other's species swap them. The value is the applied expansion's, tracked through the accepted moves.
 */
public class DecorationCrossCanonicalManager implements IAllowsMetropolis {

  /**
   * @param appliedCE the decorated supercell the moves change
   */
  public DecorationCrossCanonicalManager(FastAppliedCE appliedCE) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  public double getValue() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  public IMetropolisEvent getRandomEvent() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  public Object getSnapshot(Object template) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  public void setState(Object snapshot) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }
}
