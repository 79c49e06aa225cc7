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
   * Sets every digit below the given position to its largest value, so that the next increment
   * leaves the branch of states sharing the digits at positions index and above.
   *
   * @param index a digit position
   * @param state the state to change in place
   */
  public void branchEnd(int index, int[] state) {
    for (int i = 0; i < index; i++) {
      state[i] = m_NumStates[i] - 1;
    }
  }

  /**
   * @param filters the filters every returned state must pass
   * @param timeOutMillis the time allowed for the search, in milliseconds
   * @return the first state (in increment order) that passes all filters, or null if none does
   * @throws TimeOutException if the time runs out first (at once if timeOutMillis is not positive)
   */
  public int[] getInitialState(Filter[] filters, long timeOutMillis) throws TimeOutException {
    long startTime = System.currentTimeMillis();
    checkTime(startTime, timeOutMillis);
    for (int numStates : m_NumStates) {
      if (numStates == 0) {
        return null;
      }
    }
    int[] state = getInitialState();
    if (passes(state, filters, filters.length)) {
      return state;
    }
    return advance(state, filters, startTime, timeOutMillis, filters.length) ? state : null;
  }

  /**
   * Advances the state in place to the next state that passes all filters; a filter's branch
   * index skips every state sharing the failing digits.
   *
   * @param state the state to advance
   * @param filters the filters
   * @return false if no later state passes
   */
  public boolean increment(int[] state, Filter[] filters) {
    try {
      return increment(state, filters, Long.MAX_VALUE, filters.length);
    } catch (TimeOutException e) {
      throw new IllegalStateException(e); // No time limit, so this cannot happen
    }
  }

  /**
   * Advances the state in place to the next state that passes all filters, within a time limit.
   * The branch index of each of the first numForced filters skips the whole failing branch; a
   * later filter that rejects a state skips only that state.
   *
   * @param state the state to advance
   * @param filters the filters
   * @param timeOutMillis the time allowed, in milliseconds
   * @param numForced the number of leading filters whose branch indices are followed
   * @return false if no later state passes
   * @throws TimeOutException if the time runs out first (at once if timeOutMillis is not positive)
   */
  public boolean increment(int[] state, Filter[] filters, long timeOutMillis, int numForced)
      throws TimeOutException {
    long startTime = System.currentTimeMillis();
    checkTime(startTime, timeOutMillis);
    return advance(state, filters, startTime, timeOutMillis, numForced);
  }

  private boolean advance(int[] state, Filter[] filters, long startTime, long timeOutMillis,
      int numForced) throws TimeOutException {
    while (increment(state)) {
      if (passes(state, filters, numForced)) {
        return true;
      }
      checkTime(startTime, timeOutMillis);
    }
    return false;
  }

  /** Applies the filters in order; the first rejection ends its branch (see increment). */
  private boolean passes(int[] state, Filter[] filters, int numForced) {
    for (int filterNum = 0; filterNum < filters.length; filterNum++) {
      int branchIndex = filters[filterNum].getBranchIndex(state);
      if (branchIndex >= 0) {
        if (filterNum < numForced) {
          branchEnd(branchIndex, state);
        }
        return false;
      }
    }
    return true;
  }

  private static void checkTime(long startTime, long timeOutMillis) throws TimeOutException {
    if (timeOutMillis <= 0 || System.currentTimeMillis() - startTime > timeOutMillis) {
      throw new TimeOutException("Search timed out after " + timeOutMillis + " milliseconds.");
    }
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
