package quadenor.potential.oxidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import quadenor.Element;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.structure.Structure;

/**
 * Assigns oxidation states to the defining sites of a structure.
 * <p>
 * Anions are found first, in order of decreasing electronegativity: a site is an anion if its
 * element has a common negative state and none of its nearest neighbours is an anion already (so
 * S is an anion in Li2S but a cation in Li2SO4). Anions take their common negative state. The
 * cations are then assigned by one of these methods:
 * <ul>
 * <li>average: cations with a single common state take it; the other (multivalent) cations share
 * the remaining charge equally per site, so the structure is neutral.</li>
 * <li>polyion: as average, but the centres of polyanions (a non-metal whose nearest neighbours are
 * anions at bonding distance, as P in PO4) take their highest common state first.</li>
 * <li>likely: integer states from each element's common states, neutral where possible and
 * closest to the average; with symmetry all sites of an orbit share a state, otherwise sites with
 * the larger bond-valence sums take the higher states.</li>
 * <li>bond valence: the bond-valence sums sum_j exp((R0_ij - r_ij) / b) over the neighbours of
 * opposite type, negative for anions.</li>
 * </ul>
 * Sites whose element has no tabulated states (vacancies, noble gases) get 0.
 */
public class OxidationAnalyzer {

  /**
   * Element data: symbol, common states (positive ascending, then negative), bond-valence radius
   * as a cation (R0 of its oxide minus the O radius 0.70; "-" if none) and as an anion ("-" if none).
   */
  private static final String[] ELEMENT_DATA = {
    "H 1,-1 0.18 -", "Li 1 0.766 -", "Be 2 0.681 -", "B 3 0.671 -", "C 4 0.690 -",
    "N 3,5,-3 0.732 0.84", "O -2 - 0.70", "F -1 - 0.59", "Na 1 1.103 -", "Mg 2 0.993 -",
    "Al 3 0.951 -", "Si 4 0.924 -", "P 3,5,-3 0.904 -", "S 4,6,-2 0.924 1.17", "Cl 1,3,5,7,-1 0.932 1.09",
    "K 1 1.432 -", "Ca 2 1.267 -", "Sc 3 1.149 -", "Ti 2,3,4 1.115 -", "V 2,3,4,5 1.08 -",
    "Cr 2,3,6 1.024 -", "Mn 2,3,4 1.06 -", "Fe 2,3 1.05 -", "Co 2,3 0.99 -", "Ni 2,3 0.954 -",
    "Cu 1,2 0.979 -", "Zn 2 1.004 -", "Ga 3 1.03 -", "Ge 4 1.048 -", "As 3,5,-3 1.067 -",
    "Se 4,6,-2 1.11 1.30", "Br 1,5,-1 - 1.24", "Rb 1 1.563 -", "Sr 2 1.418 -", "Y 3 1.319 -",
    "Zr 4 1.237 -", "Nb 3,5 1.211 -", "Mo 3,4,6 1.207 -", "Ru 3,4 1.134 -", "Rh 3 1.091 -",
    "Pd 2,4 1.092 -", "Ag 1 1.105 -", "Cd 2 1.204 -", "In 3 1.202 -", "Sn 2,4 1.205 -",
    "Sb 3,5 1.242 -", "Te 4,6,-2 1.277 1.50", "I 1,5,7,-1 1.30 1.46", "Cs 1 1.717 -", "Ba 2 1.585 -",
    "La 3 1.472 -", "Ce 3,4 1.40 -", "Pr 3 1.438 -", "Nd 3 1.417 -", "Sm 3 1.388 -",
    "Eu 2,3 1.376 -", "Gd 3 1.365 -", "Tb 3 1.349 -", "Dy 3 1.336 -", "Ho 3 1.325 -",
    "Er 3 1.316 -", "Tm 3 1.30 -", "Yb 3 1.285 -", "Lu 3 1.271 -", "Hf 4 1.223 -",
    "Ta 5 1.220 -", "W 4,6 1.217 -", "Re 4,7 1.27 -", "Os 4 1.20 -", "Ir 4 1.17 -",
    "Pt 2,4 1.18 -", "Au 1,3 1.19 -", "Hg 1,2 1.272 -", "Tl 1,3 1.30 -", "Pb 2,4 1.412 -",
    "Bi 3,5 1.394 -", "Th 4 1.467 -", "U 4,6 1.375 -",
  };

  /** Non-metals that can be the centre of a polyanion. */
  private static final String[] POLYION_CENTRES = {"B", "C", "N", "Si", "P", "S", "Se", "Cl", "Ge", "As", "Br", "Te", "I"};

  private static final HashMap<Element, int[]> STATES = new HashMap<Element, int[]>();
  private static final HashMap<Element, Double> CATION_RADII = new HashMap<Element, Double>();
  private static final HashMap<Element, Double> ANION_RADII = new HashMap<Element, Double>();

  static {
    for (String line : ELEMENT_DATA) {
      String[] fields = line.split(" ");
      Element element = Element.getElement(fields[0]);
      String[] stateFields = fields[1].split(",");
      int[] states = new int[stateFields.length];
      for (int i = 0; i < states.length; i++) { states[i] = Integer.parseInt(stateFields[i]); }
      STATES.put(element, states);
      if (!fields[2].equals("-")) { CATION_RADII.put(element, Double.parseDouble(fields[2])); }
      if (!fields[3].equals("-")) { ANION_RADII.put(element, Double.parseDouble(fields[3])); }
    }
  }

  private final Structure m_Structure;
  private final Params m_Params;
  private boolean[] m_IsAnion;

  /**
   * Creates an analyzer for the given structure.
   *
   * @param structure the structure
   * @param params the parameters
   */
  public OxidationAnalyzer(Structure structure, Params params) {
    m_Structure = structure;
    m_Params = params;
  }

  /**
   * Creates an analyzer for another structure with the settings of the given analyzer.
   *
   * @param structure the structure
   * @param template the analyzer whose settings are used
   */
  public OxidationAnalyzer(Structure structure, OxidationAnalyzer template) {
    this(structure, template.m_Params);
  }

  /**
   * Returns the analyzed structure.
   *
   * @return Structure the structure
   */
  public Structure getStructure() { return m_Structure; }

  /**
   * Returns the oxidation states by the method the parameters name.
   *
   * @return double[] one state per defining site (a new array)
   */
  public double[] getOxidationStates() {
    String method = m_Params.getMethod();
    if (method.equals("average")) { return getAverageOxidationStates(); }
    if (method.equals("likely with symmetry")) { return getLikelyOxidationStates(false); }
    if (method.equals("likely with no symmetry")) { return getLikelyOxidationStates(true); }
    if (method.equals("bond valence")) { return getBondValenceStates(); }
    if (method.equals("polyion")) { return getPolyionOxidationStates(); }
    Status.warning("Unknown oxidation assignment method: " + method + ".  Defaulting to average oxidation states.");
    return getAverageOxidationStates();
  }

  /**
   * Returns the states with fixed-state cations and anions at their common states, and the
   * multivalent cations sharing the remaining charge equally.
   *
   * @return double[] one state per defining site (a new array)
   */
  public double[] getAverageOxidationStates() {
    return balance(new boolean[m_Structure.numDefiningSites()]);
  }

  /**
   * Returns the average states, except that polyanion centres take their highest common state.
   *
   * @return double[] one state per defining site (a new array)
   */
  public double[] getPolyionOxidationStates() {
    boolean[] isAnion = getAnions();
    boolean[] isCentre = new boolean[isAnion.length];
    for (int siteNum = 0; siteNum < isAnion.length; siteNum++) {
      Structure.Site site = m_Structure.getDefiningSite(siteNum);
      Element element = site.getSpecies().getElement();
      if (isAnion[siteNum] || element == null || !Arrays.asList(POLYION_CENTRES).contains(element.getSymbol())) { continue; }
      Structure.Site[] neighbors = m_Structure.getNearestNeighbors(site);
      isCentre[siteNum] = neighbors.length > 0;
      for (Structure.Site neighbor : neighbors) {
        if (!isAnion[neighbor.getIndex()]) { isCentre[siteNum] = false; continue; }
        double bondLength = getRValue(element, neighbor.getSpecies().getElement()) + m_Params.getPolyionBondTolerance();
        isCentre[siteNum] &= isAnion[neighbor.getIndex()] && site.distanceFrom(neighbor) < bondLength;
      }
    }
    return balance(isCentre);
  }

  /**
   * Returns integer states, chosen from each element's common states to make the structure neutral
   * (where possible) and to lie closest to the average states.
   *
   * @param ignoreSymmetry if false, all sites of a symmetry orbit get the same state; if true,
   *        sites are assigned one by one and those with larger bond-valence sums take higher states
   * @return double[] one state per defining site (a new array)
   */
  public double[] getLikelyOxidationStates(boolean ignoreSymmetry) {
    double[] average = getAverageOxidationStates();
    double[] states = average.clone();
    double[] bondValence = getBondValenceStates();
    int numSites = states.length;

    // Groups of multivalent cation sites that must share a state
    ArrayList<int[]> groups = new ArrayList<int[]>();
    boolean[] isAnion = getAnions();
    boolean[] isMultivalent = new boolean[numSites];
    for (int siteNum = 0; siteNum < numSites; siteNum++) {
      int[] allowed = getCationStates(siteNum);
      isMultivalent[siteNum] = !isAnion[siteNum] && allowed.length > 1;
    }
    if (ignoreSymmetry) {
      for (int siteNum = 0; siteNum < numSites; siteNum++) {
        if (isMultivalent[siteNum]) { groups.add(new int[] {siteNum}); }
      }
    } else {
      for (Structure.Site[] orbit : m_Structure.groupEquivalentSites()) {
        int[] group = new int[orbit.length];
        for (int memberNum = 0; memberNum < group.length; memberNum++) { group[memberNum] = orbit[memberNum].getIndex(); }
        if (isMultivalent[group[0]]) { groups.add(group); }
      }
    }

    // Choose one common state per group by dynamic programming over the net charge: neutral if
    // possible (otherwise the smallest net charge), then closest to the average states, with the
    // bond-valence sums breaking ties (larger sums take higher states).
    int numGroups = groups.size();
    long fixedCharge = 0;
    for (int siteNum = 0; siteNum < numSites; siteNum++) {
      if (!isMultivalent[siteNum]) { fixedCharge += Math.round(states[siteNum]); }
    }
    HashMap<Long, Double> costs = new HashMap<Long, Double>();
    costs.put(fixedCharge, 0.0);
    ArrayList<HashMap<Long, long[]>> choices = new ArrayList<HashMap<Long, long[]>>();
    for (int[] group : groups) {
      int[] allowed = getCationStates(group[0]);
      double target = average[group[0]];
      double groupBondValence = 0;
      for (int siteNum : group) { groupBondValence += bondValence[siteNum] / group.length; }
      HashMap<Long, Double> newCosts = new HashMap<Long, Double>();
      HashMap<Long, long[]> choice = new HashMap<Long, long[]>();
      for (Long charge : costs.keySet()) {
        for (int stateNum = 0; stateNum < allowed.length; stateNum++) {
          long newCharge = charge + (long) group.length * allowed[stateNum];
          double cost = costs.get(charge) + group.length * (Math.pow(allowed[stateNum] - target, 2) - 1E-6 * allowed[stateNum] * groupBondValence);
          if (!newCosts.containsKey(newCharge) || cost < newCosts.get(newCharge)) {
            newCosts.put(newCharge, cost);
            choice.put(newCharge, new long[] {charge, stateNum});
          }
        }
      }
      costs = newCosts;
      choices.add(choice);
    }
    long charge = fixedCharge;
    if (numGroups > 0) {
      charge = Long.MAX_VALUE;
      for (Long netCharge : costs.keySet()) {
        if (charge == Long.MAX_VALUE || Math.abs(netCharge) < Math.abs(charge)
            || (Math.abs(netCharge) == Math.abs(charge) && costs.get(netCharge) < costs.get(charge))) { charge = netCharge; }
      }
    }
    if (charge != 0) { Status.warning("No neutral assignment of integer oxidation states; net charge " + charge + "."); }
    for (int groupNum = numGroups - 1; groupNum >= 0; groupNum--) {
      long[] choice = choices.get(groupNum).get(charge);
      for (int siteNum : groups.get(groupNum)) { states[siteNum] = getCationStates(siteNum)[(int) choice[1]]; }
      charge = choice[0];
    }
    return states;
  }

  /**
   * Returns the bond-valence sums: sum_j exp((R0_ij - r_ij) / b) over the neighbours j of opposite
   * type (anions for a cation, cations for an anion) within the cutoff, negative for anions.
   *
   * @return double[] one value per defining site (a new array)
   */
  public double[] getBondValenceStates() {
    boolean[] isAnion = getAnions();
    double[] returnArray = new double[isAnion.length];
    double b = m_Params.getBondValenceB();
    for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
      Structure.Site site = m_Structure.getDefiningSite(siteNum);
      Element element = site.getSpecies().getElement();
      if (!STATES.containsKey(element)) { continue; }
      for (Structure.Site neighbor : m_Structure.getNearbySites(site.getCoords(), m_Params.getBondValenceCutoff(), false)) {
        Element neighborElement = neighbor.getSpecies().getElement();
        if (isAnion[neighbor.getIndex()] == isAnion[siteNum] || !STATES.containsKey(neighborElement)) { continue; }
        returnArray[siteNum] += Math.exp((getRValue(element, neighborElement) - site.distanceFrom(neighbor)) / b);
      }
      if (isAnion[siteNum]) { returnArray[siteNum] *= -1; }
    }
    return returnArray;
  }

  /**
   * Returns the bond-valence distance R0 between two elements: the sum of their bond-valence radii,
   * with the more electronegative element taken as the anion where it has an anion radius.
   *
   * @param element1 one element
   * @param element2 the other element
   * @return double R0 in Angstroms
   * @throws IllegalArgumentException if an element has no tabulated radius
   */
  public static double getRValue(Element element1, Element element2) {
    if (element1 == null || element2 == null) { throw new IllegalArgumentException("No bond-valence radius without an element."); }
    boolean firstIsAnion = element1.getElectronegativityPaulingCRC() > element2.getElectronegativityPaulingCRC();
    return getRadius(element1, firstIsAnion) + getRadius(element2, !firstIsAnion);
  }

  private static double getRadius(Element element, boolean asAnion) {
    Double radius = asAnion ? ANION_RADII.get(element) : CATION_RADII.get(element);
    if (radius == null) { radius = asAnion ? CATION_RADII.get(element) : ANION_RADII.get(element); }
    if (radius == null) { throw new IllegalArgumentException("No bond-valence radius for " + element + "."); }
    return radius;
  }

  /**
   * Anion sites and their states set, fixed-state cations set, and the given sites at their
   * highest state; the remaining cations share the leftover charge equally.
   */
  private double[] balance(boolean[] atMaxState) {
    boolean[] isAnion = getAnions();
    double[] states = new double[isAnion.length];
    int numShared = 0;
    double netCharge = 0;
    for (int siteNum = 0; siteNum < states.length; siteNum++) {
      Element element = m_Structure.getSiteSpecies(siteNum).getElement();
      if (!STATES.containsKey(element)) { continue; }
      int[] allowed = getCationStates(siteNum);
      if (isAnion[siteNum]) {
        int[] all = STATES.get(element);
        states[siteNum] = all[all.length - 1];
      } else if (allowed.length == 1 || (atMaxState[siteNum] && allowed.length > 0)) {
        states[siteNum] = allowed[allowed.length - 1];
      } else if (allowed.length > 1) {
        numShared++;
        continue;
      }
      netCharge += states[siteNum];
    }
    for (int siteNum = 0; siteNum < states.length; siteNum++) {
      if (isAnion[siteNum] || atMaxState[siteNum] || getCationStates(siteNum).length < 2) { continue; }
      states[siteNum] = -netCharge / numShared;
    }
    return states;
  }

  /**
   * The positive common states of the element at a site (empty if none are known).
   */
  private int[] getCationStates(int siteNum) {
    int[] all = STATES.get(m_Structure.getSiteSpecies(siteNum).getElement());
    if (all == null) { return new int[0]; }
    int numPositive = 0;
    while (numPositive < all.length && all[numPositive] > 0) { numPositive++; }
    return Arrays.copyOf(all, numPositive);
  }

  /**
   * Decides which sites are anions, going through the elements by decreasing electronegativity.
   */
  private boolean[] getAnions() {
    if (m_IsAnion != null) { return m_IsAnion; }
    int numSites = m_Structure.numDefiningSites();
    Integer[] order = new Integer[numSites];
    for (int siteNum = 0; siteNum < numSites; siteNum++) { order[siteNum] = siteNum; }
    Arrays.sort(order, (a, b) -> Double.compare(getElectronegativity(b), getElectronegativity(a)));
    boolean[] isAnion = new boolean[numSites];
    for (int orderNum = 0; orderNum < numSites; orderNum++) {
      int siteNum = order[orderNum];
      Structure.Site site = m_Structure.getDefiningSite(siteNum);
      int[] states = STATES.get(site.getSpecies().getElement());
      if (states == null || states[states.length - 1] >= 0) { continue; }
      isAnion[siteNum] = true;
      for (Structure.Site neighbor : m_Structure.getNearestNeighbors(site)) {
        // Anions decided for more electronegative elements only
        Element neighborElement = neighbor.getSpecies().getElement();
        if (isAnion[neighbor.getIndex()] && neighborElement != site.getSpecies().getElement()) { isAnion[siteNum] = false; }
      }
    }
    m_IsAnion = isAnion;
    return isAnion;
  }

  private double getElectronegativity(int siteNum) {
    Element element = m_Structure.getSiteSpecies(siteNum).getElement();
    double value = (element == null) ? Double.NaN : element.getElectronegativityPaulingCRC();
    return Double.isNaN(value) ? Double.NEGATIVE_INFINITY : value;
  }

  /**
   * Parameters of the oxidation-state analysis.
   */
  public static class Params extends ParameterParser {

    protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

    static {
      // average, polyion, likely with symmetry, likely with no symmetry or bond valence
      DEFAULT_PARAMS.put("OXIDATION_METHOD", new String[] {"polyion"});
      DEFAULT_PARAMS.put("OXIDATION_BOND_VALENCE_B", new String[] {"0.37"});
      DEFAULT_PARAMS.put("OXIDATION_BOND_VALENCE_CUTOFF", new String[] {"4.0"});
      DEFAULT_PARAMS.put("OXIDATION_POLYION_BOND_TOLERANCE", new String[] {"0.3"});
    }

    /**
     * Loads the parameters from a file.
     *
     * @param file the parameters, or null for the defaults
     */
    public Params(Parameters file) {
      super(file, "oxidation analysis");
    }

    @Override
    protected HashMap<String, String[]> getDefaultValues() { return DEFAULT_PARAMS; }

    /**
     * Returns the method of getOxidationStates(), in lower case.
     *
     * @return String the method name
     */
    public String getMethod() { return getSingleLineParameter("OXIDATION_METHOD").toLowerCase(); }

    /**
     * Returns the bond-valence softness b in Angstroms.
     *
     * @return double b
     */
    public double getBondValenceB() { return doubleValue("OXIDATION_BOND_VALENCE_B"); }

    /**
     * Returns the largest distance of a neighbour counted in a bond-valence sum.
     *
     * @return double distance in Angstroms
     */
    public double getBondValenceCutoff() { return doubleValue("OXIDATION_BOND_VALENCE_CUTOFF"); }

    /**
     * Returns how far beyond R0 a polyanion centre's nearest anions may lie.
     *
     * @return double distance in Angstroms
     */
    public double getPolyionBondTolerance() { return doubleValue("OXIDATION_POLYION_BOND_TOLERANCE"); }
  }
}
