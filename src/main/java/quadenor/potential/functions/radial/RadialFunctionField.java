package quadenor.potential.functions.radial;

import java.util.Arrays;
import java.util.HashMap;

import quadenor.Element;
import quadenor.Species;
import quadenor.engine.minimizer.CGMinimizer;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.basis.LinearBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.potential.functions.ScalarFieldWrapper;
import quadenor.potential.functions.radial.terms.ExpScreenedCoulombTerm;
import quadenor.potential.functions.radial.terms.ExponentialTerm;
import quadenor.potential.functions.radial.terms.IRadialTerm;
import quadenor.potential.grid.GridTemplate;
import quadenor.potential.grid.IGridableScalarField;
import quadenor.potential.grid.ScalarGrid;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.Structure;
import quadenor.structure.Structure.Site;
import quadenor.util.arrays.ArrayUtils;

/**
 * RadialFunctionField sums a set of radial terms around the sites of a structure to create
 * a scalar potential field.  Distances below the pseudo cutoff are replaced by a smooth
 * pseudodistance to avoid the singularity as the distance approaches 0.0.
 * 
 * The field can be evaluated directly, or added to a set of grids.
 */

public class RadialFunctionField implements IGridableScalarField {

  //REFERENCES TO PARAMS AND STRUCTURE
  private final Structure m_Structure;
  private final SpaceGroup m_SpaceGroup;
  private final IRadialTerm[] m_Terms;
  private double[] m_SpringConstants;
  private boolean[] m_SitesToIgnore;
  private Params m_Params;
  
  //PSEUDO CUTOFF
  //Distances below this radius are replaced by a cubic pseudodistance, m_A * d^3 + m_B * d^2 + m_D.
  private double m_PseudoCutoff = 1.2;
  /**
   * These coefficients make the cubic meet the true distance at the cutoff c with value c, slope 1
   * and second derivative 0, and give it slope 0 at d = 0. With c = 1.2, A = -1/4.32, B = 1/1.2
   * and D = 0.4, so a site at distance 0 is treated as 0.4 away.
   */
  private double m_A = -1.0 / (3.0 * m_PseudoCutoff * m_PseudoCutoff);
  private double m_B = 1.0 /  m_PseudoCutoff;
  private double m_D = m_PseudoCutoff / 3.0;
  
  private double m_Cutoff = -1.0;
  
  private boolean m_Relax;

  /**
   * Initializes a radial function using default parameters and oxidation parameters.
   * 
   * @param structure
   * @param specie
   */
  
  public RadialFunctionField(Structure structure, Species specie) {
    
    this(structure, specie, new Params((Parameters)null), new OxidationAnalyzer.Params(null));
  }
  
  /**
   * Initializes a radial function using charge per site of the structure, and specified parameters.
   * 
   * @param structure
   * @param species
   * @param chargeBySite
   * @param params
   */
  
  public RadialFunctionField(Structure structure, Species species, double[] chargeBySite, Params params) {
    
    //KEEP REFERENCES TO STRUCTURAL INFORMATION
    m_Structure = structure;
    m_SitesToIgnore = new boolean[structure.numDefiningSites()];
    m_SpaceGroup = structure.getDefiningSpaceGroup();
    
    //SPECIFY PARAMETERS
    m_Params = params;
    
      //PSEUDOPOTENTIAL CUTOFF
    m_PseudoCutoff = m_Params.getPseudoCutoff();
    
      //RELAXATION FLAG
    m_Relax = m_Params.enableRelaxation();
    setPseudoCutoff(m_Params.getPseudoCutoff());
    
      //SPRING CONSTANTS
      
    m_SpringConstants = new double[structure.numDefiningSites()];
    double oxidationToCharge = m_Params.getOxidationToCharge();
    double insertedCharge = species.getOxidationState();
    // For example, a +1 ion with the default factor 0.7 becomes 0.7, while with scaling off the
    // raw state is used. Site charges from getChargeFromOxidationStates are already scaled, but
    // those from getChargeFromSpecies are not.
    insertedCharge = m_Params.scaleInsertedIonCharge() ? oxidationToCharge * insertedCharge : insertedCharge;
     
    //SITES WITH CHARGE OPPOSITE TO THE INSERTED SPECIES
    boolean[] isCationAnion = new boolean[structure.numDefiningSites()];
    
    //CREATE DEFAULT SPRING CONSTANTS
    double springConstantScale = params.getSpringConstantScale();
    double springConstantBase = params.getSpringConstantBase();
    
    for(int siteNum=0; siteNum<structure.numDefiningSites(); siteNum++) {
      
      // Marks sites whose charge has the opposite sign from the inserted species' unscaled
      // oxidation state. A zero on either side gives false.
      if((chargeBySite[siteNum] * species.getOxidationState()) < 0.0) { //SIGN IS DIFFERENT
        
        isCationAnion[siteNum] = true;
      }
      
      // The spring constant grows with the size of the site charge. With the defaults, a charge of
      // -1.4 gives 4 + 7 * 1.4 = 13.8, and a neutral site gives 4.
      m_SpringConstants[siteNum] = springConstantBase + (springConstantScale * Math.abs(chargeBySite[siteNum]));
    }

    Status.detail("Constructing potential terms for " + species + ".");
    
    //SET CUTOFF
    double screeningRadius = m_Params.getCoulombScreeningRadius();
    // Both terms share this radius (8 by default). It also bounds the nearby-site search and the
    // grid walk.
    m_Cutoff = m_Params.getDefaultCutoffRadius();
    
    ExpScreenedCoulombTerm coulombPotential = new ExpScreenedCoulombTerm(m_Cutoff, screeningRadius, chargeBySite, insertedCharge);
    
    ExponentialTerm repulsion = new ExponentialTerm(m_Cutoff, species.getElement(), structure, isCationAnion, new ExponentialTerm.Params(params.getParameters()));
    
    m_Terms = new IRadialTerm[]{ coulombPotential, repulsion };
  }
  
  /**
   * Initializes a radial function using oxidation analysis of the corresponding parameters.
   * 
   * @param structure
   * @param specie
   * @param params
   * @param oxidationParams
   */
  
  public RadialFunctionField(Structure structure, Species specie, Params params, OxidationAnalyzer.Params oxidationParams) {
    
    //OX STATES -> CHANGE TO CHARGE
    this(structure, specie, getChargeFromOxidationStates(structure, params, oxidationParams), params);
  }
  
  /**
   * Initializes a radial function using species oxidation states.
   * 
   * @param structure
   * @param specie
   * @param params
   */

  public RadialFunctionField(Structure structure, Species specie, Params params) {
    
    //SPECIES OX STATES -> CHARGE
    this(structure, specie, getChargeFromSpecies(structure), params);
  }
  
  /**
   * Creates a charge based on species oxidation states.
   * 
   * @param structure
   * @return
   */
  
  protected static double[] getChargeFromSpecies(Structure structure) {
    
    double[] returnArray = new double[structure.numDefiningSites()];
    
    for(int siteNum=0; siteNum<returnArray.length; siteNum++) {
      
      returnArray[siteNum] = structure.getSiteSpecies(siteNum).getOxidationState();
    }
    
    return returnArray;
  }
  
  /**
   * Creates a charge based on oxidation states.
   * 
   * @param structure
   * @param params
   * @param oxidationParams
   * @return
   */
  
  protected static double[] getChargeFromOxidationStates(Structure structure, Params params, OxidationAnalyzer.Params oxidationParams) {
    
    double[] oxidationStates = null;
    
    OxidationAnalyzer oxidationAnalyzer = new OxidationAnalyzer(structure, oxidationParams);
    
    // The checks run in sequence and a later match overrides an earlier one. All of them compare
    // one stored string, so at most one matches.
    oxidationStates = params.useAverageOxidation() ? oxidationAnalyzer.getAverageOxidationStates() : null;
    oxidationStates = params.useLikelyOxidationNoSym() ? oxidationAnalyzer.getLikelyOxidationStates(true) : oxidationStates;
    oxidationStates = params.useLikelyOxidationWithSym() ? oxidationAnalyzer.getLikelyOxidationStates(false) : oxidationStates;
    oxidationStates = params.useBondValence() ? oxidationAnalyzer.getBondValenceStates() : oxidationStates;
    oxidationStates = params.usePolyion() ? oxidationAnalyzer.getPolyionOxidationStates() : oxidationStates;
    
    double scaleFactor = params.getOxidationToCharge();
    
    // An unrecognised type leaves the array null, and average oxidation states are used instead.
    if(oxidationStates == null) {
      
      Status.warning("Unknown oxidation assignment method: " + params.getOxidationType() + ".  Defaulting to average oxidation states.");
       
      oxidationStates = oxidationAnalyzer.getAverageOxidationStates();
    }
    
    Status.detail("Oxidation states for structure when calculating potential:");
    
    for(int siteNum=0; siteNum<structure.numDefiningSites(); siteNum++) {
      
      Site site = structure.getDefiningSite(siteNum);
      // For example, an oxidation state of -2 with the default factor 0.7 gives an effective
      // charge of -1.4.
      double effectiveCharge = scaleFactor * oxidationStates[siteNum];
      
      Status.detail("  Species: " + site.getSpecies() + ", Oxidation state: " + oxidationStates[siteNum] + ", Effective charge: " + effectiveCharge);
      
      // The analyzer's array is overwritten with charges and returned, so it no longer holds
      // oxidation states.
      oxidationStates[siteNum] = effectiveCharge;
    }
    
    return oxidationStates;
  }

  public RadialFunctionField(Structure structure, IRadialTerm[] terms) {
    
    this(structure, terms, new Params((Parameters)null));
  }
  
  public RadialFunctionField(Structure structure, IRadialTerm[] terms, Params params) {

    m_Params = params;
    
    setPseudoCutoff(m_Params.getPseudoCutoff());
    m_Relax = m_Params.enableRelaxation();
    
    //KEEP REFERENCES TO STRUCTURAL INFORMATION
    m_Structure = structure;
    m_SitesToIgnore = new boolean[structure.numDefiningSites()];
    m_SpaceGroup = structure.getDefiningSpaceGroup();
    
    //KEEP REFERENCE TO TERMS
    m_Terms = (IRadialTerm[]) ArrayUtils.copyArray(terms);
    
    //CALCULATE MAX ALLOWED CUTOFF
    for(int termNum=0; termNum<terms.length; termNum++) {
      
      // m_Cutoff starts at -1.0 and becomes the largest term cutoff. With no terms it stays -1.0.
      m_Cutoff = Math.max(m_Cutoff, terms[termNum].getCutoff());
    }
    
    m_SpringConstants = new double[structure.numDefiningSites()];
    // Every site gets the same spring constant here (20 by default), unlike the charge-based
    // constructor.
    Arrays.fill(m_SpringConstants, m_Params.getDefaultSpringConstant());
  }
  
  public Params getParams() {
    
    return m_Params;
  }
  
  public ExpScreenedCoulombTerm[] getExpScreenedCoulombTerms() {
    
    // Counts first so the returned array is sized exactly. The terms keep their order from
    // m_Terms.
    int numReturnTerms = 0;
    
    for(int termNum=0; termNum<m_Terms.length; termNum++) {
      
      IRadialTerm term = m_Terms[termNum];
      
      if(term instanceof ExpScreenedCoulombTerm) { numReturnTerms++; }
    }
    
    ExpScreenedCoulombTerm[] returnArray = new ExpScreenedCoulombTerm[numReturnTerms];
    
    int returnIndex = 0;
    
    for(int termNum=0; termNum<m_Terms.length; termNum++) {
      
      IRadialTerm term = m_Terms[termNum];
      
      if(term instanceof ExpScreenedCoulombTerm) { returnArray[returnIndex++] = (ExpScreenedCoulombTerm)term; }
    }
    
    return returnArray;
  }
  
  /**
   * Copies constants.length entries from the start. A shorter array leaves the remaining sites as
   * they were, and a longer one throws.
   */
  public void setSpringConstants(double[] constants) { System.arraycopy(constants, 0, m_SpringConstants, 0, constants.length); }
  
  /**
   * Defines a new pseudocutoff distance.
   * 
   * @param value
   */
  
  public void setPseudoCutoff(double value) { 
    
    m_PseudoCutoff = value;
    
    // Recomputes the cubic so it still meets the true distance at the new cutoff; for example, a
    // cutoff of 1.5 gives D = 0.5. A value of zero makes A and B infinite.
    m_A = -1.0 / (3.0 * m_PseudoCutoff * m_PseudoCutoff);
    m_B = 1.0 /  m_PseudoCutoff;
    m_D = m_PseudoCutoff / 3.0;
  }
  
  /**
   * Gets the current pseudocutoff distance.
   * 
   * @return
   */
  
  public double getPseudoCutoff() { return m_PseudoCutoff; }
  
  /**
   * Returns the maximum allowable radius for all terms in the potential 
   */
  
  public double getMaxCutoff() {
    
    double returnValue = 0.0;
    
    for(int termNum=0; termNum<m_Terms.length; termNum++) {
      
      returnValue = Math.max(returnValue, m_Terms[termNum].getCutoff());
    }
    
    return returnValue;
  }
  
  /**
   * Returns the minimum allowable radius for all terms in the potential 
   */
  
  public double getMinCutoff() {
    
    // With no terms this returns positive infinity, while getMaxCutoff returns 0.0.
    double returnValue = Double.POSITIVE_INFINITY;
    
    for(int termNum=0; termNum<m_Terms.length; termNum++) {
      
      returnValue = Math.min(returnValue, m_Terms[termNum].getCutoff());
    }
    
    return returnValue;
  }
  
  /**
   * Enables or disables relaxation of distances.  When enabled, each distance is shifted by
   * a relaxation offset computed from the radial derivatives and the spring constant of the site.
   */
  
  public void enableRelaxation(boolean value) { m_Relax = value; }
  
  /**
   * Defines which sites to ignore in the calculations.  
   * 
   * @param ignore the set of sites to ignore.
   * @throws RuntimeException if the array length does not equal the the number of defining sites.
   */
  
  public void setIgnoredSites(boolean[] ignore) {

    if(ignore.length != m_Structure.numDefiningSites()) { throw new RuntimeException("Array of sites to ignore must equal the number of defining sites in the structure"); }
    
    m_SitesToIgnore = ArrayUtils.copyArray(ignore);
  }
  
  /**
   * Specifies that the site at siteNum should be excluded from calculations.
   * 
   * @param siteNum
   */
  
  public void ignoreSite(int siteNum) { m_SitesToIgnore[siteNum] = true; }
  
  /**
   * Marks all sites of a specific specie to be ignored.
   * 
   * @param specie
   */
  
  public void ignoreSpecie(Species specie) {
    
    for(int siteNum=0; siteNum<m_Structure.numDefiningSites(); siteNum++) {
      
      // This is a reference comparison, so only sites holding this exact Species instance match.
      if(m_Structure.getDefiningSite(siteNum).getSpecies() == specie) { m_SitesToIgnore[siteNum] = true; }
    }
  }
  
  /**
   * Marks all sites of a specific element to be ignored.
   * 
   * @param element
   */
  
  public void ignoreElement(Element element) {
    
    for(int siteNum=0; siteNum<m_Structure.numDefiningSites(); siteNum++) {
      
      // This is a reference comparison, so only sites whose element is this exact instance match.
      if(m_Structure.getDefiningSite(siteNum).getSpecies().getElement() == element) { m_SitesToIgnore[siteNum] = true; }
    }
  }
  
  /**
   * Unmarks all sites of a specific specie as being ignored.
   * 
   * @param specie
   */
  
  public void unignoreSpecie(Species specie) {
    
    for(int siteNum=0; siteNum<m_Structure.numDefiningSites(); siteNum++) {
      
      if(m_Structure.getDefiningSite(siteNum).getSpecies() == specie) { m_SitesToIgnore[siteNum] = false; }
    }
  }
  
  /**
   * Unmarks all sites of a specific element as being ignored.
   * 
   * @param element
   */
  
  public void unignoreElement(Element element) {
    
    for(int siteNum=0; siteNum<m_Structure.numDefiningSites(); siteNum++) {
      
      if(m_Structure.getDefiningSite(siteNum).getSpecies().getElement() == element) { m_SitesToIgnore[siteNum] = false; }
    }
  }
  
  /**
   * Returns true if relaxation of distances is currently enabled, false otherwise.
   * 
   * @return
   */
  
  public boolean isRelaxationEnabled() { return m_Relax; }

  /**
   * Adds potential and derivative grids at each grid point corresponding to the current potential field.
   * 
   * @param grids
   */
  
  @Override
  public void addToGrids(ScalarGrid[] grids) {
    
    if(grids.length == 0) { return; }
    
    GridTemplate template = grids[0].getTemplate();
    
    for(int gridNum=1; gridNum<grids.length; gridNum++) {
      
      // This is a reference comparison. incrementValuesForPoint computes one grid index from
      // grids[0]'s template and uses it for every grid, so all grids must share the same template
      // object.
      if(grids[gridNum].getTemplate() != template) { throw new RuntimeException("All grids in batch must have the same template when setting values in batch mode."); }
    }
    
    LinearBasis gridBasis = template.getGridBasis();
    int[] currGridPoint = new int[gridBasis.numDimensions()];
    
    for(int siteNum=0; siteNum<m_Structure.numDefiningSites(); siteNum++) {
      
      if(m_SitesToIgnore[siteNum]) { continue; }
      
      Site site = m_Structure.getDefiningSite(siteNum);
      
      Status.flow("Adding potential for site " + (siteNum + 1) + "/" + m_Structure.numDefiningSites() + " to the grid, specie " + site.getSpecies() + ".");    
      
      double[] coordArray = site.getCoords().getCoordArray(gridBasis);
      
      for(int dimNum=0; dimNum<coordArray.length; dimNum++) {
        
        // The walk starts from the grid point nearest the site in grid coordinates and spreads
        // outward from there.
        currGridPoint[dimNum] = (int)Math.round(coordArray[dimNum]);
      }
      
      incrementValuesForPlane(site, currGridPoint, 0, grids);
    }
  }
  
  /**
   * Recursively increments values along each grid dimension, stepping outward in both directions
   * from the current point until the points fall outside the cutoff and move away from the site.
   * Returns the minimum distance found.
   * 
   * @param site
   * @param currPoint
   * @param dimNum
   * @param grids
   * @return
   */
  
  protected double incrementValuesForPlane(Site site, int[] currPoint, int dimNum, ScalarGrid[] grids) {
    
    // Every coordinate is fixed at this depth, so the point itself is evaluated.
    if(dimNum == currPoint.length) {
      
      return incrementValuesForPoint(site, currPoint, grids);
    }
    
    double minDistance = Double.POSITIVE_INFINITY;
    double cutoff = m_Cutoff;
    double distance = Double.POSITIVE_INFINITY;
    double lastDistance = distance;
    int[] origPoint = ArrayUtils.copyArray(currPoint);
    int minCoord = currPoint[dimNum];
    
    // Walk upward along this dimension, recursing into the higher dimensions at each slice. The
    // walk stops only once the nearest point of a slice is at or beyond the cutoff and no longer
    // getting closer. Because lastDistance starts at infinity, at least two slices are always
    // visited.
    do {
      
      lastDistance = distance;
      
      distance = incrementValuesForPlane(site, currPoint, dimNum + 1, grids);
      
      if(distance < minDistance) { 
        
        minDistance = distance;
        minCoord = currPoint[dimNum];
      }
      
      currPoint[dimNum]++;
    } while(distance < cutoff || distance < lastDistance);
    
    distance = Double.POSITIVE_INFINITY;
    // Restores this and all higher coordinates to their starting values before walking down. The
    // downward pass starts one below the start, so no slice is visited twice.
    System.arraycopy(origPoint, dimNum, currPoint, dimNum, origPoint.length - dimNum);
    currPoint[dimNum]--;
    
    do {
      
      lastDistance = distance;
      
      distance = incrementValuesForPlane(site, currPoint, dimNum + 1, grids);
      
      if(distance < minDistance) { 
        
        minDistance = distance;
        minCoord = currPoint[dimNum];
      }
      
      currPoint[dimNum]--;
    } while(distance < cutoff || distance < lastDistance);
    
    // Leaves this coordinate at the slice nearest the site. The caller's next slice then starts
    // its inner walks near the closest point rather than where the last walk ended.
    currPoint[dimNum] = minCoord;
    
    return minDistance;
  }
  
  /**
   * Increments the grid values at gridPoint due to the given site.  The first grid holds the
   * potential and the following grids hold the gradient components.
   * Returns the distance from the site to the grid point.
   * 
   * @param site
   * @param gridPoint
   * @param grids
   * @return
   */
  
  protected double incrementValuesForPoint(Site site, int[] gridPoint, ScalarGrid[] grids) {
    
    ScalarGrid potentialGrid = grids[0]; 
    
    GridTemplate template = potentialGrid.getTemplate();
    
    Coordinates siteCoords = site.getCoords();
    
    double cutoff = m_Cutoff;
    LinearBasis gridBasis = template.getGridBasis();
    double[] cartOffset = gridBasis.transformToCartesian(gridPoint);
    double distSq = 0.0;
    
    for(int dimNum=0; dimNum<cartOffset.length; dimNum++) {
      
      double delta = cartOffset[dimNum] - siteCoords.cartCoord(dimNum);
      cartOffset[dimNum] = delta;
      distSq += delta * delta;
    }
    
    double distance = Math.sqrt(distSq);
    
    if(distance > cutoff) { 
    
      // The distance is returned even when nothing is added, because incrementValuesForPlane uses
      // it to decide when to stop walking.
      return distance;  //DISTANCE TOO LARGE
    }
    
    int gridIndex = template.getPrimGridIndex(gridPoint);
    
    double pseudoDistance = getPseudoDistance(distance);
    double siteValue = 0.0;
    double ddPseudoR = 0.0;
    int numPreGrad = 1; //SITE VALUE
    int numDimensions = template.numGridDimensions();
    int numPreHessian = numDimensions + 1; //SITE VALUE + GRAD
    int numDerivatives = 0;
    
    // Grid 0 holds the value and grids 1 to numDimensions hold the gradient. numDerivatives counts
    // how many radial derivatives those grids call for. Only the value and gradient grids are
    // written below.
    if(grids.length > numPreGrad) { numDerivatives++; }
    if(grids.length > numPreHessian) { numDerivatives++; }
    
    if(m_Relax) {
      
      // Relaxation needs one derivative more than the highest one wanted: two for the offset, and
      // three when a gradient grid needs unRelaxDerivative. The request is capped at 3, the
      // highest order getSiteDerivatives evaluates.
      double[] pseudoDerivatives = getSiteDerivatives(site, pseudoDistance, Math.min(2 + numDerivatives, 3));
      double relaxedDistance = pseudoDistance + getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]);
      double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
      
      siteValue = relaxedDerivatives[0];
      
      if(grids.length > numPreGrad) {
        
        // Converts the slope at the relaxed distance into a slope against the pseudodistance. The
        // value grid still receives the relaxed value itself.
        ddPseudoR = unRelaxDerivative(site, relaxedDerivatives[1], pseudoDerivatives[1], pseudoDerivatives[2], pseudoDerivatives[3]);
      }
    } else {
      
      double[] pseudoDerivatives = getSiteDerivatives(site, pseudoDistance, numDerivatives);
      
      siteValue = pseudoDerivatives[0];
      
      if(grids.length > numPreGrad) {
        
        ddPseudoR = pseudoDerivatives[1];
      }
    }
    
    potentialGrid.addValue(gridIndex, siteValue);
    
    if(grids.length > numPreGrad) {
      
      // Converts the slope to one against the real distance before projecting it onto each axis.
      // gradIndex - 1 is the Cartesian dimension for that grid.
      double siteddr = unPseudoDerivative(ddPseudoR, distance);
      
          //INCREMENT GRADIENT
      for(int gradIndex=numPreGrad; gradIndex<numPreHessian; gradIndex++) {
        
        ScalarGrid gradGrid = grids[gradIndex];
        double grad = getFirstDerivative(cartOffset, siteddr, distance, gradIndex - 1);
        
        gradGrid.addValue(gridIndex, grad);
      }
    }

    return distance;
  }
  
  /**
   * Calculates the first derivative of potential with respect to a given cartesian coordinate.
   * 
   * @param cartOffset
   * @param ddr
   * @param distance
   * @param dimNum
   * @return
   */
  
  public static double getFirstDerivative(double[] cartOffset, double ddr, double distance, int dimNum) {
    
    // At distance 0 the direction from the site is undefined, so NaN is returned and propagates
    // into any sum it joins.
    if(distance == 0.0) { return Double.NaN; }
    
    // df/dx = f'(r) (x - x0) / r, where cartOffset holds x - x0.
    return (ddr * cartOffset[dimNum]) / distance;
  }
  
  /**
   * Calculates the second derivative of potential with respect to a given cartesian coordinate
   * along the diagonal of the Hessian.
   * 
   * @param cartOffset
   * @param ddr
   * @param distance
   * @param dimNum
   * @return
   */
  
  public static double getSecondDerivative(double[] cartOffset, double ddr, double d2dr2, double distance, int dimNum) {
    
    if(distance == 0.0) { return Double.NaN; }
    
    double invD = 1.0 / distance;
    double ratio = cartOffset[dimNum] * invD; //(x - x0)/|r-r0|
    double ratioSq = ratio * ratio; //(x - x0)*(x - x0)/|r-r0|*|r-r0|
    
    // d2f/dx2 = f'' (x/r)^2 + f' (1/r - x^2/r^3), where x is the offset along dimNum.
    return (d2dr2 * ratioSq) + (ddr * invD) - (ddr * ratioSq * invD);
  }
  
  /**
   * Calculates the second derivative of potential with respect to two given cartesian coordinates,
   * representing an off-diagonal component of the Hessian.
   * 
   * @param cartOffset
   * @param ddr
   * @param distance
   * @param dim1
   * @param dim2
   * @return
   */
  
  public static double getSecondDerivative(double[] cartOffset, double ddr, double d2dr2, double distance, int dim1, int dim2) {
    
    if(distance == 0.0) { return Double.NaN; }
    
    double invD = 1.0 / distance;
    double ratio1 = cartOffset[dim1] * invD; //(x - x0)/|r-r0|
    double ratio2 = cartOffset[dim2] * invD; //(y - y0)/|r-r0|
    double ratioProd = ratio1 * ratio2; //(x - x0)*(y-y0)/|r-r0|*|r-r0|
    
    // d2f/dxdy = f'' xy/r^2 - f' xy/r^3. This is symmetric in the two dimensions, so callers write
    // one value into both triangles.
    return (d2dr2 * ratioProd) - (ddr * ratioProd * invD);
  }

  /**
   * Returns the Hessian matrix calculated at coords.
   * 
   * @param coords
   * @return
   */
  
  @Override
  public double[][] getHessian(Coordinates coords) {
    
    int numDimensions = m_Structure.getCellVectors().length;
    double[][] returnArray = new double[numDimensions][numDimensions];
    double cutoff = m_Cutoff;
    
    Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
    
    for(int siteNum=0; siteNum<returnSites.length; siteNum++) {
      
      Site site = returnSites[siteNum];
      
      // site.getIndex() indexes the per-defining-site arrays, so an ignore flag covers every
      // returned site with that index.
      if(m_SitesToIgnore[site.getIndex()]) { continue; }
      
      //GET DISTANCE
      double[] cartOffset = site.getCoords().getCartesianArray();
      double distSq = 0.0;
      
      for(int i=0; i<cartOffset.length; i++) {
        
        double delta = coords.cartesianCoord(i) - cartOffset[i];
        cartOffset[i] = delta;

        distSq += delta * delta;
      }
      
      double distance = Math.sqrt(distSq);
      double pseudoDistance = getPseudoDistance(distance);
      double siteddPseudoR = 0.0;
      double sited2dPseudoR2 = 0.0;
      
      if(m_Relax) {
        
        double[] pseudoDerivatives = getSiteDerivatives(site, pseudoDistance, 3);
        double offset = getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]);
        double relaxedDistance = pseudoDistance + offset;
        double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
        
        siteddPseudoR = unRelaxDerivative(site, relaxedDerivatives[1], pseudoDerivatives[1], pseudoDerivatives[2], pseudoDerivatives[3]);
        // The relaxed second derivative is taken by central difference of the relaxed first
        // derivative, not analytically.
        sited2dPseudoR2 = getRelaxedSecondDerivative(site, pseudoDistance);
      } else {
        
        double[] siteDerivatives = getSiteDerivatives(site, pseudoDistance, 2);
        
        siteddPseudoR = siteDerivatives[1];
        sited2dPseudoR2 = siteDerivatives[2];
      }
      
      // Pseudodistance derivatives are converted to real-distance derivatives before being
      // projected onto the Cartesian axes.
      double siteddr = unPseudoDerivative(siteddPseudoR, distance);
      double sited2dr2 = unPseudoSecondDerivative(siteddPseudoR, sited2dPseudoR2, distance);
      
      for(int dimNum=0; dimNum<returnArray.length; dimNum++) {
        
        returnArray[dimNum][dimNum] += getSecondDerivative(cartOffset, siteddr, sited2dr2, distance, dimNum);
        
        for(int dimNum2=0; dimNum2<dimNum; dimNum2++) {
          
          double delta = getSecondDerivative(cartOffset, siteddr, sited2dr2, distance, dimNum, dimNum2);
          
          returnArray[dimNum][dimNum2] += delta;
          returnArray[dimNum2][dimNum] += delta;
        }
      }
    }
    
    return returnArray;
  }
  
  /**
   * Returns the gradient array calculated at coords.
   * 
   * @param coords
   * @return
   */
  
  @Override
  public double[] getGradient(Coordinates coords) {
    
    int numDimensions = m_Structure.getCellVectors().length;
    double[] returnArray = new double[numDimensions];
    double cutoff = m_Cutoff;
    
    Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
    
    for(int siteNum=0; siteNum<returnSites.length; siteNum++) {
      
      Site site = returnSites[siteNum];
      
      if(m_SitesToIgnore[site.getIndex()]) { continue; }
      
      //GET DISTANCE
      double[] cartOffset = site.getCoords().getCartesianArray();
      double distSq = 0.0;
      
      for(int i=0; i<cartOffset.length; i++) {
        
        double delta = coords.cartesianCoord(i) - cartOffset[i];
        cartOffset[i] = delta;
        distSq += delta * delta;
      }
      
      double distance = Math.sqrt(distSq);
      double pseudoDistance = getPseudoDistance(distance);
      double ddPseudoR = 0.0;
      
      if(m_Relax) {
        
        double[] pseudoDerivatives = getSiteDerivatives(site, pseudoDistance, 3);
        double relaxedDistance = pseudoDistance + getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]);
        double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
        
        ddPseudoR = unRelaxDerivative(site, relaxedDerivatives[1], pseudoDerivatives[1], pseudoDerivatives[2], pseudoDerivatives[3]);
      } else {
        
        double[] relaxedDerivatives = getSiteDerivatives(site, pseudoDistance, 1);
        
        ddPseudoR = relaxedDerivatives[1];
      }
      
      double ddr = unPseudoDerivative(ddPseudoR, distance);
        
      for(int dimNum=0; dimNum<returnArray.length; dimNum++) {
          
        returnArray[dimNum] += getFirstDerivative(cartOffset, ddr, distance, dimNum);
      }
    }
    
    return returnArray;
  }
  
  /**
   * Returns an array with the various derivatives of a point.  The
   * first element is the actual value, the second element is the 
   * derivative, the third element is the second derivative, etc..  
   * That is, element N corresponds to the Nth derivative.  The Nth
   * element of the array will be present for 0 < N <= maxDerivative.
   * 
   * @param site
   * @param distance
   * @param maxDerivative
   * @return
   */
  
  protected double[] getSiteDerivatives(Site site, double distance, int maxDerivative) {
    
    double[] returnArray = new double[maxDerivative + 1];
    
    for(int termNum=0; termNum<m_Terms.length; termNum++) {
      
      IRadialTerm term = m_Terms[termNum];
      // Each term receives its own lower derivatives to build on. Entry N holds the sum over terms
      // of the Nth derivative, filled only up to maxDerivative and never beyond the third.
      double d0 = term.getValue(site, distance);
      
      returnArray[0] += d0;
      
      if(maxDerivative >= 1) {
        
        double d1 = term.getRadialDerivative(site, d0, distance);
        
        returnArray[1] += d1;
        
        if(maxDerivative >= 2) {
          
          double d2 = term.getRadialSecondDerivative(site, d0, d1, distance);
          
          returnArray[2] += d2;
          
          if(maxDerivative >= 3) {
            
            returnArray[3] += term.getRadialThirdDerivative(site, d0, d1, d2, distance);
          }
        }
      }
    }
    
    return returnArray;
  }
  
  /**
   * Finds a local minimum in the potential surface starting from coords, using the given minimizer.
   * 
   * @param coords
   * @param minimizer
   * @return
   */
  
  public Coordinates getLocalMinimum(Coordinates coords, CGMinimizer minimizer) {
    
    double initValue = getValue(coords);
    
    // Logs the first three Cartesian components, so coords needs at least three.
    Status.detail("  Initial Cartesian coordinates: {" + coords.cartCoord(0) + ", " + coords.cartCoord(1) + ", " + coords.cartCoord(2) + "}");
    Status.detail("  Initial value: " + initValue + ".");
    
    ScalarFieldWrapper wrapper = new ScalarFieldWrapper(this, coords);
    
    minimizer.minimize(wrapper);
    
    // The cast requires the minimizer's minimum state to be a ScalarFieldWrapper.
    ScalarFieldWrapper minWrapper = (ScalarFieldWrapper)minimizer.getMinimumState();
    Coordinates coords2 = minWrapper.getCurrentCoords();
    
    double finalValue = getValue(coords2);
    
    Status.detail("  Final value: " + finalValue + ".");
    Status.detail("  Distance traveled in minimization process: " + coords.distanceFrom(coords2) + ".");
    
    return coords2;
  }
  
  @Override
  public double getValue(Coordinates coords) {
    
    //GET STRUCTURE SITES
    double cutoff = m_Cutoff;
    double returnValue = 0.0;
    Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
    double maxDistance = 0.0;
    
    for(int siteNum=0; siteNum<returnSites.length; siteNum++) {
      
      Site site = returnSites[siteNum];
      
      if(m_SitesToIgnore[site.getIndex()]) { continue; }
      
        //GET DISTANCE
      double[] cartOffset = site.getCoords().getCartesianArray();
      double distSq = 0.0;
      
      for(int i=0; i<cartOffset.length; i++) {
        
        double delta = coords.cartesianCoord(i) - cartOffset[i];
        cartOffset[i] = delta;

        distSq += delta * delta;
      }
      
      double distance = Math.sqrt(distSq);
      
      maxDistance = Math.max(maxDistance, distance);
        
      double pseudoDistance = getPseudoDistance(distance);
        
      double relaxedDistance = pseudoDistance;
      
      if(m_Relax) {
        
        // The value needs only the offset, so two derivatives are enough here.
        double[] siteDerivatives = getSiteDerivatives(site, pseudoDistance, 2);
        double offset = getRelaxedOffset(site, siteDerivatives[1], siteDerivatives[2]);
        
        relaxedDistance = getPseudoDistance(relaxedDistance + offset);
      }
      
      double delta = 0.0;
        
      for(int termNum=0; termNum<m_Terms.length; termNum++) {
          
        delta += m_Terms[termNum].getValue(site, relaxedDistance);
      }
      
      returnValue += delta;
    }
    
    return returnValue;
  }
  
  /**
   * Resets and fills the gradient array and Hessian matrix at coords, and returns the value of the potential at coords. 
   * 
   * @param coords
   * @param returnGradient
   * @param returnHessian
   * @return
   */
  
  @Override
  public double addValueAndDerivatives(Coordinates coords, double[] returnGradient, double[][] returnHessian) {
    
    int numDimensions = m_Structure.getCellVectors().length;
    
    // Array sizes must match the number of cell vectors. Only the first row of returnHessian is
    // checked for length.
    if(numDimensions != returnGradient.length || numDimensions != returnHessian.length || numDimensions != returnHessian[0].length) {
      
      throw new RuntimeException("Dimensions for supplied gradient and Hessian arrays do not match the number of structure dimensions.");
    }
    
    double cutoff = m_Cutoff;
    Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
    double totalValue = 0.0;
    
    // The outputs are cleared first, so earlier contents are overwritten rather than accumulated.
    Arrays.fill(returnGradient, 0.0);
    
    for(int rowNum=0; rowNum<returnHessian.length; rowNum++) {
      
      Arrays.fill(returnHessian[rowNum], 0.0);
    }
    
    for(int siteNum=0; siteNum<returnSites.length; siteNum++) {
      
      Site site = returnSites[siteNum];
      
      if(m_SitesToIgnore[site.getIndex()]) { continue; }
          
        //GET DISTANCE
        double[] cartOffset = site.getCoords().getCartesianArray();
        double distSq = 0.0;
        
        for(int i=0; i<cartOffset.length; i++) {
          
          double delta = coords.cartesianCoord(i) - cartOffset[i];
          
          cartOffset[i] = delta;
          
          distSq += delta * delta;
        }
        
        double distance = Math.sqrt(distSq);
        double pseudoDistance = getPseudoDistance(distance);
        double siteddPseudoR = 0.0;
        double sited2dPseudoR2 = 0.0;
        
        if(m_Relax) {
          
          double[] pseudoDerivatives = getSiteDerivatives(site, pseudoDistance, 3);
          double offset = getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]);
          double relaxedDistance = pseudoDistance + offset;
          double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
          
          totalValue += relaxedDerivatives[0];
          siteddPseudoR = unRelaxDerivative(site, relaxedDerivatives[1], pseudoDerivatives[1], pseudoDerivatives[2], pseudoDerivatives[3]);
          // The value comes from the relaxed distance, and the second derivative comes from a
          // numerical difference.
          sited2dPseudoR2 = getRelaxedSecondDerivative(site, pseudoDistance);
        } else {
        
          double[] siteDerivatives = getSiteDerivatives(site, pseudoDistance, 2);
          
          totalValue += siteDerivatives[0];
          siteddPseudoR = siteDerivatives[1];
          sited2dPseudoR2 = siteDerivatives[2];
        }
        
        double siteddr = unPseudoDerivative(siteddPseudoR, distance);
        double sited2dr2 = unPseudoSecondDerivative(siteddPseudoR, sited2dPseudoR2, distance);
        
        for(int dimNum=0; dimNum<returnHessian.length; dimNum++) {
          
          returnHessian[dimNum][dimNum] += getSecondDerivative(cartOffset, siteddr, sited2dr2, distance, dimNum);
          returnGradient[dimNum] += getFirstDerivative(cartOffset, siteddr, distance, dimNum);
          
          for(int dimNum2=0; dimNum2<dimNum; dimNum2++) {
            
            double delta = getSecondDerivative(cartOffset, siteddr, sited2dr2, distance, dimNum, dimNum2);
            
            returnHessian[dimNum][dimNum2] += delta;
            returnHessian[dimNum2][dimNum] += delta;
          }
        }
      }
    
    return totalValue;
  }
  
  public Structure getStructure() { return m_Structure; }
  
  @Override
  public SpaceGroup getSpaceGroup() { return m_SpaceGroup; }
  
  /**
   * Returns the value and first derivative of the terms at a relaxed distance, which like any
   * distance is replaced by its pseudodistance below the pseudo cutoff (the derivative is against
   * the relaxed distance).
   * 
   * @param site
   * @param relaxedDistance
   * @return
   */
  
  protected double[] getRelaxedSiteDerivatives(Site site, double relaxedDistance) {
    
    double[] derivatives = getSiteDerivatives(site, getPseudoDistance(relaxedDistance), 1);
    
    derivatives[1] = unPseudoDerivative(derivatives[1], relaxedDistance);
    
    return derivatives;
  }
  
  /**
   * Calculates the radial offset due to relaxation, using the spring constant of the site.
   * 
   * @param site
   * @param ddr
   * @param d2dr2
   * @return
   */
  
  protected double getRelaxedOffset(Site site, double ddr, double d2dr2) {
    
    double k = m_SpringConstants[site.getIndex()];
    
    // One linearized step toward the minimum of f(r + x) + k x^2 / 2. Setting f'(r) + f''(r) x + k
    // x = 0 gives x = -f'/(f'' + k), so a stiffer site (larger k) shifts less. When d2dr2 + k is
    // zero the result is infinite or NaN.
    return -ddr / (d2dr2 + k);
  }
  
  /**
   * Returns the pseudodistance for the given distance, according to the current pseudopotential parameters.
   * 
   * @param distance
   * @return
   */
  
  protected double getPseudoDistance(double distance) {
    
    //CHECK IF CALCULATED DISTANCE IS WTHIN CUTOFF
    if(distance < m_PseudoCutoff) {
      
      //CALCULATE PSEUDODISTANCE
      double d2 = distance * distance;
      double d3 = distance * d2;
      
      // Worked example with the default coefficients: d = 0.6 gives -0.05 + 0.3 + 0.4 = 0.65. The
      // slope -d^2/c^2 + 2d/c is never negative on [0, c), so the pseudodistance never decreases
      // as the distance grows.
      distance = (m_A * d3) + (m_B * d2) + m_D;
    }

    
    return distance;
  }
  
  /**
   * If the current method derivative was derived for a "relaxed" radial distance, then this method converts
   * the derivative to be with respect to an "unrelaxed" radius.
   * 
   * @param site
   * @param ddr
   * @param ddPseudoR
   * @param d2dPseudoR2
   * @param d3dPseudoR3
   * @return
   */
  
  protected double unRelaxDerivative(Site site, double ddr, double ddPseudoR, double d2dPseudoR2, double d3dPseudoR3) {
    
    double k = m_SpringConstants[site.getIndex()];
    double quadTerm = d2dPseudoR2 + k;
    
    // Slope of the relaxed distance against the pseudodistance. With q = f'' + k and r' = r -
    // f'(r)/q, differentiating gives 1 - f''/q + f' f'''/q^2, which simplifies to k/q + f'
    // f'''/q^2. Multiplying by ddr, the slope at the relaxed distance, gives the slope against the
    // unrelaxed pseudodistance. This is why callers request three derivatives before calling this.
    double drdro = k / quadTerm + ddPseudoR * d3dPseudoR3 / (quadTerm * quadTerm);
    double returnValue = ddr * drdro;
        
    return returnValue;
  }
  
  /**
   * Converts a pseudodistance derivative (obtained using a pseudodistance because its radial distance is lt the pseudocutoff) 
   * to a real derivative for the real distance value.
   * 
   * @param ddPseudoR
   * @param distance
   * @return
   */
  
  protected double unPseudoDerivative(double ddPseudoR, double distance) {

    if(distance < m_PseudoCutoff) {
      
      // Chain-rule factor dp/dd. With c = 1.2 and d = 0.6 it is -0.25 + 1.0 = 0.75. At d = 0 it is
      // 0, so the radial slope vanishes on a site. At or beyond the cutoff the pseudodistance is
      // the distance, and the derivative passes through unchanged.
      double dPseudoRdr = 3.0 * m_A * distance * distance + 2.0 * m_B * distance;
      
      ddPseudoR *= dPseudoRdr;
    }
    
    return ddPseudoR;
  }
  
  /**
   * Numerically calculates the second derivative with respect to the pseudodistance,
   * accounting for relaxation.
   * 
   * @param site
   * @param pseudoDistance
   * @return
   */
  
  protected double getRelaxedSecondDerivative(Site site, double pseudoDistance) {
    
    // Without relaxation the analytic second derivative from the terms is used.
    if(!m_Relax) {
      
      double[] derivatives = getSiteDerivatives(site, pseudoDistance, 2);
      
      return derivatives[2];
    }
    
    // Past the cutoff the second derivative is taken as 0 without evaluating any term.
    if(pseudoDistance > m_Cutoff) { return 0.0; }
    
    // The central-difference step is capped at half the gap to the cutoff, so distPlus stays below
    // m_Cutoff. For example, the default 1E-5 at a pseudodistance of 7.99999 against a cutoff of 8
    // becomes 5E-6. A pseudodistance exactly at m_Cutoff gives a zero step and a 0/0 result.
    double increment = Math.min(m_Params.getDerivativeIncrement(), (m_Cutoff - pseudoDistance) / 2.0);
    
    double distPlus = pseudoDistance + increment;
    double distMinus = pseudoDistance - increment;
  
    double[] plusDerivatives = getSiteDerivatives(site, distPlus, 3);
    double relaxedPlusDistance = distPlus + getRelaxedOffset(site, plusDerivatives[1], plusDerivatives[2]);
    double[] relaxedPlusDerivatives = getRelaxedSiteDerivatives(site, relaxedPlusDistance);
    double ddrplus = unRelaxDerivative(site, relaxedPlusDerivatives[1], plusDerivatives[1], plusDerivatives[2], plusDerivatives[3]);
    
    double[] minusDerivatives = getSiteDerivatives(site, distMinus, 3);
    double relaxedMinusDistance = distMinus + getRelaxedOffset(site, minusDerivatives[1], minusDerivatives[2]);
    double[] relaxedMinusDerivatives = getRelaxedSiteDerivatives(site, relaxedMinusDistance);
    double ddrminus = unRelaxDerivative(site, relaxedMinusDerivatives[1], minusDerivatives[1], minusDerivatives[2], minusDerivatives[3]);
    
    return (ddrplus - ddrminus) / (2 * increment);
  }
  
  /**
   * Converts a pseudodistance second derivative (obtained using a pseudodistance because its radial distance is lt the pseudocutoff) 
   * to a real second derivative for the real distance value.
   * 
   * @param ddPseudoR
   * @param d2dPseudoR2
   * @param distance
   * @return
   */
  
  protected double unPseudoSecondDerivative(double ddPseudoR, double d2dPseudoR2, double distance) {
    
    if(distance < m_PseudoCutoff) {
      
      double d2 = distance * distance;
      // Second-order chain rule: d2f/dd2 = f''(p) p'^2 + f'(p) p''. At d = c the factors are 1 and
      // 0, so the result joins the plain second derivative without a jump.
      double dPseudoRdr = 3.0 * m_A * d2 + 2.0 * m_B * distance;
      double d2PseudoRdr2 = 6.0 * m_A * distance + 2.0 * m_B;
      
      //CHAIN RULE
      d2dPseudoR2 *=  dPseudoRdr * dPseudoRdr;
      
      d2dPseudoR2 += ddPseudoR * d2PseudoRdr2;
    }
    
    return d2dPseudoR2;
  }
  
  /**
   * A RadialFunctionField.Params object holds the parameters used to set up a RadialFunctionField.
   */
  
  public static class Params extends ParameterParser {
    
    private final double m_DerivativeIncrement;
    private final double m_DefaultCutoffRadius;
    private final String m_CoulombOxidationType;
    
    protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();
    
    static {
      
      DEFAULT_PARAMS.put("REPULSION_TERM", new String[] { "morse" });
      DEFAULT_PARAMS.put("POTENTIAL_DERIVATIVE_INCREMENT", new String[] { "1E-5" });
      DEFAULT_PARAMS.put("POTENTIAL_DEFAULT_SPRING_CONSTANT", new String[] { "20" });
      DEFAULT_PARAMS.put("POTENTIAL_SPRING_CONSTANT_SCALE", new String[] { "7" });
      DEFAULT_PARAMS.put("POTENTIAL_SPRING_CONSTANT_BASE", new String[] { "4" });
      DEFAULT_PARAMS.put("POTENTIAL_RELAX_FLAG", new String[] { "true" });
      DEFAULT_PARAMS.put("POTENTIAL_DEFAULT_CUTOFF_RADIUS", new String[] { "8" });
      DEFAULT_PARAMS.put("POTENTIAL_PSEUDO_CUTOFF", new String[] { "1.2" });
      DEFAULT_PARAMS.put("COULOMB_OXIDATION_TYPE", new String[] { "Polyion" });
      DEFAULT_PARAMS.put("COULOMB_SCREENING_RADIUS", new String[] { "0.52" });
      DEFAULT_PARAMS.put("OXIDATION_TO_CHARGE_FACTOR", new String[] { "0.7" });
      DEFAULT_PARAMS.put("SCALE_INSERTED_ION_CHARGE", new String[] { "true" });
    }
    
    /**
     * Uses the default parameters, overriding the default cutoff radius.
     */
    
    public Params(double defaultCutoffRadius) {
      
      Status.flow("");
      Status.flow("Loading radial function parameters...");
      
      setDefaults(getDefaultValues());
      
      m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
      // Lowercased so the use... checks match regardless of case.
      m_CoulombOxidationType = getSingleLineParameter("COULOMB_OXIDATION_TYPE").toLowerCase();
      
      Status.basic("Overriding parameter:  Setting default cutoff radius to " + defaultCutoffRadius);
      
      m_DefaultCutoffRadius = defaultCutoffRadius;
    }
    
    /**
     * Uses the default parameters, overriding the default cutoff radius and the Coulomb oxidation type.
     */
    
    public Params(double defaultCutoffRadius, String coulombOxidationType) {
      
      Status.flow("");
      Status.flow("Loading radial function parameters...");
      
      setDefaults(getDefaultValues());
      
      m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
      
      Status.basic("Overriding parameter:  Setting default cutoff radius to " + defaultCutoffRadius);
      
      m_DefaultCutoffRadius = defaultCutoffRadius;
      
      Status.basic("Overriding parameter:  Setting pseudopotential cutoff radius to " + coulombOxidationType);
      
      // Stored as given, without lowercasing. The use... checks compare against lowercase names,
      // so a mixed-case value matches none of them and the average fallback is used.
      m_CoulombOxidationType = coulombOxidationType;
    }
    
    /**
     * Load parameters from a Parameters object.
     * 
     * @param file
     */
    
    public Params(Parameters file) {   
      
      super(file);
      
      Status.flow("");
      Status.flow("Loading radial function parameters...");
      
      m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
      m_DefaultCutoffRadius = doubleValue("POTENTIAL_DEFAULT_CUTOFF_RADIUS");
      m_CoulombOxidationType = getSingleLineParameter("COULOMB_OXIDATION_TYPE").toLowerCase();
    }
    
    /**
     * Returns the increment to use when calculating derivative values.
     * 
     * @return
     */
    
    public double getDerivativeIncrement() { return m_DerivativeIncrement; }
    public double getDefaultSpringConstant() { return doubleValue("POTENTIAL_DEFAULT_SPRING_CONSTANT"); }
    public double getSpringConstantScale() { return doubleValue("POTENTIAL_SPRING_CONSTANT_SCALE"); }
    public double getSpringConstantBase() { return doubleValue("POTENTIAL_SPRING_CONSTANT_BASE"); }
    public boolean enableRelaxation() { return isTrue("POTENTIAL_RELAX_FLAG"); }
    public double getDefaultCutoffRadius() { return m_DefaultCutoffRadius; }
    public double getPseudoCutoff() { return doubleValue("POTENTIAL_PSEUDO_CUTOFF"); }
    public boolean useAverageOxidation() { return m_CoulombOxidationType.equals("average"); }
    public boolean useLikelyOxidationNoSym() { return m_CoulombOxidationType.equals("likely with no symmetry"); }
    public boolean useLikelyOxidationWithSym() { return m_CoulombOxidationType.equals("likely with symmetry"); }
    public boolean useBondValence() { return m_CoulombOxidationType.equals("bond valence"); }
    public boolean usePolyion() { return m_CoulombOxidationType.equals("polyion"); }
    
    /**
     * Returns the name of the method to use for oxidation analysis.
     * @return
     */
    
    public String getOxidationType() { return getSingleLineParameter("COULOMB_OXIDATION_TYPE"); }
    
    /**
     * Returns the screening radius to use for Coulomb interaction.
     * @return
     */
    
    public double getCoulombScreeningRadius() { return doubleValue("COULOMB_SCREENING_RADIUS"); }
    
    /**
     * Returns the factor used to scale estimated oxidation states of atoms to obtain 
     * effective charges used in calculations.
     * @return
     */
    
    public double getOxidationToCharge() { return doubleValue("OXIDATION_TO_CHARGE_FACTOR"); }
    
    /**
     * Returns a flag indicating if the charge on an inserted ion should be scaled by the
     * oxidation-to-charge factor.
     * 
     * @return
     */
    
    public boolean scaleInsertedIonCharge() { return isTrue("SCALE_INSERTED_ION_CHARGE"); }

    @Override
    protected HashMap<String, String[]> getDefaultValues() { return DEFAULT_PARAMS; }
  }
}
