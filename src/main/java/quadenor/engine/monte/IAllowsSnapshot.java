package quadenor.engine.monte;

/**
 * A system whose state can be saved and restored.
 */
public interface IAllowsSnapshot {

  /**
   * @param template an earlier snapshot that may be reused to hold this one, or null
   * @return a copy of the current state
   */
  public Object getSnapshot(Object template);

  /**
   * Restores a state given by {@link #getSnapshot(Object)}.
   *
   * @param snapshot the state to restore
   */
  public void setState(Object snapshot);
}
