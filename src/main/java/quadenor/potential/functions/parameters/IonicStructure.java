package quadenor.potential.functions.parameters;

import java.util.ArrayList;
import java.util.Collections;

import quadenor.Species;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

/**
 * A two-species ionic prototype (sites of the species "cation" and "anion"), used as a target for
 * fitting a repulsion A exp(-beta r). Its energy is a screened Coulomb sum
 * 14.4 q_i q_j exp(-d r) / r over all ion pairs plus A exp(-beta r) over cation-anion pairs, with
 * charges q = valence x oxidation-to-charge factor. The structure is scaled isotropically so that
 * its shortest cation-anion distance is a given bond length.
 */
public class IonicStructure extends Structure {

  private static final double COULOMB_CONSTANT = 14.39964388;

  /** Pairs are summed up to this distance (Angstroms) in the scaled structure. */
  private static final double SUM_CUTOFF = 10;

  private final boolean[] m_IsAnion;
  private final int m_NumCations;
  private final double m_ShortestBond;
  private final int m_NumShortestBonds;

  private int m_AnionValence = -1;
  private double m_ScreeningFactor = 1 / 0.52;
  private double m_OxidationToCharge = 1;

  private double m_PairBondLength = Double.NaN;
  private double[] m_PairDistances;
  private int[] m_PairNumAnions;

  /**
   * Creates the prototype from sites of the species "cation" and "anion".
   *
   * @param builder the structure
   */
  public IonicStructure(StructureBuilder builder) {
    super(builder);
    Species anion = Species.get("anion");
    m_IsAnion = new boolean[numDefiningSites()];
    int numCations = 0;
    for (int siteNum = 0; siteNum < m_IsAnion.length; siteNum++) {
      m_IsAnion[siteNum] = getSiteSpecies(siteNum) == anion;
      if (!m_IsAnion[siteNum]) { numCations++; }
    }
    m_NumCations = numCations;

    // The shortest cation-anion distance, and the number of such bonds per cell
    double searchRadius = 0;
    for (Vector vector : getCellVectors()) { searchRadius += vector.length(); }
    ArrayList<Double> bonds = new ArrayList<Double>();
    for (int siteNum = 0; siteNum < m_IsAnion.length; siteNum++) {
      if (m_IsAnion[siteNum]) { continue; }
      for (Site image : getNearbySites(getSiteCoords(siteNum), searchRadius, false)) {
        if (m_IsAnion[image.getIndex()]) { bonds.add(image.distanceFrom(getDefiningSite(siteNum))); }
      }
    }
    m_ShortestBond = Collections.min(bonds);
    int numShortest = 0;
    for (double bond : bonds) {
      if (bond < m_ShortestBond + CartesianBasis.getPrecision()) { numShortest++; }
    }
    m_NumShortestBonds = numShortest;
  }

  /**
   * Sets the anion valence (for example -1 or -2); the cation valence follows from neutrality.
   *
   * @param valence the anion valence
   */
  public void setAnionValence(int valence) { m_AnionValence = valence; }

  /**
   * Sets the inverse screening radius d of the Coulomb term.
   *
   * @param d inverse screening radius in 1/Angstroms
   */
  public void setScreeningFactor(double d) { m_ScreeningFactor = d; }

  /**
   * Sets the factor that turns valences into charges.
   *
   * @param factor the oxidation-to-charge factor
   */
  public void setOxidationToCharge(double factor) { m_OxidationToCharge = factor; }

  /**
   * Returns the cation valence that makes the prototype neutral.
   *
   * @return double cation valence
   */
  public double getCationValence() {
    return -m_AnionValence * (double) (m_IsAnion.length - m_NumCations) / m_NumCations;
  }

  /**
   * Returns the valence of a shortest cation-anion bond: the cation valence shared over the cation's
   * nearest anions.
   *
   * @return double bond valence
   */
  public double getBondValence() { return getCationValence() * m_NumCations / m_NumShortestBonds; }

  /**
   * Returns the number of shortest cation-anion bonds per cell.
   *
   * @return int number of bonds
   */
  public int numShortestBonds() { return m_NumShortestBonds; }

  /**
   * Returns the energy per cell with the shortest cation-anion distance scaled to bondLength.
   *
   * @param bondLength the shortest cation-anion distance in Angstroms
   * @param energyScale the repulsion energy A in eV
   * @param distanceFactor the repulsion decay beta in 1/Angstroms
   * @return double energy in eV
   */
  public double getEnergy(double bondLength, double energyScale, double distanceFactor) {
    setPairs(bondLength);
    double energy = 0;
    for (int pairNum = 0; pairNum < m_PairDistances.length; pairNum++) {
      double r = m_PairDistances[pairNum];
      energy += 0.5 * getChargeProduct(pairNum) * COULOMB_CONSTANT * Math.exp(-m_ScreeningFactor * r) / r;
      if (m_PairNumAnions[pairNum] == 1) { energy += 0.5 * energyScale * Math.exp(-distanceFactor * r); }
    }
    return energy;
  }

  /**
   * Returns the derivative of the energy per cell with respect to an isotropic scale factor, at
   * the size where the shortest cation-anion distance is bondLength.
   *
   * @param bondLength the shortest cation-anion distance in Angstroms
   * @param energyScale the repulsion energy A in eV
   * @param distanceFactor the repulsion decay beta in 1/Angstroms
   * @param parameterGradient if not null, filled with the derivatives of the result with respect
   *        to ln A and beta
   * @return double dE/d(scale) in eV
   */
  public double getScaleDerivative(double bondLength, double energyScale, double distanceFactor, double[] parameterGradient) {
    setPairs(bondLength);
    double derivative = 0;
    double dLnA = 0;
    double dBeta = 0;
    for (int pairNum = 0; pairNum < m_PairDistances.length; pairNum++) {
      double r = m_PairDistances[pairNum];
      // r d/dr of q q' K exp(-d r) / r
      derivative -= 0.5 * getChargeProduct(pairNum) * COULOMB_CONSTANT * Math.exp(-m_ScreeningFactor * r) * (m_ScreeningFactor * r + 1) / r;
      if (m_PairNumAnions[pairNum] == 1) {
        double repulsion = 0.5 * energyScale * Math.exp(-distanceFactor * r);
        derivative -= distanceFactor * r * repulsion;
        dLnA -= distanceFactor * r * repulsion;
        dBeta += (distanceFactor * r - 1) * r * repulsion;
      }
    }
    if (parameterGradient != null) {
      parameterGradient[0] = dLnA;
      parameterGradient[1] = dBeta;
    }
    return derivative;
  }

  /**
   * Returns the second derivative of the energy per cell with respect to an isotropic scale factor,
   * at the size where the shortest cation-anion distance is bondLength.
   *
   * @param bondLength the shortest cation-anion distance in Angstroms
   * @param energyScale the repulsion energy A in eV
   * @param distanceFactor the repulsion decay beta in 1/Angstroms
   * @param parameterGradient if not null, filled with the derivatives of the result with respect
   *        to ln A and beta
   * @return double d2E/d(scale)2 in eV
   */
  public double getScaleSecondDerivative(double bondLength, double energyScale, double distanceFactor, double[] parameterGradient) {
    setPairs(bondLength);
    double derivative = 0;
    double dLnA = 0;
    double dBeta = 0;
    for (int pairNum = 0; pairNum < m_PairDistances.length; pairNum++) {
      double r = m_PairDistances[pairNum];
      // r^2 d2/dr2 of q q' K exp(-d r) / r
      double dr = m_ScreeningFactor * r;
      derivative += 0.5 * getChargeProduct(pairNum) * COULOMB_CONSTANT * Math.exp(-dr) * (dr * dr + 2 * dr + 2) / r;
      if (m_PairNumAnions[pairNum] == 1) {
        double repulsion = 0.5 * energyScale * Math.exp(-distanceFactor * r);
        double br = distanceFactor * r;
        derivative += br * br * repulsion;
        dLnA += br * br * repulsion;
        dBeta += (2 - br) * br * r * repulsion;
      }
    }
    if (parameterGradient != null) {
      parameterGradient[0] = dLnA;
      parameterGradient[1] = dBeta;
    }
    return derivative;
  }

  private double getChargeProduct(int pairNum) {
    double cationCharge = getCationValence() * m_OxidationToCharge;
    double anionCharge = m_AnionValence * m_OxidationToCharge;
    switch (m_PairNumAnions[pairNum]) {
      case 0: return cationCharge * cationCharge;
      case 1: return cationCharge * anionCharge;
      default: return anionCharge * anionCharge;
    }
  }

  /**
   * Lists the distances of all ordered pairs (defining site, other site or image) within the sum
   * cutoff, scaled to the given bond length, with the number of anions in each pair.
   */
  private void setPairs(double bondLength) {
    if (bondLength == m_PairBondLength) { return; }
    double scale = bondLength / m_ShortestBond;
    ArrayList<double[]> pairs = new ArrayList<double[]>();
    for (int siteNum = 0; siteNum < numDefiningSites(); siteNum++) {
      Site site = getDefiningSite(siteNum);
      for (Site image : getNearbySites(site.getCoords(), SUM_CUTOFF / scale, false)) {
        int numAnions = (m_IsAnion[siteNum] ? 1 : 0) + (m_IsAnion[image.getIndex()] ? 1 : 0);
        pairs.add(new double[] {image.distanceFrom(site) * scale, numAnions});
      }
    }
    m_PairDistances = new double[pairs.size()];
    m_PairNumAnions = new int[pairs.size()];
    for (int pairNum = 0; pairNum < m_PairDistances.length; pairNum++) {
      m_PairDistances[pairNum] = pairs.get(pairNum)[0];
      m_PairNumAnions[pairNum] = (int) pairs.get(pairNum)[1];
    }
    m_PairBondLength = bondLength;
  }
}
