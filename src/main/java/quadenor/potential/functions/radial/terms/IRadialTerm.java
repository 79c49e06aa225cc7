package quadenor.potential.functions.radial.terms;

import quadenor.structure.Structure;

public interface IRadialTerm
{
  /**
   * return the distance beyond which the energy is zeroed
   */
  public double getCutoff();

  /**
   * Compute the raw value of the potential function at the given separation
   * (must return 0 beyond the cutoff), and the sequence of radial derivatives
   * at the given distance.
   */
  public double getValue(Structure.Site site, double distance);

  /**
   * Derivatives are built from the value and lower derivatives passed in, so callers pass
   * getValue's result for the same site and distance.
   */
  public double getRadialDerivative(Structure.Site site, double value, double distance);

  public double getRadialSecondDerivative(Structure.Site site, double value,
      double ddr, double distance);

  public double getRadialThirdDerivative(Structure.Site site, double value, double ddr,
      double d2dr2, double distance);
}
