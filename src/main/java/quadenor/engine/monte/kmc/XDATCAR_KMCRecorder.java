/*
 * Behaves like BasicKMCRecorder: each time passed to recordEndState is added to the inherited
 * total, and recordNewState does nothing. The constructor ignores its argument.
 */
package quadenor.engine.monte.kmc;

import quadenor.io.vasp.XDATCAR;
import quadenor.structure.decorate.function.AppliedDecorationFunction;

public class XDATCAR_KMCRecorder extends BasicKMCRecorder {
  
  private XDATCAR m_XDATCAR;

  public XDATCAR_KMCRecorder(AppliedDecorationFunction mobile) {
  }
  
  public void recordNewState() {}
  public void recordEndState(IKMCEvent event, double time) {
    this.time += time;
  }
}
