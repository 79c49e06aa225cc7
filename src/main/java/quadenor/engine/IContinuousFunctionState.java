package quadenor.engine;

/**
 * A point in a continuous parameter space together with the value of a function there and its
 * gradient: the unit a minimizer works on. States are immutable; moving to another point gives a
 * new state of the same class, so minimizer results can be cast back to the caller's class.
 */
public interface IContinuousFunctionState {

  /**
   * Returns the number of parameters.
   *
   * @return int number of parameters
   */
  public int numParameters();

  /**
   * Returns the parameters of this state, mapped so that any real value is allowed.
   *
   * @param template array to fill, or null for a new one
   * @return double[] the filled array
   */
  public double[] getUnboundedParameters(double[] template);

  /**
   * Returns the gradient of the value with respect to the unbounded parameters.
   *
   * @param template array to fill, or null for a new one
   * @return double[] the filled array
   */
  public double[] getUnboundedGradient(double[] template);

  /**
   * Returns a new state of the same class at the given unbounded parameters.
   *
   * @param parameters the unbounded parameters
   * @return IContinuousFunctionState the new state
   */
  public IContinuousFunctionState setUnboundedParameters(double[] parameters);

  /**
   * Returns the value of the function at this state.
   *
   * @return double value
   */
  public double getValue();
}
