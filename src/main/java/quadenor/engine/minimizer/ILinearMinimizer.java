package quadenor.engine.minimizer;

import quadenor.engine.IContinuousFunctionState;

/**
 * Minimizes a function along a line through a state.
 */
public interface ILinearMinimizer {

  /**
   * Sets the length of the first trial step along the line.
   *
   * @param step trial step length
   */
  public void setInitialStep(double step);

  /**
   * Sets the precision of the search: positions along the line closer than this are not told apart.
   *
   * @param step minimum step length
   */
  public void setMinAllowedStep(double step);

  /**
   * Sets the largest distance the search may move from its start.
   *
   * @param step maximum step length
   */
  public void setMaxAllowedStep(double step);

  /**
   * Minimizes along the negative gradient of the given state.
   *
   * @param start the starting state
   * @return IContinuousFunctionState the lowest state found
   */
  public IContinuousFunctionState minimize(IContinuousFunctionState start);

  /**
   * Minimizes along the given direction (its length does not matter).
   *
   * @param start the starting state
   * @param direction direction in the unbounded parameter space
   * @return IContinuousFunctionState the lowest state found
   */
  public IContinuousFunctionState minimize(IContinuousFunctionState start, double[] direction);

  /**
   * Returns the lowest state found by the last search: the start itself if nothing lower was found.
   *
   * @return IContinuousFunctionState the minimum state
   */
  public IContinuousFunctionState getMinimumState();
}
