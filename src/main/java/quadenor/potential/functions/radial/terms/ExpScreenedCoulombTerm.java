/*
 * Computes a per-site screened Coulomb pair energy, charge × constant × exp(-r/screeningRadius)/r,
 * shifted so it is exactly zero at the cutoff and zero beyond it. Each derivative method takes the
 * shifted value, and any lower derivatives, from earlier calls for the same site and distance, and
 * adds the offset back to rebuild the unshifted energy. RadialFunction gives the same shape for a
 * fixed pair of charges and uses the enclosing cutoff and screening radius.
 */
package quadenor.potential.functions.radial.terms;

import quadenor.potential.functions.radial.IRadialFunction;
import quadenor.structure.Structure;
import quadenor.util.arrays.ArrayUtils;

/**
 *         The electrostatic interaction between charged atoms is
 *         described by pair-wise 1/rij Coulomb interactions, screened
 *         by exp(-rij / screeningRadius)
 */
public class ExpScreenedCoulombTerm
    implements IRadialTerm
{
  private double[] m_ChargeBySite;
  private double[] m_CutoffOffsetsBySite;
  private double m_Cutoff = 15.0;
  private double m_ScreeningRadius = 0.6; // radius at which the coulomb power
  // drops by 1/e

  private double m_TestCharge = 1.0; // charge by which to scale all the
  // charges
  private double m_ConstantTerm = m_TestCharge * 14.39964388;

  public ExpScreenedCoulombTerm(double cutoff, double screeningRadius,
      double[] chargeBySite, double charge)
  {
    m_ChargeBySite = ArrayUtils.copyArray(chargeBySite);
    m_ScreeningRadius = screeningRadius;
    m_Cutoff = cutoff;
    m_TestCharge = charge;
    m_ConstantTerm = m_TestCharge * 14.39964388;
    m_CutoffOffsetsBySite = new double[chargeBySite.length];
    for (int index = 0; index < m_CutoffOffsetsBySite.length; index++)
    {
      // The offset array is still all zeros here, so getValue returns the raw energy at the
      // cutoff; once it is stored, getValue(index, cutoff) returns exactly 0.
      m_CutoffOffsetsBySite[index] = getValue(index, cutoff);
    }
  }

  public double getCutoff()
  {
    return m_Cutoff;
  }

  public double getValue(Structure.Site site, double distance)
  {
    return getValue(site.getIndex(), distance);
  }

  public double getValue(int siteIndex, double distance)
  {
    // A distance equal to the cutoff still goes through the formula and gives 0 after the offset;
    // only larger distances return early.
    if (distance > m_Cutoff) return 0;
    double charge = m_ChargeBySite[siteIndex];
    double offset = m_CutoffOffsetsBySite[siteIndex];
    return charge * m_ConstantTerm * Math.exp(-distance / m_ScreeningRadius)
        / distance - offset;
  }

  public double getRadialDerivative(Structure.Site site, double value, double distance)
  {
    // Past the cutoff the value is 0, and so are its derivatives.
    if (distance > m_Cutoff) return 0;
    // With f = k·exp(-r/B)/r, f' = -(1/B + 1/r)·f; the offset is added back because value arrives
    // already shifted.
    double ddr = -(1 / m_ScreeningRadius + 1 / distance) * (value + m_CutoffOffsetsBySite[site.getIndex()]);
    return ddr;
  }

  public double getRadialSecondDerivative(Structure.Site site, double value, double ddr,
      double distance)
  {
    // Past the cutoff the value is 0, and so are its derivatives.
    if (distance > m_Cutoff) return 0;
    double charge = m_ChargeBySite[site.getIndex()];
    double invB = 1 / m_ScreeningRadius;
    double invR = 1 / distance;
    // Differentiating f' gives f'' = -(1/B + 1/r)·f' + f/r², so ddr must come from
    // getRadialDerivative.
    double d2dr2 = (-invB - invR) * ddr + invR * invR * (value + m_CutoffOffsetsBySite[site.getIndex()]);
    return d2dr2;
  }

  public double getRadialThirdDerivative(Structure.Site site, double value, double ddr,
      double d2dr2, double distance)
  {
    // Past the cutoff the value is 0, and so are its derivatives.
    if (distance > m_Cutoff) return 0;
    double invB = 1 / m_ScreeningRadius;
    double invR = 1 / distance;
    // d/dr of f/r² is f'/r² - 2f/r³ and d/dr of the first term adds f'/r², hence two ddr/r² terms.
    double d3dr3 = invR * invR * ddr + (-invB - invR) * d2dr2
        - 2 * (invR * invR * invR * (value + m_CutoffOffsetsBySite[site.getIndex()])) + invR * invR * ddr;
    return d3dr3;
  }

  public IRadialFunction getRadialFunction(double charge1, double charge2)
  {
    return new RadialFunction(charge1, charge2);
  }

  public class RadialFunction
      implements IRadialFunction
  {
    private double m_FunctionOffset;
    private double m_FunctionConstantTerm;

    protected RadialFunction(double charge1, double charge2)
    {
      // Uses the product of both charges and not the test charge.
      m_FunctionConstantTerm = charge1 * charge2 * 14.39964388;
      // m_FunctionOffset is still 0 here, so this stores the raw pair energy at the cutoff.
      m_FunctionOffset = getValue(m_Cutoff);
    }

    public double getValue(double distance)
    {
      if (distance > m_Cutoff) return 0;
      return m_FunctionConstantTerm * Math.exp(-distance / m_ScreeningRadius)
          / distance - m_FunctionOffset;
    }

    public double getCutoff()
    {
      return m_Cutoff;
    }
  }
}
