package quadenor.structure.decorate.function.monte;

import quadenor.structure.decorate.function.ce.FastAppliedCE;

/**
 * Canonical moves: two sigma sites that each allow the other's species swap them. The value is the applied expansion's, tracked through the accepted moves.
 * Only the overall composition of the sigma sites is kept.
 */
public class DecorationCrossCanonicalManager extends DecorationCanonicalManager {

  /**
   * @param appliedCE the decorated supercell the moves change
   */
  public DecorationCrossCanonicalManager(FastAppliedCE appliedCE) {
    super(appliedCE, true);
  }
}
