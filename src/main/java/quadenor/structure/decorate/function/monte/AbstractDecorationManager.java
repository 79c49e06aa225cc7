package quadenor.structure.decorate.function.monte;

import java.util.Arrays;
import java.util.Random;

import quadenor.engine.monte.metropolis.IAllowsMetropolis;
import quadenor.engine.monte.metropolis.IMetropolisEvent;
import quadenor.structure.decorate.function.ce.FastAppliedCE;

/**
 * What the decoration managers share: the applied expansion whose sigma states the moves change,
 * the value tracked through the moves, snapshots of the sigma states, and the event that changes
 * one or two sigma sites.
 */
abstract class AbstractDecorationManager implements IAllowsMetropolis {

  protected static final Random RANDOM = new Random();

  protected final FastAppliedCE m_AppliedCE;
  private double m_Value;
  /** The chemical potentials the tracked value was last computed with */
  private double[] m_ChemPots;
  private final Move m_Move = new Move();

  /**
   * @param appliedCE the decorated supercell the moves change
   */
  protected AbstractDecorationManager(FastAppliedCE appliedCE) {
    m_AppliedCE = appliedCE;
    resetValue();
  }

  private void resetValue() {
    m_Value = m_AppliedCE.getValue();
    m_ChemPots = m_AppliedCE.getChemPots();
  }

  /**
   * @return the value of the applied expansion, as tracked through the moves since the state was
   *     last set or the chemical potentials last changed
   */
  public double getValue() {
    if (!Arrays.equals(m_ChemPots, m_AppliedCE.getChemPots())) {
      resetValue();
    }
    return m_Value;
  }

  /**
   * @param template an int[] to reuse, or null
   * @return the sigma states of the supercell
   */
  public Object getSnapshot(Object template) {
    return m_AppliedCE.getQuickSigmaStates((int[]) template);
  }

  /**
   * @param snapshot sigma states from {@link #getSnapshot(Object)}
   */
  public void setState(Object snapshot) {
    m_AppliedCE.setSigmaStates((int[]) snapshot);
    resetValue();
  }

  /**
   * @return a move that does nothing and that Metropolis rejects
   */
  protected IMetropolisEvent getNullMove() {
    return getMove(new int[0], new int[0]);
  }

  /**
   * @param sigmaIndices the sigma sites the move changes
   * @param newStates their new states
   * @return the move, a reused object
   */
  protected IMetropolisEvent getMove(int[] sigmaIndices, int[] newStates) {
    m_Move.m_SigmaIndices = sigmaIndices;
    m_Move.m_NewStates = newStates;
    m_Move.m_OldStates = new int[sigmaIndices.length];
    for (int siteNum = 0; siteNum < sigmaIndices.length; siteNum++) {
      m_Move.m_OldStates[siteNum] = m_AppliedCE.getQuickSigmaState(sigmaIndices[siteNum]);
    }
    return m_Move;
  }

  /**
   * Called after the sigma sites of a move have been set, either way.
   *
   * @param sigmaIndices the sites
   * @param oldStates their states before
   */
  protected void statesChanged(int[] sigmaIndices, int[] oldStates) {
  }

  /**
   * Sets some sigma sites to new states; the delta is the change of the applied expansion's value.
   * A move of no sites has a NaN delta.
   */
  private class Move implements IMetropolisEvent {

    private int[] m_SigmaIndices;
    private int[] m_OldStates;
    private int[] m_NewStates;
    private double m_Delta;

    public void trigger() {
      triggerGetDelta();
    }

    public double getDelta() {
      double delta = triggerGetDelta();
      reverse();
      return delta;
    }

    public double triggerGetDelta() {
      if (m_SigmaIndices.length == 0) {
        return Double.NaN;
      }
      m_Delta = 0;
      for (int siteNum = 0; siteNum < m_SigmaIndices.length; siteNum++) {
        m_Delta += m_AppliedCE.setSigmaStateGetDelta(m_SigmaIndices[siteNum], m_NewStates[siteNum]);
      }
      statesChanged(m_SigmaIndices, m_OldStates);
      m_Value += m_Delta;
      return m_Delta;
    }

    public void reverse() {
      if (m_SigmaIndices.length == 0) {
        return;
      }
      for (int siteNum = m_SigmaIndices.length - 1; siteNum >= 0; siteNum--) {
        m_AppliedCE.setSigmaState(m_SigmaIndices[siteNum], m_OldStates[siteNum]);
      }
      statesChanged(m_SigmaIndices, m_NewStates);
      m_Value -= m_Delta;
    }
  }
}
