/*
 * Builds a per-site short-range repulsion A·exp(-b·r), shifted so it is zero at the cutoff and
 * beyond. The main constructor gets a pair distance for the diffusing element and each site's
 * element, scales it, and turns it into A and b either by interpolation formulas from Params or by
 * a fit to seven static reference ionic structures, with fitted results kept in a static cache. It
 * then rescales b by electronegativity and only afterwards computes the cutoff offsets. The
 * derivative methods chain, each taking the value or lower derivative returned by the previous
 * call.
 */
package quadenor.potential.functions.radial.terms;

import java.util.HashMap;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.LinearBasis;
import quadenor.potential.functions.parameters.ExponentialParameterOptimizer;
import quadenor.potential.functions.parameters.IonicStructure;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.arrays.ArrayUtils;

/**
 *         The short-range exponential repulsion between charged atoms is
 *         described by simple A * exp(-bR)
 */
public class ExponentialTerm
    implements IRadialTerm
{
  private final Params m_Params;
  private double m_Cutoff = 15.0;

  private double[] m_EnergyScaleBySite; // Energy scale per site (A)
  private double[] m_DistanceFactorBySite; // Energy distance factor per site (b)
  /**
   * Per-site A·exp(-b·cutoff), subtracted so each site's energy is 0 at the cutoff; its length
   * also sets numSites.
   */
  private double[] m_CutoffOffsetsBySite;

  public ExponentialTerm(double cutoff, Element diffuserElement,
      Structure structure, boolean[] isLikeCharge)
  {
    // The boolean array given here fills the cation-anion slot of the full constructor, and
    // settings come from a Params built with no Parameters object.
    this(cutoff, diffuserElement, structure, isLikeCharge, new Params(null));
  }

  public ExponentialTerm(double cutoff, Element diffuserElement,
      Structure structure, boolean[] isCationAnion, Params params)
  {
    m_Params = params;
    m_Cutoff = cutoff;
    m_CutoffOffsetsBySite = new double[structure.numDefiningSites()];
    m_EnergyScaleBySite = new double[structure.numDefiningSites()];
    m_DistanceFactorBySite = new double[structure.numDefiningSites()];

    // Local to this constructor and keyed by Species, so A and b are worked out once per species.
    HashMap parametersBySpecie = new HashMap();

    double oxidationToCharge = m_Params.getOxidationToChargeFactor();

    for (int index = 0; index < m_CutoffOffsetsBySite.length; index++)
    {
      Species structSpecies = structure.getSiteSpecies(index);
      double[] parameters = (double[]) parametersBySpecie.get(structSpecies);
      // Only the first site of each species computes parameters; later sites of that species reuse
      // the stored array, so like-charge scaling is decided by that first site's flag alone.
      if (parameters == null)
      {
        try
        {
          // Any exception from the distance lookup through the fit is rethrown below as a
          // RuntimeException.
          double rij = OxidationAnalyzer.getRValue(diffuserElement,
              structSpecies.getElement());

          // Fluorine pairs use their own Rij scaling factor
          double rijFactor = (diffuserElement != Element.fluorine)
              && (structSpecies.getElement() != Element.fluorine)
              ? m_Params.getRIJFactor()
              : m_Params.getFluorineRIJFactor();

          // With the default factors, an rij of 2.0 becomes 1.42 (factor 0.71), or 1.66 (factor
          // 0.83) when either element is fluorine.
          rij *= rijFactor;

          // Both branches return {A, b} with A already exponentiated.
          parameters = (m_Params.interpolateRepulsionParams())
              ? interpolateParams(rij)
              : findParametersFromBV(rij, m_Params.getCoulombScreeningRadius(),
                  oxidationToCharge);

          // Scale the repulsion for like charges
          if (!isCationAnion[index])
            parameters[0] *= params.getLikeChargeFactor();

          parametersBySpecie.put(structSpecies, parameters);
        }
        catch (Exception e)
        {
          throw new RuntimeException(
              "Error building exponential term: " + e.toString(), e);
        }
      }
      // Index 0 is always A and index 1 is always b, for both parameter sources.
      m_EnergyScaleBySite[index] = parameters[0];
      m_DistanceFactorBySite[index] = parameters[1];
    }

    // Now scale the repulsion widths based on the electronegativity of the
    // diffusing element
    scaleRepulsions(diffuserElement, structure, isCationAnion);

    // This runs after scaleRepulsions has changed b and while the offset array is still zero, so
    // getValue(index, cutoff) returns the raw energy with the final A and b; afterwards each site
    // is 0 at the cutoff.
    for (int index = 0; index < m_CutoffOffsetsBySite.length; index++)
    {
      m_CutoffOffsetsBySite[index] = getValue(index, cutoff);
    }
  }

  /**
   * Interpolate parameters as a function of Rij
   */
  protected double[] interpolateParams(double rij)
  {
    // With the defaults and rij = 2: ln A = 4.8658 + 3.1989·2 ≈ 11.264, so A ≈ 7.8e4, and b =
    // 1/(0.16869 + 0.00440·2) ≈ 5.63.
    double[] parameters = new double[2];
    parameters[0] = Math
        .exp(m_Params.getLogEnergyIntercept() + m_Params.getLogEnergySlope()
            * rij); // A interpolation
    parameters[1] = 1
        / (m_Params.getRadiusIntercept() + m_Params.getRadiusSlope() * rij); // b
                                                                             // interpolation
    return parameters;
  }

  /**
   * Takes A and b directly, with no species lookup, like-charge factor or electronegativity
   * scaling; numSites comes from distanceFactorBySite, so energyScaleBySite must be at least that
   * long.
   */
  public ExponentialTerm(double cutoff, double[] energyScaleBySite,
      double[] distanceFactorBySite, Params params)
  {
    m_Params = params;
    m_Cutoff = cutoff;
    m_EnergyScaleBySite = ArrayUtils.copyArray(energyScaleBySite);
    m_DistanceFactorBySite = ArrayUtils.copyArray(distanceFactorBySite);
    m_CutoffOffsetsBySite = new double[distanceFactorBySite.length];
    for (int index = 0; index < m_CutoffOffsetsBySite.length; index++)
    {
      m_CutoffOffsetsBySite[index] = getValue(index, cutoff);
    }
  }

  /**
   * Changes only b, in place, for each selected site.
   */
  protected void scaleRepulsions(Element diffuser, Structure structure,
      boolean[] isCationAnion)
  {
    // Now let's scale the repulsion by adjusting the distance factor (effective
    // repulsion width) using the
    // difference in electronegativity between each structure element and O and
    // S and the diffuser
    // element
    double oEneg = Element.oxygen.getElectronegativityPaulingCRC();
    double sEneg = Element.sulfur.getElectronegativityPaulingCRC();
    double oEnegDiff = Math
        .abs(oEneg - diffuser.getElectronegativityPaulingCRC());
    double sEnegDiff = Math
        .abs(sEneg - diffuser.getElectronegativityPaulingCRC());
    for (int siteNum = 0; siteNum < numSites(); siteNum++)
    {
      // Cation-anion sites are always scaled; other sites only when scaleLikeCharges is true.
      if (isCationAnion[siteNum]
          || m_Params.scaleLikeCharges()) // If cation-anion pair or like
                                          // charges are scaled
      {
        Species spec = structure.getDefiningSite(siteNum).getSpecies();
        double electronegativity = spec.getElement()
            .getElectronegativityPaulingCRC();
        double eNegDiff = Math
            .abs(electronegativity - diffuser.getElectronegativityPaulingCRC());

        // now get the distance scale for this element of the material using
        // linear interpolation between the O and S values
        double oValue = m_Params.getRepulsionDistanceScaleOxygen();
        double sValue = m_Params.getRepulsionDistanceScaleSulfur();

        // Linear in eNegDiff: it gives oValue when eNegDiff equals oEnegDiff and sValue when it
        // equals sEnegDiff, so the two reference differences must not be equal. Halfway between,
        // with defaults 0.54 and 1, value is 0.77.
        double value = (oValue * (eNegDiff - sEnegDiff)
            + sValue * (oEnegDiff - eNegDiff)) / (oEnegDiff - sEnegDiff);

        Status.detail("Scaling width of exponential repulsion for " + spec
            + " by factor of " + value + ".");

        // b is divided by value: with value 0.54, a b of 5 becomes about 9.26, giving a narrower
        // repulsion.
        double factor = 1 / value;
        double oldScale = getDistanceScale(siteNum);
        double newScale = oldScale * factor;
        setDistanceScale(siteNum, newScale);
      }
    }
  }

  public int numSites()
  {
    return m_CutoffOffsetsBySite.length;
  }

  public double getEnergyScale(int siteNum)
  {
    return m_EnergyScaleBySite[siteNum];
  }

  /**
   * Setters change A or b but not the cutoff offsets, so after a change the energy at the cutoff
   * need not be 0.
   */
  public void setEnergyScale(int siteNum, double value)
  {
    m_EnergyScaleBySite[siteNum] = value;
  }

  public double getDistanceScale(int siteNum)
  {
    return m_DistanceFactorBySite[siteNum];
  }

  public void setDistanceScale(int siteNum, double value)
  {
    m_DistanceFactorBySite[siteNum] = value;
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
    // Example: A = 1000, b = 3, r = 2 gives 1000·exp(-6) ≈ 2.479. At a cutoff of 15 the offset is
    // 1000·exp(-45), far smaller.
    if (distance > m_Cutoff)
      return 0;
    double energyScale = m_EnergyScaleBySite[siteIndex];
    double distanceScale = m_DistanceFactorBySite[siteIndex];
    double offset = m_CutoffOffsetsBySite[siteIndex];
    return energyScale * Math.exp(-distance * distanceScale) - offset;
  }

  public double getRadialDerivative(Structure.Site site, double value, double distance)
  {
    if (distance > m_Cutoff)
      return 0;
    double distanceScale = m_DistanceFactorBySite[site.getIndex()];
    // f' = -b·f for f = A·exp(-b·r), with f the value passed in plus the cutoff offset.
    double ddr = -(value + m_CutoffOffsetsBySite[site.getIndex()]) * distanceScale;
    return ddr;
  }

  public double getRadialSecondDerivative(Structure.Site site, double value, double ddr,
      double distance)
  {
    double distanceScale = m_DistanceFactorBySite[site.getIndex()];
    // For the exponential f'' = -b·f'. There is no cutoff check, but when ddr comes from
    // getRadialDerivative it is already 0 past the cutoff, so this is 0 too.
    double d2dr2 = -ddr * distanceScale;
    return d2dr2;
  }

  public double getRadialThirdDerivative(Structure.Site site, double value, double ddr,
      double d2dr2, double distance)
  {
    double distanceScale = m_DistanceFactorBySite[site.getIndex()];
    // f''' = -b·f'', which is likewise 0 past the cutoff when d2dr2 comes from the chain.
    double d3dr3 = -d2dr2 * distanceScale;
    return d3dr3;
  }

  /**
   * Static cache shared by all instances: screening radius → (rij → {A, b}), keyed by boxed
   * Doubles, so only exactly equal values hit; oxidationToCharge is not part of the key.
   */
  protected static HashMap KNOWN_PARAMETERS = new HashMap();

  public static double[] findParametersFromBV(double rij,
      double screeningRadius, double oxidationToCharge)
  {
    HashMap parametersForRadius = (HashMap) KNOWN_PARAMETERS
        .get(new Double(screeningRadius));
    // A hit for both keys skips the fit entirely.
    if (parametersForRadius != null)
    {
      double[] returnArray = (double[]) parametersForRadius
          .get(new Double(rij));
      if (returnArray != null) return ArrayUtils.copyArray(returnArray);
    }

    double d = 1 / screeningRadius; // inverse screening radius
    // The shared static reference structures are set to this call's inverse screening radius and
    // oxidation-to-charge factor before the optimizer, which is given this same array, fits them.
    for (int structNum = 0; structNum < IONIC_STRUCTURES.length; structNum++)
    {
      IONIC_STRUCTURES[structNum].setScreeningFactor(d);
      IONIC_STRUCTURES[structNum].setOxidationToCharge(oxidationToCharge);
    }

    // Param 0 = ln(A) (Energy Scale)
    // Param 1 = B (Distance factor)
    double lnAStart = 3.2413188312806707 * rij + 4.796764429823778;
    // Starting guesses. For rij = 2: ln A = 3.24132·2 + 4.79676 ≈ 11.279 and b = 5.15 + 9·0.05802
    // ≈ 5.672.
    double bStart = 5.15 + (5 - rij) * (5 - rij) * 0.058020993251455565;
    double[] parameters = new double[]
      {lnAStart, bStart};

    // Now compute them for this particular Rij
    ExponentialParameterOptimizer optimizer = new ExponentialParameterOptimizer(
        IONIC_STRUCTURES, rij);

    // The fit works on ln(A) in slot 0; getUnboundedParameters writes the minimum back into the
    // same array, and slot 0 is exponentiated below so the caller gets A itself.
    ExponentialParameterOptimizer.State minState = optimizer
        .getMinState(parameters);
    minState.getUnboundedParameters(parameters);
    Status.detail(
        "Repulsion parameters for Rij = " + rij + ": ");
    // The logged RMS error is the square root of the minimum state's value.
    Status.detail(
        "  RMS Error for Rij = " + rij + ": "
            + Math.sqrt(minState.getValue()));
    parameters[0] = Math.exp(parameters[0]);
    Status.detail("  A = " + parameters[0]);
    Status.detail("  B = " + parameters[1]);
    Status.detail("  d = " + 1 / d);
    // The per-radius map is made on the first miss for that radius and reused afterwards.
    if (parametersForRadius == null)
    {
      parametersForRadius = new HashMap();
      KNOWN_PARAMETERS.put(new Double(screeningRadius), parametersForRadius);
    }
    parametersForRadius.put(new Double(rij), ArrayUtils.copyArray(parameters));
    return parameters;
  }

  /**
   * These structures are for fitting to an ionic potential
   */
  protected static IonicStructure[] IONIC_STRUCTURES = new IonicStructure[7];

  /**
   * Seven reference cells built from generic "cation" and "anion" species, with site coordinates
   * in the direct basis of each cell's vectors. Each cell gets a fresh StructureBuilder so its
   * sites do not carry into the next. Only the anion valence is set on each.
   */
  static
  {
    // NaCl
    Species cation = Species.get("cation");
    Species anion = Species.get("anion"); // Arbitrary names for the species
                                          // of each charge

    StructureBuilder builder = new StructureBuilder();
    Vector[] cellVectors = new Vector[]
      { new Vector(new double[]
        { 0, 0.5, 0.5 }), new Vector(new double[]
        { 0.5, 0, 0.5 }), new Vector(new double[]
        { 0.5, 0.5, 0 }) };
    builder.setCellVectors(cellVectors);
    LinearBasis directBasis = new LinearBasis(cellVectors);

    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);
    builder.addSite(
        new Coordinates(new double[]
          { 0.5, 0.5, 0.5 }, directBasis), anion);

    // One cation and one anion on the face-centred primitive cell, anion valence -1.
    IONIC_STRUCTURES[0] = new IonicStructure(builder);
    IONIC_STRUCTURES[0].setAnionValence(-1);

    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 0, 0.5, 0.5 }), new Vector(new double[]
        { 0.5, 0, 0.5 }), new Vector(new double[]
        { 0.5, 0.5, 0 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);
    builder.addSite(new Coordinates(new double[]
      { 0.25, 0.25, 0.25 }, directBasis), anion);

    // Same cell, with the anion at a quarter of the diagonal and valence -2.
    IONIC_STRUCTURES[1] = new IonicStructure(builder);
    IONIC_STRUCTURES[1].setAnionValence(-2);

    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 1, 0, 0 }), new Vector(new double[]
        { 0, 1, 0 }), new Vector(new double[]
        { 0, 0, 1 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);

    builder.addSite(
        new Coordinates(new double[]
          { 0.5, 0, 0 }, directBasis), anion);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0.5, 0 }, directBasis), anion);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0.5 }, directBasis), anion);

    // One cation and three anions in a unit cubic cell, valence -2.
    IONIC_STRUCTURES[2] = new IonicStructure(builder);
    IONIC_STRUCTURES[2].setAnionValence(-2);

    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 0, 0.5, 0.5 }), new Vector(new double[]
        { 0.5, 0, 0.5 }), new Vector(new double[]
        { 0.5, 0.5, 0 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);

    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);
    builder.addSite(new Coordinates(new double[]
      { 0.25, 0.25, 0.25 }, directBasis), anion);

    builder.addSite(new Coordinates(new double[]
      { 0.75, 0.75, 0.75 }, directBasis), anion);

    // One cation and two anions on the face-centred primitive cell, valence -1.
    IONIC_STRUCTURES[3] = new IonicStructure(builder);
    IONIC_STRUCTURES[3].setAnionValence(-1);

    // CsCl B2
    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 1, 0, 0 }), new Vector(new double[]
        { 0, 1, 0 }), new Vector(new double[]
        { 0, 0, 1 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);

    builder.addSite(new Coordinates(new double[]
      { 0.5, 0.5, 0.5 }, directBasis), anion);

    IONIC_STRUCTURES[4] = new IonicStructure(builder);
    IONIC_STRUCTURES[4].setAnionValence(-1);

    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 0, 0.5, 0.5 }), new Vector(new double[]
        { 0.5, 0, 0.5 }), new Vector(new double[]
        { 0.5, 0.5, 0 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);

    builder.addSite(
        new Coordinates(new double[]
          { 0.25, 0.25, 0.25 }, directBasis), cation);

    builder.addSite(new Coordinates(new double[]
      { 0.125, 0.125, 0.125 }, directBasis), anion);
    builder.addSite(new Coordinates(new double[]
      { 0.625, 0.125, 0.125 }, directBasis), anion);
    builder.addSite(new Coordinates(new double[]
      { 0.125, 0.625, 0.125 }, directBasis), anion);
    builder.addSite(new Coordinates(new double[]
      { 0.125, 0.125, 0.625 }, directBasis), anion);

    // Two cations and four anions, valence -2.
    IONIC_STRUCTURES[5] = new IonicStructure(builder);
    IONIC_STRUCTURES[5].setAnionValence(-2);

    builder = new StructureBuilder();
    cellVectors = new Vector[]
      { new Vector(new double[]
        { 1, 0, 0 }), new Vector(new double[]
        { 0, 1, 0 }), new Vector(new double[]
        { 0, 0, 1 }) };
    builder.setCellVectors(cellVectors);
    directBasis = new LinearBasis(cellVectors);
    builder.addSite(
        new Coordinates(new double[]
          { 0, 0, 0 }, directBasis), cation);

    builder.addSite(
        new Coordinates(new double[]
          { 0.0, 0.5, 0.5 }, directBasis), cation);
    builder.addSite(
        new Coordinates(new double[]
          { 0.5, 0.0, 0.5 }, directBasis), cation);
    builder.addSite(
        new Coordinates(new double[]
          { 0.5, 0.5, 0.0 }, directBasis), cation);

    builder.addSite(new Coordinates(new double[]
      { 0.25, 0.25, 0.25 }, directBasis), anion);
    builder.addSite(new Coordinates(new double[]
      { 0.75, 0.75, 0.75 }, directBasis), anion);

    // Four cations and two anions in a unit cubic cell, valence -2.
    IONIC_STRUCTURES[6] = new IonicStructure(builder);
    IONIC_STRUCTURES[6].setAnionValence(-2);
  }

  /**
   * Named settings for this term; each getter reads one key through ParameterParser.
   */
  public static class Params
      extends
        ParameterParser
  {

    /**
     * Values are stored as strings and handed to ParameterParser through getDefaultValues.
     */
    protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap();

    static
    {
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_LOG_ENERGY_SLOPE",
          new String[]
            {"3.198916241"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_LOG_ENERGY_INTERCEPT",
          new String[]
            {"4.865797929"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_RADIUS_SLOPE",
          new String[]
            {"0.004397213"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_RADIUS_INTERCEPT",
          new String[]
            {"0.168685103"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_LIKE_CHARGE_FACTOR",
          new String[]
            {"0.71"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_SCALE_LIKE_CHARGES",
          new String[]
            {"false"});
      DEFAULT_PARAMS.put("POTENTIAL_REPULSION_RADIUS_SCALE_OXYGEN",
          new String[]
            {"0.54"});
      DEFAULT_PARAMS.put("POTENTIAL_REPULSION_RADIUS_SCALE_SULFUR",
          new String[]
            {"1"});
      DEFAULT_PARAMS.put("POTENTIAL_INTERPOLATE_REPULSION_PARAMS",
          new String[]
            {"false"});
      DEFAULT_PARAMS.put("COULOMB_SCREENING_RADIUS",
          new String[]
            {"0.52"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_BV_RIJ_FACTOR",
          new String[]
            {"0.71"});
      DEFAULT_PARAMS.put("EXPONENTIAL_TERM_FLUORINE_BV_RIJ_FACTOR",
          new String[]
            {"0.83"});
      DEFAULT_PARAMS.put("OXIDATION_TO_CHARGE_FACTOR",
          new String[]
            {"0.7"});
    }

    public Params(Parameters params)
    {
      super(params);
    }

    // A exponential term parameters
    public double getLogEnergySlope()
    {
      return doubleValue("EXPONENTIAL_TERM_LOG_ENERGY_SLOPE");
    }

    public double getLogEnergyIntercept()
    {
      return doubleValue("EXPONENTIAL_TERM_LOG_ENERGY_INTERCEPT");
    }

    // b exponential term parameters
    public double getRadiusSlope()
    {
      return doubleValue("EXPONENTIAL_TERM_RADIUS_SLOPE");
    }

    public double getRadiusIntercept()
    {
      return doubleValue("EXPONENTIAL_TERM_RADIUS_INTERCEPT");
    }

    // Scale the repulsion energy between like charges by this factor
    public double getLikeChargeFactor()
    {
      // With the default 0.71, A for a site that is not cation-anion is multiplied by 0.71.
      return doubleValue("EXPONENTIAL_TERM_LIKE_CHARGE_FACTOR");
    }

    // linear interpolation coefficients to get the appropriate repulsion term
    // scaling between the range of O and S, based on the electronegativity of
    // the diffusing species
    public double getRepulsionDistanceScaleOxygen()
    {
      return doubleValue("POTENTIAL_REPULSION_RADIUS_SCALE_OXYGEN");
    }

    public double getRepulsionDistanceScaleSulfur()
    {
      return doubleValue("POTENTIAL_REPULSION_RADIUS_SCALE_SULFUR");
    }

    // Interpolate the repulsion parameters as a function of Rij (true) or fit
    // them to the ionic structures (false)
    public boolean interpolateRepulsionParams()
    {
      // When false, the default, A and b come from the fit to the reference structures.
      return isTrue("POTENTIAL_INTERPOLATE_REPULSION_PARAMS");
    }

    // Scale the repulsion between like charges by the value of the appropriate
    // linear repul. distance scaling term
    public boolean scaleLikeCharges()
    {
      return isTrue("EXPONENTIAL_TERM_SCALE_LIKE_CHARGES");
    }

    // Radius at which the coulomb charge is reduced by 1/e
    public double getCoulombScreeningRadius()
    {
      // Used only on the fitting path, both as the cache key and, inverted, as the screening
      // factor.
      return doubleValue("COULOMB_SCREENING_RADIUS");
    }

    public double getRIJFactor()
    {
      // Multiplies rij when neither element is fluorine.
      return doubleValue("EXPONENTIAL_TERM_BV_RIJ_FACTOR");
    }

    public double getFluorineRIJFactor()
    {
      return doubleValue("EXPONENTIAL_TERM_FLUORINE_BV_RIJ_FACTOR");
    }

    public double getOxidationToChargeFactor()
    {
      // Passed to the reference structures before each fit; it is not part of the cache key.
      return doubleValue("OXIDATION_TO_CHARGE_FACTOR");
    }

    protected HashMap<String, String[]> getDefaultValues()
    {
      return DEFAULT_PARAMS;
    }

  }
}
