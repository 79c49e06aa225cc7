/*
 * Runs a Metropolis acceptance loop over an IAllowsMetropolis system for a set number of
 * iterations at temperature kT, tracking the system value from event deltas rather than re-reading
 * it. Every public run method first sets m_Value, from the system or from a value the caller
 * supplies, then hands off to runBodyAndRecordKnownValue. That loop tells an IRecorder about each
 * accepted state and how many iterations it lasted. setTemp and setNumIterations should be called
 * before running, and getFinalValue reads the value left after the last run.
 */
package quadenor.engine.monte.metropolis;

import java.util.Random;

import quadenor.engine.monte.BasicRecorder;
import quadenor.engine.monte.DummyRecorder;
import quadenor.engine.monte.GroundStateRecorder;
import quadenor.engine.monte.IRecorder;

public class Metropolis {
  
  /**
   * One generator, shared by all instances, supplies every acceptance draw.
   */
  private static final Random m_Generator = new Random();
  
  /**
   * When true, each event is applied before its delta is known and is reversed if rejected. When
   * false, the delta is computed first and the event is applied only once accepted.
   */
  private boolean m_RunOptimistic = true;
  
  private int m_NumIterations;
  private double m_kT;
  
  /**
   * Running value shared by the run methods and the loop; after a run it holds the last accepted
   * value.
   */
  private double m_Value;
  
  
  
  public BasicRecorder runBasic(IAllowsMetropolis struc) {
    return (BasicRecorder) runBodyAndRecord(struc, new BasicRecorder());
  }
  /**
   * The caller's value is taken as the current one and the system is not asked.
   */
  public BasicRecorder runBasic(IAllowsMetropolis struc, double knownValue) {
    m_Value = knownValue;
    return (BasicRecorder) runBodyAndRecordKnownValue(struc, new BasicRecorder());
  }
  
  /**
   * Reads the start value straight from the system, without the NaN check that runBodyAndRecord
   * applies.
   */
  public DummyRecorder runEquilibration(IAllowsMetropolis struc) {
    m_Value = struc.getValue();
    return (DummyRecorder) runBodyAndRecordKnownValue(struc, new DummyRecorder());
  }
  public DummyRecorder runEquilibration(IAllowsMetropolis struc, double knownValue) {
    m_Value = knownValue;
    return (DummyRecorder) runBodyAndRecordKnownValue(struc, new DummyRecorder());
  }
  
  public GroundStateRecorder runGroundState(IAllowsMetropolis struc) {
    return (GroundStateRecorder) runBodyAndRecord(struc, new GroundStateRecorder(struc));
  }
  
  public IRecorder run(IAllowsMetropolis system, IRecorder rec) {
    return runBodyAndRecord(system, rec);
  }
  public IRecorder run(IAllowsMetropolis system, IRecorder rec, double knownValue) {
    m_Value = knownValue;
    return runBodyAndRecordKnownValue(system, rec);
  }
  
  protected IRecorder runBodyAndRecordKnownValue(IAllowsMetropolis system, IRecorder rec) {
    // Times a positive delta, this gives the log of the acceptance probability. With kT of zero it
    // becomes negative infinity, so every uphill move is rejected.
    final double dCoeff = -1.0 / m_kT;
    
    double delta;
    int iter;
    IMetropolisEvent event;
    
    // Starts at -1 so the first state's duration counts iteration 0.
    int lastFlipIter = -1;
    
    rec.recordNewState(m_Value);
    
    for (iter = 0; iter < m_NumIterations; iter++) {
      event = system.getRandomEvent();
      
      try {
        // A NullPointerException, whether from a null event or from inside the event, is rethrown
        // with the event in the message.
        delta = (m_RunOptimistic ? event.triggerGetDelta() : event.getDelta());
      } catch (NullPointerException e) {
        throw new RuntimeException("Bad event created in Metropolis run: " + event, e);
      }
        
      // A NaN delta counts as a rejection; in optimistic mode the event that was already applied
      // is undone.
      if (Double.isNaN(delta)) {
        if (m_RunOptimistic) event.reverse();
        continue;
      }
        
      // Moves with zero or negative delta are always accepted. An uphill move is kept with
      // probability exp(-delta/kT), since 1 - nextDouble lies in (0, 1]. For example, kT 1 and
      // delta 1 accept when the draw falls below about 0.37.
      if ( (delta > 0.0) && (Math.exp(dCoeff * delta) < (1.0 - m_Generator.nextDouble()))) {
        if (m_RunOptimistic) event.reverse();
        continue;
      }
      
      // In non-optimistic mode the accepted event is applied only now.
      if (!m_RunOptimistic) event.trigger();
      // Closes the previous state with the number of iterations it lasted. For example, accepts at
      // iterations 2 and 5 give durations 3 and 3.
      rec.recordEndState(m_Value, iter - lastFlipIter);
      lastFlipIter = iter;
      
      // An infinite value cannot be corrected by adding deltas, so it is read again from the
      // system.
      if (Double.isInfinite(m_Value))
        m_Value = system.getValue();
      else
        m_Value += delta;
      
      rec.recordNewState(m_Value);
    }
    
    // Closes the last state with the iterations since the last accept. Ten iterations with the
    // last accept at 7 record 2, and with no accepts they record 10. An accept on the final
    // iteration leaves nothing to record.
    if (m_NumIterations - lastFlipIter - 1 > 0) {
      rec.recordEndState(m_Value, m_NumIterations - lastFlipIter - 1);
    }
    
    return rec;
  }
  protected IRecorder runBodyAndRecord(IAllowsMetropolis gen, IRecorder rec) {
    m_Value = gen.getValue();
    // A NaN start would make every later sum NaN, so it is refused before the loop.
    if (Double.isNaN(m_Value)) throw new RuntimeException("Initial value for Metropolis algorithm is not a number!");
    return runBodyAndRecordKnownValue(gen, rec);
    
  }
  
  
  
  public void setOptimistic(boolean optimistic) {m_RunOptimistic = optimistic;}
  public boolean getOptimistic() {return m_RunOptimistic;}
  
  /**
   * The value is used directly as kT, in the same units as the values and deltas.
   */
  public void setTemp(double temp) {m_kT = temp;}
  public double getTemp() {return m_kT;}
  
  public void setNumIterations(int num) {m_NumIterations = num;}
  public int getNumIterations() {return m_NumIterations;}
  
  public double getFinalValue() {return m_Value;}
}
