package quadenor.engine.monte;

/**
 * A {@link BasicRecorder} that also keeps a snapshot of the lowest-valued state seen.
 */
public class GroundStateRecorder extends BasicRecorder {

  private final IAllowsSnapshot m_System;
  private double m_MinValue = Double.POSITIVE_INFINITY;
  private Object m_GroundState;

  /**
   * @param system the system whose states are recorded; it must be in the announced state when
   *     {@link #recordNewState(double)} is called
   */
  public GroundStateRecorder(IAllowsSnapshot system) {
    m_System = system;
  }

  /**
   * Counts the state and takes a snapshot if its value is the lowest so far.
   */
  public void recordNewState(double value) {
    super.recordNewState(value);
    if (value < m_MinValue) {
      m_MinValue = value;
      m_GroundState = m_System.getSnapshot(m_GroundState);
    }
  }

  /**
   * @return the snapshot of the lowest-valued state, or null if no state had a finite value
   */
  public Object getGroundState() {
    return m_GroundState;
  }

  /**
   * @return the lowest value seen
   */
  public double getMinValue() {
    return m_MinValue;
  }
}
