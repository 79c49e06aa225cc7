package quadenor.util.arrays;

/**
 * A mixed-radix counter over states {d_0, ..., d_n-1} with 0 <= d_i < numStates[i]. Digit 0
 * varies fastest: the flat index of a state is sum_i d_i * prod_{j<i} numStates[j].
 */
public class ArrayIndexer {

  private final int[] m_NumStates;
  private final int m_NumAllowedStates;

  /**
   * @param numStatesPerDimension the radix of each digit (a radix of 0 means no states)
   */
  public ArrayIndexer(int[] numStatesPerDimension) {
    m_NumStates = numStatesPerDimension.clone();
    int product = 1;
    for (int numStates : m_NumStates) {
      product *= numStates;
    }
    m_NumAllowedStates = product;
  }

  /**
   * @return the number of digits
   */
  public int numDimensions() {
    return m_NumStates.length;
  }

  /**
   * @return the number of states: the product of the radices
   */
  public int numAllowedStates() {
    return m_NumAllowedStates;
  }

  /**
   * @return a new state with every digit 0
   */
  public int[] getInitialState() {
    return new int[m_NumStates.length];
  }

  /**
   * Advances the state in place to the next one, digit 0 fastest.
   *
   * @param state the state to advance
   * @return false when the state wrapped past the last state (it is then all zeros)
   */
  public boolean increment(int[] state) {
    for (int i = 0; i < state.length; i++) {
      if (++state[i] < m_NumStates[i]) {
        return true;
      }
      state[i] = 0;
    }
    return false;
  }

  /**
   * @param value a flat index in [0, numAllowedStates())
   * @return the digits of that index
   */
  public int[] splitValue(int value) {
    int[] result = new int[m_NumStates.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = value % m_NumStates[i];
      value /= m_NumStates[i];
    }
    return result;
  }

  /**
   * @param value any flat index; it is first wrapped into [0, numAllowedStates())
   * @return the digits of the wrapped index
   */
  public int[] splitValueBounded(int value) {
    return splitValue(Math.floorMod(value, m_NumAllowedStates));
  }

  /**
   * @param state digits within their radices
   * @return the flat index of the state
   */
  public int joinValues(int[] state) {
    int result = 0;
    for (int i = state.length - 1; i >= 0; i--) {
      result = result * m_NumStates[i] + state[i];
    }
    return result;
  }

  /**
   * @param state any digits; each is first wrapped modulo its radix
   * @return the flat index of the wrapped state
   */
  public int joinValuesBounded(int[] state) {
    int result = 0;
    for (int i = state.length - 1; i >= 0; i--) {
      result = result * m_NumStates[i] + Math.floorMod(state[i], m_NumStates[i]);
    }
    return result;
  }

  /**
   * Decides which states a filtered search accepts.
   */
  public interface Filter {

    /**
     * @param state a state
     * @return -1 if the state is acceptable, otherwise the highest digit position whose partial
     *         assignment already fails
     */
    int getBranchIndex(int[] state);
  }

  /**
   * Thrown when a timed search runs out of time.
   */
  public static class TimeOutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what timed out
     */
    public TimeOutException(String message) {
      super(message);
    }
  }
}
