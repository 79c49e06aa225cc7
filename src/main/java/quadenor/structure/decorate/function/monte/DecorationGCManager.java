package quadenor.structure.decorate.function.monte;

import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

/**
 * Grand-canonical moves: a random sigma site takes a random other allowed species. The value is the applied expansion's, tracked through the accepted moves.
 */
public class DecorationGCManager extends AbstractDecorationManager {

  /**
   * @param appliedCE the decorated supercell the moves change
   */
  public DecorationGCManager(FastAppliedCE appliedCE) {
    super(appliedCE);
  }

  /**
   * @return a move that gives a random sigma site a random other allowed species; its delta
   *     includes the change of the chemical-potential term
   */
  public IMetropolisEvent getRandomEvent() {
    if (m_AppliedCE.numSigmaSites() == 0) {
      return getNullMove();
    }
    int sigmaIndex = RANDOM.nextInt(m_AppliedCE.numSigmaSites());
    int numStates = m_AppliedCE.numAllowedSpecies(sigmaIndex);
    int newState = (m_AppliedCE.getQuickSigmaState(sigmaIndex) + 1 + RANDOM.nextInt(numStates - 1)) % numStates;
    return getMove(new int[] {sigmaIndex}, new int[] {newState});
  }
}
