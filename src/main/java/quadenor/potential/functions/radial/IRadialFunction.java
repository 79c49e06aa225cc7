package quadenor.potential.functions.radial;

/**
 * A radial function of distance alone, with its own cutoff.
 */
public interface IRadialFunction
{
  /**
   * returns the value of the radial function at the given distance
   */
  public double getValue(double distance);

  /**
   * Distance beyond which getValue is expected to return zero.
   */
  public double getCutoff();
}
