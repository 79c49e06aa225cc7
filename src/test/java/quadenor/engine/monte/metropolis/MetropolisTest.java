/*
 * Checks Metropolis sampling on a periodic ring of Ising spins whose events flip one spin. A
 * single spin in a field tests the average, mean square and acceptance ratio against exact
 * Boltzmann weights under both optimistic settings. An antiferromagnetic ring of six tests that
 * the ground-state recorder keeps the lowest state and that it can be restored.
 */
package quadenor.engine.monte.metropolis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import quadenor.engine.monte.BasicRecorder;
import quadenor.engine.monte.GroundStateRecorder;

public class MetropolisTest {

  /** A ring of spins with energy J * sum s_i s_(i+1) + h * sum s_i; events flip one spin. */
  private static class Ring implements IAllowsMetropolis {
    private final int[] m_Spins;
    private final double m_J;
    private final double m_H;
    /**
     * The fixed seed makes the sequence of chosen sites repeat from run to run.
     */
    private final Random m_Random = new Random(3);

    Ring(int numSpins, double j, double h) {
      m_Spins = new int[numSpins];
      java.util.Arrays.fill(m_Spins, 1);
      m_J = j;
      m_H = h;
    }

    public double getValue() {
      double value = 0;
      for (int i = 0; i < m_Spins.length; i++) {
        value += m_J * m_Spins[i] * m_Spins[(i + 1) % m_Spins.length] + m_H * m_Spins[i];
      }
      return value;
    }

    public IMetropolisEvent getRandomEvent() {
      final int site = m_Random.nextInt(m_Spins.length);
      return new IMetropolisEvent() {
        public double getDelta() {
          int n = m_Spins.length;
          // Flipping s changes the energy by -2 s (J (left + right) + h). A single spin gets no
          // neighbour term because its self-bond J s s equals J either way.
          int neighbours = (n == 1) ? 0 : m_Spins[(site + 1) % n] + m_Spins[(site + n - 1) % n];
          return -2 * m_Spins[site] * (m_J * neighbours + m_H);
        }
        public void trigger() {
          m_Spins[site] = -m_Spins[site];
        }
        public double triggerGetDelta() {
          double delta = getDelta();
          trigger();
          return delta;
        }
        // A flip is its own inverse, so reversing repeats it.
        public void reverse() {
          trigger();
        }
      };
    }

    public Object getSnapshot(Object template) {
      return m_Spins.clone();
    }

    public void setState(Object snapshot) {
      // Copies into the existing array, so events already created keep acting on the live spins.
      System.arraycopy((int[]) snapshot, 0, m_Spins, 0, m_Spins.length);
    }
  }

  @Test
  public void averagesAndAcceptanceFollowTheBoltzmannWeights() {
    // one spin, h = 0.5: the levels -0.5 and +0.5 differ by 1 = kT
    double p = Math.exp(-1) / (1 + Math.exp(-1));
    for (boolean optimistic : new boolean[] {true, false}) {
      Metropolis metropolis = new Metropolis();
      metropolis.setTemp(1);
      metropolis.setNumIterations(200000);
      metropolis.setOptimistic(optimistic);
      Ring spin = new Ring(1, 0, 0.5);
      BasicRecorder recorder = metropolis.runBasic(spin);
      assertEquals(-0.5 + p, recorder.getAverageValue(), 0.01);
      assertEquals(0.25, recorder.getAverageSquaredValue(), 1E-12);
      // up moves are accepted with exp(-1), down moves always
      assertEquals((1 - p) * Math.exp(-1) + p, recorder.getTriggerRatio(), 0.01);
      assertEquals(spin.getValue(), metropolis.getFinalValue(), 1E-9);
    }
  }

  @Test
  public void groundStateRecorderKeepsTheLowestState() {
    // antiferromagnetic ring of 6: the alternating states have energy -6
    Ring ring = new Ring(6, 1, 0);
    Metropolis metropolis = new Metropolis();
    metropolis.setTemp(0.5);
    metropolis.setNumIterations(5000);
    GroundStateRecorder recorder = metropolis.runGroundState(ring);
    assertEquals(-6, recorder.getMinValue(), 1E-12);
    ring.setState(recorder.getGroundState());
    assertEquals(-6, ring.getValue(), 1E-12);
    int[] state = (int[]) ring.getSnapshot(null);
    int first = state[0];
    // Either sign may lead the alternating pattern.
    assertArrayEquals(new int[] {first, -first, first, -first, first, -first}, state);
  }
}
