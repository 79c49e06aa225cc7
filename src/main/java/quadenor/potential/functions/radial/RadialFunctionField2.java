/*
 * Builds the potential energy an inserted ion feels in a structure. It sums radial terms centred
 * on each defining site that is not ignored: a screened Coulomb term and an exponential repulsion
 * term, or terms the caller supplies. It can give the value, gradient and Hessian at a point, or
 * add the value and gradient onto grids. Every path maps the real site distance r to a pseudo
 * distance that a cubic flattens below the pseudo cutoff, sums the terms' radial derivatives
 * there, then converts them back to r and on to Cartesian components. With relaxation on, each
 * site distance is shifted by a spring-limited Newton offset and the spring energy is added.
 * unRelaxDerivative and a central difference then give that relaxed energy's derivatives. Spring
 * constants and ignore flags are indexed by defining-site index and shared by all evaluation
 * methods, and the nested Params class supplies the tunable constants.
 */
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
import quadenor.util.arrays.ArrayUtils;

/**
 * m_Cutoff bounds both the neighbour search in the point evaluations and the grid sweep in
 * addToGrids, so a site farther away than it contributes nothing anywhere.
 */
public class RadialFunctionField2 implements IGridableScalarField {

	private final Structure m_Structure;
	private final SpaceGroup m_SpaceGroup;
	/**
	 * Radial terms summed for every site; each term's value and derivatives are taken at the same
	 * pseudo distance.
	 */
	private final IRadialTerm[] m_Terms;

	/**
	 * Spring stiffness k per defining site. A larger k shrinks the relaxation offset -E'/(E''+k),
	 * while the spring penalty k·offset²/2 is added to the energy.
	 */
	private double[] m_SpringConstants;
	/**
	 * True entries mark defining sites skipped by every evaluation and by the grid sweep; indexed
	 * by Site.getIndex(), so that index must lie within the defining sites.
	 */
	private boolean[] m_SitesToIgnore;
	private Params m_Params;
	/**
	 * Starts at -1 and is set by each constructor, either from parameters or from the largest term
	 * cutoff.
	 */
	private double m_Cutoff = -1;
	private double m_PseudoCutoff = 1.2;
	/**
	 * Coefficients of the cubic p(r) = A r³ + B r² + D used below the pseudo cutoff c. A =
	 * -1/(3c²), B = 1/c and D = c/3 give p(c) = c, p'(c) = 1 and p''(c) = 0, so the curve joins p
	 * = r smoothly. For c = 1.2: p(0) = 0.4 and p(0.6) = -0.05 + 0.3 + 0.4 = 0.65.
	 */
	private double m_A = -1./(3.*m_PseudoCutoff*m_PseudoCutoff);
	private double m_B =  1./m_PseudoCutoff;
	private double m_D = m_PseudoCutoff/3.;
	private boolean m_Relax;

	/**
	 * Default ion field: default parameters, with site charges taken from oxidation analysis of
	 * the structure.
	 */
	@SuppressWarnings("deprecation")
	public RadialFunctionField2(Structure structure, Species ion) {
		this(structure, ion, new Params(null), new OxidationAnalyzer.Params(null));
	}

	/**
	 * chargeBySite needs an entry for every defining site; it drives the Coulomb term, the sign
	 * flags for the repulsion term and the spring constants.
	 */
	public RadialFunctionField2(Structure structure, Species ion,double[] chargeBySite,Params params)
	{
		m_Structure = structure;
		m_SitesToIgnore = new boolean[structure.numDefiningSites()];
		m_SpaceGroup = structure.getDefiningSpaceGroup();
		m_Params = params;
	    m_Relax = m_Params.enableRelaxation();
	    setPseudoCutoff(m_Params.getPseudoCutoff());
	    m_SpringConstants = new double[structure.numDefiningSites()];
	    double oxidationToCharge = m_Params.getOxidationToCharge();
		// Used for computing the charge of the inserted species at a site (by multiplying by the species oxid. state)
		double insertedCharge = ion.getOxidationState();
		// With scaling on and factor 0.7, an ion of oxidation state +1 carries charge 0.7;
		// otherwise it keeps +1.
		insertedCharge = m_Params.scaleInsertedIonCharge() ? oxidationToCharge*insertedCharge : insertedCharge;

		boolean[] isCationAnion = new boolean[structure.numDefiningSites()];
		double springConstantScale = params.getSpringConstantScale();
		double springConstantBase = params.getSpringConstantBase();
		for (int i=0; i<structure.numDefiningSites(); i++) {
			// A site is flagged when its charge and the ion's oxidation state have opposite signs;
			// a zero on either side leaves it unflagged.
			if (chargeBySite[i]*ion.getOxidationState() < 0) {
				isCationAnion[i] = true;
			}
			// Spring constant is base + scale·|charge|; with the defaults 4 and 7, a site charge
			// of -1.4 gives 4 + 9.8 = 13.8.
			m_SpringConstants[i] = springConstantBase + springConstantScale*Math.abs(chargeBySite[i]);
		}

		Status.detail("Constructing potential terms for " + ion + ".");


		double screeningRadius = m_Params.getCoulombScreeningRadius();
		// This path takes the cutoff straight from the parameters and builds both terms with that
		// same cutoff.
		m_Cutoff = m_Params.getDefaultCutoffRadius();
		ExpScreenedCoulombTerm coulombPotential =
				new ExpScreenedCoulombTerm(m_Cutoff, screeningRadius,chargeBySite, insertedCharge);
		ExponentialTerm repulsion =
				new ExponentialTerm(m_Cutoff, ion.getElement(), structure, isCationAnion, new ExponentialTerm.Params(params.getParameters()));
		m_Terms =
				new IRadialTerm[] {coulombPotential, repulsion};

	}

	public RadialFunctionField2(Structure structure, Species ion, Params params,
			OxidationAnalyzer.Params oxidationParams) {
		// Charges come from the oxidation assignment named in params, each scaled by the
		// oxidation-to-charge factor.
		this(structure, ion, getChargeFromOxidationStates(structure,params,oxidationParams), params);
	}

	public RadialFunctionField2(Structure structure, Species ion, Params params) {
		// Charges here are the species' raw oxidation states, with no charge factor applied.
		this(structure, ion, getChargeFromSpecies(structure), params);
	}

	protected static double[] getChargeFromSpecies(Structure structure)
	{
		double[] returnArray = new double[structure.numDefiningSites()];
		for (int i=0; i<returnArray.length; i++)
			returnArray[i] = structure.getSiteSpecies(i).getOxidationState();
		return returnArray;
	}

	/**
	 * Each use* check that is true replaces the choice, so a later match would win. Every check
	 * compares the same lower-cased type to a different name, so at most one matches.
	 */
	protected static double[] getChargeFromOxidationStates(Structure structure,Params params,OxidationAnalyzer.Params oxidationParams)
	{
		double[] oxidationStates = null;
		OxidationAnalyzer oxidationAnalyzer = new OxidationAnalyzer(structure, oxidationParams);
		// Read in oxidation states
		oxidationStates = params.useAverageOxidation() ? oxidationAnalyzer.getAverageOxidationStates() : null;
		oxidationStates = params.useLikelyOxidationNoSym() ? oxidationAnalyzer.getLikelyOxidationStates(true) : oxidationStates;
		oxidationStates = params.useLikelyOxidationWithSym() ? oxidationAnalyzer.getLikelyOxidationStates(false) : oxidationStates;
		oxidationStates = params.useBondValence() ? oxidationAnalyzer.getBondValenceStates() : oxidationStates;
		oxidationStates = params.usePolyion() ? oxidationAnalyzer.getPolyionOxidationStates() : oxidationStates;


		double scaleFactor = params.getOxidationToCharge();
		// No name matched, so this falls back to average oxidation states instead of failing.
		if (oxidationStates == null) {
			Status.warning("Unknown oxidation assignment method: " + params.getOxidationType() + ".  Defaulting to average oxidation states.");
			oxidationStates = oxidationAnalyzer.getAverageOxidationStates();
		}
		Status.detail("Oxidation states for structure when calculating potential:");
		for (int i=0; i<structure.numDefiningSites(); i++) {
			Structure.Site site = structure.getDefiningSite(i);
			double effectiveCharge = scaleFactor*oxidationStates[i];
			Status.detail("  Species: " + site.getSpecies() + ", Oxidation state: " + oxidationStates[i] + ", Effective charge: " + effectiveCharge);
			// Overwrites each state with its effective charge; with factor 0.7 a state of -2
			// becomes -1.4.
			oxidationStates[i] = effectiveCharge;
		}

		return oxidationStates;
	}

	public RadialFunctionField2(Structure structure, IRadialTerm[] terms) {
		this(structure, terms, new Params(null));
	}
	
	/**
	 * Unlike the ion constructors, every site gets the same default spring constant, and the
	 * cutoff is the largest term cutoff.
	 */
	public RadialFunctionField2(Structure structure, IRadialTerm[] terms, Params params) {
		m_Params = params;
	    setPseudoCutoff(m_Params.getPseudoCutoff());
	    m_Relax = m_Params.enableRelaxation();

		m_Structure = structure;
		m_SitesToIgnore = new boolean[structure.numDefiningSites()];
		m_SpaceGroup = structure.getDefiningSpaceGroup();
		m_Terms = (IRadialTerm[]) ArrayUtils.copyArray(terms);
		for (int i=0; i<terms.length; i++)
			m_Cutoff = Math.max(m_Cutoff,terms[i].getCutoff());
		m_SpringConstants = new double[structure.numDefiningSites()];
		Arrays.fill(m_SpringConstants, m_Params.getDefaultSpringConstant());
	}

	public Params getParams() {
		return m_Params;
	}

	/**
	 * Counts matches first to size the result, then fills it in the terms' order.
	 */
	public ExpScreenedCoulombTerm[] getExpScreenedCoulombTerms() {
		int numReturnTerms = 0;
		for (int i=0; i<m_Terms.length; i++) {
			IRadialTerm term = m_Terms[i];
			if (term instanceof ExpScreenedCoulombTerm) {
				numReturnTerms++;
			}
		}
		ExpScreenedCoulombTerm[] returnArray = new ExpScreenedCoulombTerm[numReturnTerms];
		
		int returnIndex = 0;
		for (int i=0; i<m_Terms.length; i++) {
			IRadialTerm term = m_Terms[i];
			if (term instanceof ExpScreenedCoulombTerm) {
				returnArray[returnIndex++] = (ExpScreenedCoulombTerm) term;
			}
		}
		return returnArray;
	}

	public void setSpringConstants(double[] springConstants) {
		// Copies springConstants.length entries from index 0. A shorter array leaves later sites
		// unchanged; a longer one makes System.arraycopy throw an IndexOutOfBoundsException.
		System.arraycopy(springConstants, 0, m_SpringConstants, 0, springConstants.length);
	}

	public void setPseudoCutoff(double radius) {
		// A, B and D are recomputed together so the cubic still meets p = r with matching slope at
		// the new radius.
		m_PseudoCutoff = radius;
		m_A = -1./(3.*m_PseudoCutoff*m_PseudoCutoff);
		m_B =  1./m_PseudoCutoff;
		m_D = m_PseudoCutoff/3.;
	}
	
	public double getPseudoCutoff()
	{
		return m_PseudoCutoff;
	}
	
	public double getMaxCutoff() {
		// Recomputed from the terms rather than read from m_Cutoff, which the ion constructors set
		// from parameters; 0 when there are no terms.
		double returnValue = 0;
		for (int i=0; i<m_Terms.length; i++) {
			returnValue = Math.max(returnValue, m_Terms[i].getCutoff());
		}
		return returnValue;
	}

	public double getMinCutoff() {
		// Positive infinity when there are no terms.
		double returnValue = Double.POSITIVE_INFINITY;
		for (int i=0; i<m_Terms.length; i++) {
			returnValue = Math.min(returnValue, m_Terms[i].getCutoff());
		}
		return returnValue;
	}

	public void enableRelaxation(boolean relax) {
		m_Relax = relax;
	}

	public void setIgnoredSites(boolean[] sitesToIgnore) {
		// The length must equal the defining-site count, because every evaluation indexes the
		// flags by site index.
		if (sitesToIgnore.length != m_Structure.numDefiningSites()) {
			throw new RuntimeException("Array of sites to ignore must equal the number of defining sites in the structure");
		}
		m_SitesToIgnore = ArrayUtils.copyArray(sitesToIgnore);
	}

	public void ignoreSite(int siteIndex) {
		// No range check of its own; an index outside the defining sites fails on the array
		// access.
		m_SitesToIgnore[siteIndex] = true;
	}

	public void ignoreSpecie(Species specie) {
		for (int i=0; i<m_Structure.numDefiningSites(); i++) {
			// Compares by reference (==), so only sites holding this same Species object are
			// flagged.
			if (m_Structure.getDefiningSite(i).getSpecies() == specie) {
				m_SitesToIgnore[i] = true;
			}
		}
	}

	public void ignoreElement(Element element) {
		for (int i=0; i<m_Structure.numDefiningSites(); i++) {
			// Compares Element references with ==, flagging every site whose species has that
			// element.
			if (m_Structure.getDefiningSite(i).getSpecies().getElement() == element) {
				m_SitesToIgnore[i] = true;
			}
		}
	}

	/**
	 * Clears flags for matching sites whatever set them, including ignoreSite and setIgnoredSites.
	 */
	public void unignoreSpecie(Species specie) {
		for (int i=0; i<m_Structure.numDefiningSites(); i++) {
			if (m_Structure.getDefiningSite(i).getSpecies() == specie) {
				m_SitesToIgnore[i] = false;
			}
		}
	}

	public void unignoreElement(Element element) {
		for (int i=0; i<m_Structure.numDefiningSites(); i++) {
			if (m_Structure.getDefiningSite(i).getSpecies().getElement() == element) {
				m_SitesToIgnore[i] = false;
			}
		}
	}

	public boolean isRelaxationEnabled() {
		return m_Relax;
	}

	/**
	 * grids[0] receives values, and grids[1..d] receive the gradient components, where d is the
	 * number of grid dimensions. All grids must share one template, so that one grid index names
	 * the same point in each.
	 */
	@Override
	public void addToGrids(ScalarGrid[] grids) {
		if (grids.length == 0) {
			return;
		}

		GridTemplate template = grids[0].getTemplate();
		for (int i=1; i<grids.length; i++) {
			if (grids[i].getTemplate() != template) {
				throw new RuntimeException("All grids in batch must have the same template when setting values in batch mode.");
			}
		}
		LinearBasis gridBasis = template.getGridBasis();

		// Scratch point reused across sites; incrementValuesForPlane moves it in place.
		int[] currGridPoint = new int[gridBasis.numDimensions()];

		for (int i=0; i<m_Structure.numDefiningSites(); i++) {
			if (m_SitesToIgnore[i]) {
				continue;
			}
			Structure.Site site = m_Structure.getDefiningSite(i);
			Status.flow("Adding potential for site " + (i+1) + "/" + m_Structure.numDefiningSites() + " to the grid, specie " + site.getSpecies() + ".");

			double[] coordArray = site.getCoords().getCoordArray(gridBasis);
			// Rounds the site's grid-basis coordinates to the nearest grid point, which seeds the
			// sweep; e.g. 3.6 becomes 4.
			for (int j=0; j<coordArray.length; j++)
				currGridPoint[j] = (int) Math.round(coordArray[j]);

			incrementValuesForPlane(site, currGridPoint, 0, grids);
		}
	}

	/**
	 * Recursively sweeps the grid points around the seed for one site, one dimension per level. At
	 * the innermost level it adds the site's contribution at a point. At every other level it
	 * walks this coordinate upward, then downward, calling the next level for each slice. It
	 * returns the smallest point distance found, which lets the caller judge whether its own walk
	 * is leaving the cutoff sphere.
	 */
	protected double incrementValuesForPlane(Structure.Site site, int[] currPoint, int dimNum, ScalarGrid[] grids)
	{
		if (dimNum == currPoint.length)
			return incrementValuesForPoint(site,currPoint,grids);
		double minDistance = Double.POSITIVE_INFINITY;
		double cutoff = m_Cutoff;
		double distance = Double.POSITIVE_INFINITY;
		double lastDistance = distance; // This amounts to lastDistance = infinity
		// Saved so the downward walk restarts from the seed, even though the upward walk moved
		// this and the deeper coordinates.
		int[] origPoint = ArrayUtils.copyArray(currPoint);
		int minCoord = currPoint[dimNum];
		// Keeps stepping while the slice is within the cutoff or still getting closer.
		// lastDistance is infinite on the first pass, so at least two slices are visited before a
		// walk can stop.
		do
		{
			lastDistance = distance;
			distance = incrementValuesForPlane(site,currPoint,dimNum+1,grids);
			if (distance < minDistance)
			{
				minDistance = distance;
				minCoord = currPoint[dimNum];
			}
			currPoint[dimNum]++;
		}
		while (distance < cutoff || distance < lastDistance);
		distance = Double.POSITIVE_INFINITY;
		// Restores this and every deeper coordinate to the seed before going down.
		System.arraycopy(origPoint, dimNum, currPoint, dimNum, origPoint.length - dimNum);
		// The downward walk starts one below the seed so the seed slice is not added twice.
		currPoint[dimNum]--;
		do
		{
			lastDistance = distance;
			distance = incrementValuesForPlane(site,currPoint,dimNum+1,grids);
			if (distance < minDistance)
			{
				minDistance = distance;
				minCoord = currPoint[dimNum];
			}
			currPoint[dimNum]--;
		}
		while (distance < cutoff || distance < lastDistance);
		// Leaves this coordinate at the closest slice so the caller's next slice starts its search
		// there, which tracks the sphere along skewed grid axes.
		currPoint[dimNum] = minCoord;
		return minDistance;
	}

	/**
	 * Adds one site's contribution at one grid point and returns that point's distance from the
	 * site, or only the distance when the point lies beyond the cutoff.
	 */
	protected double incrementValuesForPoint(Structure.Site site,int[] gridPoint,ScalarGrid[] grids)
	{
		ScalarGrid potentialGrid = grids[0];
		GridTemplate template = potentialGrid.getTemplate();

		Coordinates siteCoords = site.getCoords();
		double cutoff = m_Cutoff;
		LinearBasis gridBasis = template.getGridBasis();
		// Cartesian position of the grid point; the loop below turns it into the offset from the
		// site.
		double[] cartOffset = gridBasis.transformToCartesian(gridPoint);
		double distSq = 0;
		for (int i=0; i<cartOffset.length; i++) {
			double delta = cartOffset[i] - siteCoords.cartCoord(i);
			cartOffset[i] = delta;
			distSq += (delta*delta);
		}
		double distance = Math.sqrt(distSq);
		if (distance > cutoff) {
			return distance;
		}

		int gridIndex = template.getPrimGridIndex(gridPoint);
		
		double pseudoDistance = getPseudoDistance(distance);

		double siteValue = 0;
		double ddPseudoR = 0;

		// We need to compute the value, and then the first derivative (and possibly second and third) for the site

		int numPreGrad = 1; // value is first grid, gradient is before Hessian
		// The grid count sets how many derivatives are requested: more than one grid asks for the
		// first, more than d+1 grids for a second.
		int numDimensions = template.numGridDimensions();
		int numPreHessian = numDimensions + 1;
		int numDerivatives = 0;
		if (grids.length > numPreGrad) {
			numDerivatives++;
		}
		if (grids.length > numPreHessian) {
			numDerivatives++;
		}

		if (m_Relax) {
			double k = m_SpringConstants[site.getIndex()];
			// Relaxation needs E'' for the offset and E''' for the gradient, so it asks for two or
			// three orders; 3 is the highest order getSiteDerivatives fills.
			double[] pseudoDerivatives = getSiteDerivatives(site,pseudoDistance,Math.min(2+numDerivatives, 3));
			double offset = getRelaxedOffset(site,pseudoDerivatives[1],pseudoDerivatives[2]);
			double relaxedDistance = pseudoDistance + offset;
			double[] relaxedDerivatives = getRelaxedSiteDerivatives(site,relaxedDistance);
			siteValue = relaxedDerivatives[0];
			// Spring energy for stretching the site distance by the offset.
			siteValue += k*offset*offset/2.;
			if (grids.length > numPreGrad) {
				ddPseudoR = unRelaxDerivative(site, offset, relaxedDerivatives[1], pseudoDerivatives[1], pseudoDerivatives[2], pseudoDerivatives[3]);
			}
		} else {
			double[] pseudoDerivatives =  getSiteDerivatives(site, pseudoDistance, numDerivatives);
			siteValue = pseudoDerivatives[0];
			if (grids.length > numPreGrad) {
				ddPseudoR = pseudoDerivatives[1];
			}
		}
		potentialGrid.addValue(gridIndex, siteValue);
		if (grids.length > numPreGrad) {
			// Converts the derivative from the pseudo distance back to the real distance before
			// splitting it into Cartesian components.
			double siteddr =
					unPseudoDerivative(ddPseudoR, distance);
			// We have 1st derivatives
			for (int i=numPreGrad; i<numPreHessian; i++) {
				ScalarGrid gradGrid = grids[i];
				// Add appropriately
				double grad = getFirstDerivative(cartOffset, siteddr, distance, i-1);
				gradGrid.addValue(gridIndex, grad);
			}
		}
		return distance;
	}


	/**
	 * dE/dx_i = (dE/dr)(x_i/r); e.g. offset (3,4,0), r = 5 and dE/dr = 2 give 1.2 and 1.6. Returns
	 * NaN at r = 0, where the direction is undefined.
	 */
	public static double getFirstDerivative(double[] cartOffset,double ddr,double distance,int dimNum)
	{
		if (distance == 0.)
			return Double.NaN;
		return ddr*cartOffset[dimNum]/distance;
	}

	/**
	 * Diagonal Hessian entry E''(x_i/r)² + E'(1 - (x_i/r)²)/r, from the expansion written in
	 * getHessian with i = j.
	 */
	public static double getSecondDerivative(double[] cartOffset,double ddr,double d2dr2,double distance,int dimNum)
	{
		if (distance == 0.)
			return Double.NaN;
		double invD = 1./distance;
		double ratio = cartOffset[dimNum]*invD;
		double ratioSq = ratio*ratio;
		return d2dr2*ratioSq + ddr*invD - ddr*ratioSq*invD;
	}

	/**
	 * Off-diagonal entry E''·x_i x_j/r² - E'·x_i x_j/r³; the Kronecker term from the diagonal
	 * formula drops out.
	 */
	public static double getSecondDerivative(double[] cartOffset,double ddr,double d2dr2,double distance,int dimNum1,int dimNum2)
	{
		if (distance == 0.)
			return Double.NaN;
		double invD = 1./distance;
		double ratio1 = cartOffset[dimNum1]*invD;
		double ratio2 = cartOffset[dimNum2]*invD;
		double ratioProd = ratio1*ratio2;
		return d2dr2*ratioProd - ddr*ratioProd*invD;
	}

	@Override
	public double[][] getHessian(Coordinates coords) {
		// Sums each nearby site's Cartesian Hessian; dimensions come from the number of cell
		// vectors.
		int numDimensions = m_Structure.getCellVectors().length;
		double[][] returnArray = new double[numDimensions][numDimensions];
		double cutoff = m_Cutoff;
		Structure.Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
		for (int i=0; i<returnSites.length; i++) {
			Structure.Site site = returnSites[i];
			if (m_SitesToIgnore[site.getIndex()]) {
				continue;
			}
			double[] cartOffset = site.getCoords().getCartesianArray();
			double distSq = 0;
			for (int j=0; j<cartOffset.length; j++) {
				double delta = coords.cartesianCoord(j) - cartOffset[j];
				cartOffset[j] = delta;
				distSq += (delta*delta);
			}
			double distance = Math.sqrt(distSq);
			
			double pseudoDistance = getPseudoDistance(distance);
			
			
			// This is a little tricky because we have to use the appropriate SECOND derivatives.
			// The easiest way to do this is to write it as
			// ∂²Ε/∂x1∂x2 = ∂/∂x1(∂E/∂r . ∂r/∂x2)
			// = ∂/∂r(∂E/∂r . ∂r/∂x2) ∂r/∂x1
			// = [∂²E/∂r² . ∂r/∂x1 . ∂r/∂x2 + ∂E/∂r . ∂²r/∂x1∂x2] (for r != 0)
			// ∂²r/∂x1∂x2 = ∂(x1/r)/∂x2  = -x1/r² . ∂r/∂x2 = δ12/r - x1 . x2/(r³)
			
			double siteddPseudoR = 0.;
			double sited2dPseudoR2 = 0.;

			if (m_Relax) {
				double[] pseudoDerivatives = getSiteDerivatives(site,pseudoDistance,3);
				double offset = getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]); // Get the relaxed offset
				double relaxedDistance = pseudoDistance+offset; // This is the new distance at which we are evaluating the value / gradient
				double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
				siteddPseudoR = unRelaxDerivative(site,offset,relaxedDerivatives[1],pseudoDerivatives[1],pseudoDerivatives[2], pseudoDerivatives[3]);
				// With relaxation on, the second derivative is a central finite difference of the
				// relaxed first derivative rather than an analytic formula.
				sited2dPseudoR2 = getRelaxedSecondDerivative(site,pseudoDistance);
			} else {
				double[] siteDerivatives = getSiteDerivatives(site, pseudoDistance, 2);
				siteddPseudoR = siteDerivatives[1];
				sited2dPseudoR2 = siteDerivatives[2];
			}
			double siteddr = unPseudoDerivative(siteddPseudoR, distance);
			// Second-derivative chain rule through the pseudo map, which needs the first
			// derivative as well.
			double sited2dr2 = unPseudoSecondDerivative(siteddPseudoR, sited2dPseudoR2,distance);
			// Fills the diagonal and lower triangle and mirrors each off-diagonal value, so the
			// result is symmetric.
			for (int j=0; j<returnArray.length; j++) {
				returnArray[j][j] += getSecondDerivative(cartOffset,siteddr,sited2dr2,distance,j);
				for (int k=0; k<j; k++) {
					double delta = getSecondDerivative(cartOffset,siteddr,sited2dr2,distance, j, k);
					returnArray[j][k] += delta;
					returnArray[k][j] += delta;
				}
			}
		}
		return returnArray;
	}

	@Override
	public double[] getGradient(Coordinates coords) {
		int numDimensions = m_Structure.getCellVectors().length;
		double[] returnArray = new double[numDimensions];
		double cutoff = m_Cutoff;
		Structure.Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
		for (int i=0; i<returnSites.length; i++) {
			Structure.Site site = returnSites[i];
			if (m_SitesToIgnore[site.getIndex()]) {
				continue;
			}
			double[] cartOffset = site.getCoords().getCartesianArray();
			double distSq = 0;
			for (int j=0; j<cartOffset.length; j++) {
				double delta = coords.cartesianCoord(j) - cartOffset[j];
				cartOffset[j] = delta;
				distSq += (delta*delta);
			}
			double distance = Math.sqrt(distSq);
			double pseudoDistance = getPseudoDistance(distance);
			double ddPseudoR = 0;
			
				
			if (m_Relax) {
				double[] pseudoDerivatives = getSiteDerivatives(site,pseudoDistance,3);
				double offset = getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]); // Get the relaxed offset
				double relaxedDistance = pseudoDistance + offset; // This is the new distance at which we are evaluating the value / gradient
				double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
				ddPseudoR =
						unRelaxDerivative(site,offset,relaxedDerivatives[1],pseudoDerivatives[1],pseudoDerivatives[2],pseudoDerivatives[3]);
			}else
			{
				// Without relaxation only the first radial derivative is needed.
				double[] relaxedDerivatives = getSiteDerivatives(site, pseudoDistance, 1);
				ddPseudoR = relaxedDerivatives[1];
			}
			double ddr = unPseudoDerivative(ddPseudoR, distance);
			for (int j=0; j<returnArray.length; j++) {
				returnArray[j] += getFirstDerivative(cartOffset,ddr,distance,j);
			}
		}
		return returnArray;
	}

	/**
	 * Sums the terms' values and radial derivatives at one distance into an array of length
	 * maxDerivative+1. Each term also receives its lower-order results for that distance. Orders
	 * above 3 are never filled.
	 */
	protected double[] getSiteDerivatives(Structure.Site site, double distance, int maxDerivative) {
		double[] returnArray = new double[maxDerivative+1];
		for (int i=0; i<m_Terms.length; i++) {
			IRadialTerm term = m_Terms[i];
			double d0 = term.getValue(site, distance);
			returnArray[0] += d0;
			if (maxDerivative >= 1) {
				double d1 = term.getRadialDerivative(site, d0,distance);
				returnArray[1] += d1;
				if (maxDerivative >= 2) {
					double d2 = term.getRadialSecondDerivative(site, d0, d1, distance);
					returnArray[2] += d2;
					if (maxDerivative >= 3) {
						returnArray[3] += term.getRadialThirdDerivative(site, d0, d1, d2, distance);
					}
				}
			}
			
		}
		return returnArray;
	}


	/**
	 * Finds a LOCAL minimum (NOT a global minimum) -- In other words, repeated calls may return different minima.  It is intended to move away from very unstable points (at, or very nearly at points near the nuclei).
	 */
	public Coordinates getLocalMinimum(Coordinates coords, CGMinimizer minimizer) {
		// Logs the first three Cartesian coordinates, so at least three dimensions are assumed.
		// The minimizer works on a ScalarFieldWrapper seeded at coords, and its minimum state is
		// cast back to that type.
		double initValue = getValue(coords);
		Status.detail("  Initial Cartesian coordinates: {" + coords.cartCoord(0) + ", " + coords.cartCoord(1) + ", " + coords.cartCoord(2) + "}");
		Status.detail("  Initial value: " + initValue + ".");
		ScalarFieldWrapper wrapper = new ScalarFieldWrapper(this,coords);
		minimizer.minimize(wrapper);
		ScalarFieldWrapper minWrapper = (ScalarFieldWrapper) minimizer.getMinimumState();
		Coordinates coords2 = minWrapper.getCurrentCoords();
		double finalValue = getValue(coords2);
		Status.detail("  Final value: " + finalValue + ".");
		Status.detail("  Distance traveled in minimization process: " + coords.distanceFrom(coords2) + ".");
		return coords2;
	}

	@Override
	public double getValue(Coordinates coords) {
		double cutoff = m_Cutoff;
		double returnValue = 0;
		Structure.Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
		double maxDistance =0;
		for (int i=0; i<returnSites.length; i++) {
			Structure.Site site = returnSites[i];
			if (m_SitesToIgnore[site.getIndex()]) {
				continue;
			}
			double[] cartOffset = site.getCoords().getCartesianArray();
			double distSq = 0;
			for (int j=0; j<cartOffset.length; j++) {
				double delta = coords.cartesianCoord(j) - cartOffset[j];
				cartOffset[j] = delta;
				distSq += (delta*delta);
			}
			double distance = Math.sqrt(distSq);
			maxDistance = Math.max(maxDistance, distance);
			double pseudoDistance = getPseudoDistance(distance);

			double relaxedDistance = pseudoDistance;
			double delta = 0.;
			if (m_Relax) {
				double[] siteDerivatives = getSiteDerivatives(site,pseudoDistance,2);
				double offset = getRelaxedOffset(site, siteDerivatives[1], siteDerivatives[2]); // Get the relaxed offset
				// Maps the shifted distance through the pseudo cubic again, as
				// getRelaxedSiteDerivatives does, so both paths evaluate the terms at the same
				// distance.
				relaxedDistance = getPseudoDistance(relaxedDistance + offset);
				delta += offset*offset*m_SpringConstants[site.getIndex()]/2.;
			}
			for (int j=0; j<m_Terms.length; j++) {
				delta += m_Terms[j].getValue(site, relaxedDistance);
			}
			returnValue += delta;
		}
		return returnValue;
	}

	@Override
	public double addValueAndDerivatives(Coordinates coords, double[] returnGradient, double[][] returnHessian) {
		int numDimensions = m_Structure.getCellVectors().length;
		// Both arrays must match the structure's dimension count, since each axis index addresses
		// them directly.
		if (numDimensions != returnGradient.length || numDimensions != returnHessian.length || numDimensions != returnHessian[0].length) {
			throw new RuntimeException("Dimensions for supplied gradient and Hessian arrays do not match the number of structure dimensions.");
		}
		double cutoff = m_Cutoff;
		Structure.Site[] returnSites = m_Structure.getNearbySites(coords, cutoff, true);
		double totalValue = 0;
		Arrays.fill(returnGradient, 0);
		for (int i=0; i<returnHessian.length; i++)
			Arrays.fill(returnHessian[i], 0);

		for (int i=0; i<returnSites.length; i++) {
			Structure.Site site = returnSites[i];
			if (m_SitesToIgnore[site.getIndex()]) {
				continue;
			}
			double[] cartOffset = site.getCoords().getCartesianArray();
			double distSq = 0;
			for (int j=0; j<cartOffset.length; j++) {
				double delta = coords.cartesianCoord(j) - cartOffset[j];
				cartOffset[j] = delta;
				distSq += (delta*delta);
			}
			double distance = Math.sqrt(distSq);
			double pseudoDistance = getPseudoDistance(distance);
			double siteddPseudoR = 0;
			double sited2dPseudoR2 = 0;
			if (m_Relax) {
				double k = m_SpringConstants[site.getIndex()];
				double[] pseudoDerivatives = getSiteDerivatives(site,pseudoDistance,3);
				double offset = getRelaxedOffset(site, pseudoDerivatives[1], pseudoDerivatives[2]); // Get the relaxed offset
				double relaxedDistance = pseudoDistance + offset; // This is the new distance at which we are evaluating the value / gradient
				double[] relaxedDerivatives = getRelaxedSiteDerivatives(site, relaxedDistance);
				totalValue += relaxedDerivatives[0];
				totalValue += k*offset*offset/2.;
				siteddPseudoR =
						unRelaxDerivative(site,offset,relaxedDerivatives[1],pseudoDerivatives[1],pseudoDerivatives[2], pseudoDerivatives[3]);
				// Same finite-difference second derivative as getHessian uses in relaxed mode.
				sited2dPseudoR2 = getRelaxedSecondDerivative(site,pseudoDistance);
			}else
			{
				double[] siteDerivatives = getSiteDerivatives(site, pseudoDistance, 2);
				totalValue += siteDerivatives[0];
				siteddPseudoR = siteDerivatives[1];
				sited2dPseudoR2 = siteDerivatives[2];
			}
			double siteddr = unPseudoDerivative(siteddPseudoR,distance);
			double sited2dr2 =
					unPseudoSecondDerivative(siteddPseudoR, sited2dPseudoR2, distance);
			// One pass over the axes fills the gradient and the Hessian together.
			for (int j=0; j<returnHessian.length; j++) {
				double hessianIncrement = getSecondDerivative(cartOffset,siteddr,sited2dr2,distance,j);
				returnHessian[j][j] += hessianIncrement;
				double gradIncrement = getFirstDerivative(cartOffset,siteddr,distance,j);
				returnGradient[j] += gradIncrement;
				
				for (int k=0; k<j; k++) {
					double delta = getSecondDerivative(cartOffset, siteddr, sited2dr2, distance, j, k);
					returnHessian[j][k] += delta;
					returnHessian[k][j] += delta;
				}
			}
		}
		return totalValue;
	}

	public Structure getStructure() {
		return m_Structure;
	}

	@Override
	public SpaceGroup getSpaceGroup() {
		return m_SpaceGroup;
	}

	/**
	 * Newton step for the quadratic model E + E'x + (E''+k)x²/2 of term energy plus spring, giving
	 * x = -E'/(E''+k). E.g. E' = -2, E'' = 1 and k = 13.8 give x = 2/14.8 ≈ 0.135; a stiffer
	 * spring gives a smaller shift.
	 */
	protected double getRelaxedOffset(Structure.Site site, double ddr, double d2dr2)
	{
		double k = m_SpringConstants[site.getIndex()];
		return -ddr/(d2dr2+k);
	}

	/**
	 * The value and first derivative of the terms at a relaxed distance, which like any distance
	 * is replaced by its pseudo distance below the pseudo cutoff (the derivative is against the
	 * relaxed distance).
	 */
	protected double[] getRelaxedSiteDerivatives(Structure.Site site, double relaxedDistance)
	{
		double[] derivatives = getSiteDerivatives(site,getPseudoDistance(relaxedDistance),1);
		// Chains the derivative to the relaxed distance itself, using the pseudo map's slope at
		// that distance.
		derivatives[1] = unPseudoDerivative(derivatives[1], relaxedDistance);
		return derivatives;
	}
	
	/**
	 * Identity at or above the pseudo cutoff. Below it p rises steadily from c/3 at r = 0 to c at
	 * r = c, so the terms never see a distance smaller than c/3.
	 */
	protected double getPseudoDistance(double r)
	{
		if (r<m_PseudoCutoff) {
			double d2 = r*r;
			double d3 = r*d2;
			r = m_A*d3 + m_B*d2 + m_D;
		}
		return r;
	}
	
	/**
	 * Total derivative of the relaxed energy E(p+x(p)) + k x²/2 in p: E'(p+x)(1 + x') + k x x'.
	 * Here x' = -E''/(E''+k) + E'E'''/(E''+k)² comes from differentiating the offset. ddr is E' at
	 * the relaxed distance; the other three derivatives are taken at p.
	 */
	protected double unRelaxDerivative(Structure.Site site, double offset, double ddr, double ddPseudoR, double d2dPseudoR2, double d3dPseudoR3)
	{
		double k = m_SpringConstants[site.getIndex()];
		double quadTerm = d2dPseudoR2+k;
		double doffsetdro = -d2dPseudoR2/quadTerm + ddPseudoR*d3dPseudoR3/(quadTerm*quadTerm);
		
		double returnValue = (ddr + (ddr + k*offset)*doffsetdro   );
		
		return returnValue;
	}
	
	/**
	 * Chain rule dE/dr = dE/dp · p'(r), with p'(r) = 3Ar² + 2Br below the cutoff. For c = 1.2 and
	 * r = 0.6: p' = -0.25 + 1.0 = 0.75. At r = 0 it is 0.
	 */
	protected double unPseudoDerivative(double ddPseudoR, double r)
	{
		if (r < m_PseudoCutoff)
		{
			double dPseudoRdr = 3.*m_A*r*r + 2.*m_B*r;
			ddPseudoR *= dPseudoRdr;
		}
		return ddPseudoR;
	}
	
	/**
	 * d²E/dr² = E_pp·p'² + E_p·p'' with p'' = 6Ar + 2B; at r = c, p' = 1 and p'' = 0, so it joins
	 * the unmapped value.
	 */
	protected double unPseudoSecondDerivative(double ddPseudoR, double d2dPseudoR2, double r)
	{
		if (r < m_PseudoCutoff)
		{
		  double d2 = r*r;
		  double dPseudoRdr = 3.*m_A*d2 + 2.*m_B*r;
		  double d2PseudoRdr2 = 6.*m_A*r + 2.*m_B;
		  d2dPseudoR2 *= dPseudoRdr*dPseudoRdr;
		  d2dPseudoR2 += ddPseudoR*d2PseudoRdr2;
		}
		return d2dPseudoR2;
	}
	
	/**
	 * Central difference (f'(p+h) - f'(p-h))/2h of the relaxed first derivative, with h =
	 * min(increment, (cutoff - p)/2) so p + h stays inside the cutoff. E.g. cutoff 8 and p =
	 * 7.999992 give h = 4E-6. Returns 0 beyond the cutoff; without relaxation it returns the plain
	 * analytic E''.
	 */
	protected double getRelaxedSecondDerivative(Structure.Site site, double pseudoDistance)
	{
		if (m_Relax == false)
		{
			double[] derivatives = getSiteDerivatives(site,pseudoDistance,2);
			return derivatives[2];
		}
		else
		{
			if (pseudoDistance>m_Cutoff)
				return 0.;
			double increment =
					Math.min(m_Params.getDerivativeIncrement(),
					(m_Cutoff-pseudoDistance)/2.);
			double distPlus = pseudoDistance + increment;
			double distMinus = pseudoDistance - increment;
			double[] plusDerivatives = getSiteDerivatives(site,distPlus,3);
			double offset = getRelaxedOffset(site, plusDerivatives[1], plusDerivatives[2]);
			double relaxedPlusDistance = distPlus+offset;
			double[] relaxedPlusDerivatives = getRelaxedSiteDerivatives(site,relaxedPlusDistance);
			double ddrplus = unRelaxDerivative(site,offset,relaxedPlusDerivatives[1],plusDerivatives[1], plusDerivatives[2], plusDerivatives[3]);
			double[] minusDerivatives = getSiteDerivatives(site,distMinus,3);
			offset = getRelaxedOffset(site, minusDerivatives[1], minusDerivatives[2]);
			double relaxedMinusDistance= distMinus+offset;
			double[] relaxedMinusDerivatives = getRelaxedSiteDerivatives(site,relaxedMinusDistance);
			double ddrminus = unRelaxDerivative(site,offset,relaxedMinusDerivatives[1],minusDerivatives[1], minusDerivatives[2], minusDerivatives[3]);
			return (ddrplus-ddrminus)/(2*increment);
		}
	}

	/**
	 * The derivative increment, cutoff radius and oxidation type are fixed at construction; the
	 * other getters read the parameters again on each call.
	 */
	public static class Params extends ParameterParser {
		private final double m_DerivativeIncrement; 
		private final double m_DefaultCutoffRadius;
		private final String m_CoulombOxidationType;

		/**
		 * Defaults from getDefaultValues; the two numeric constructors load them through
		 * setDefaults.
		 */
		protected static HashMap<String,String[]> DEFAULT_PARAMS =
				new HashMap<>();
		static {
			DEFAULT_PARAMS.put("REPULSION_TERM", new String[] {"morse"});
			DEFAULT_PARAMS.put("POTENTIAL_DERIVATIVE_INCREMENT", new String[] {"1E-5"});
			DEFAULT_PARAMS.put("POTENTIAL_DEFAULT_SPRING_CONSTANT", new String[] {"20"});
			DEFAULT_PARAMS.put("POTENTIAL_SPRING_CONSTANT_SCALE", new String[] {"7"});
			DEFAULT_PARAMS.put("POTENTIAL_SPRING_CONSTANT_BASE", new String[] {"4"});
			DEFAULT_PARAMS.put("POTENTIAL_RELAX_FLAG", new String[] {"true"});
			DEFAULT_PARAMS.put("POTENTIAL_DEFAULT_CUTOFF_RADIUS", new String[] {"8"});
			DEFAULT_PARAMS.put("POTENTIAL_PSEUDO_CUTOFF", new String[] {"1.2"});
			DEFAULT_PARAMS.put("COULOMB_OXIDATION_TYPE", new String[] {"Polyion"});
			DEFAULT_PARAMS.put("COULOMB_SCREENING_RADIUS", new String[] {"0.52"});
			DEFAULT_PARAMS.put("OXIDATION_TO_CHARGE_FACTOR", new String[] {"0.7"});
			DEFAULT_PARAMS.put("SCALE_INSERTED_ION_CHARGE", new String[] {"true"});
		}

		/**
		 * Uses only the defaults, overrides the cutoff radius, and lower-cases the oxidation type
		 * so "Polyion" matches usePolyion.
		 */
		public Params(double defaultCutoffRadius) {
			Status.flow("");
			Status.flow("Loading radial function parameters...");
			setDefaults(getDefaultValues());
			m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
			m_CoulombOxidationType = getSingleLineParameter("COULOMB_OXIDATION_TYPE").toLowerCase();
			Status.basic("Overriding parameter:  Setting default cutoff radius to " + defaultCutoffRadius);
			m_DefaultCutoffRadius = defaultCutoffRadius;
		}
		/**
		 * Stores the oxidation type as given, not lower-cased, so the use* checks match only
		 * lower-case names. Any other name makes getChargeFromOxidationStates fall back to average
		 * states.
		 */
		public Params(double defaultCutoffRadius, String coulombOxidationType) {
			Status.flow("");
			Status.flow("Loading radial function parameters...");
			setDefaults(getDefaultValues());
			m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
			
			Status.basic("Overriding parameter:  Setting default cutoff radius to " + defaultCutoffRadius);
			m_DefaultCutoffRadius = defaultCutoffRadius;
			
			Status.basic("Overriding parameter:  Setting pseudopotential cutoff radius to " + coulombOxidationType);
			m_CoulombOxidationType = coulombOxidationType;
		}

		/**
		 * Here the cutoff radius and oxidation type both come from the parameter source.
		 */
		public Params(Parameters file) {
			super(file);
			Status.flow("");
			Status.flow("Loading radial function parameters...");

			m_DerivativeIncrement = doubleValue("POTENTIAL_DERIVATIVE_INCREMENT");
			m_DefaultCutoffRadius = doubleValue("POTENTIAL_DEFAULT_CUTOFF_RADIUS");
			m_CoulombOxidationType = getSingleLineParameter("COULOMB_OXIDATION_TYPE").toLowerCase();
		}


		public double getDerivativeIncrement() {
			return m_DerivativeIncrement;
		}

		public double getDefaultSpringConstant() {
			return doubleValue("POTENTIAL_DEFAULT_SPRING_CONSTANT");
		}

		public double getSpringConstantScale() {
			return doubleValue("POTENTIAL_SPRING_CONSTANT_SCALE");
		}

		public double getSpringConstantBase() {
			return doubleValue("POTENTIAL_SPRING_CONSTANT_BASE");
		}

		public boolean enableRelaxation() {
			return isTrue("POTENTIAL_RELAX_FLAG");
		}

		public double getDefaultCutoffRadius() {
			return m_DefaultCutoffRadius;
		}

		public double getPseudoCutoff() {
			return doubleValue("POTENTIAL_PSEUDO_CUTOFF");
		}

		/**
		 * The use* checks compare against lower-case names because the stored type is lower-cased
		 * in two of the constructors.
		 */
		public boolean useAverageOxidation() {
			return m_CoulombOxidationType.equals("average");
		}

		public boolean useLikelyOxidationNoSym() {
			return m_CoulombOxidationType.equals("likely with no symmetry");
		}

		public boolean useLikelyOxidationWithSym() {
			return m_CoulombOxidationType.equals("likely with symmetry");
		}

		public boolean useBondValence() {
			return m_CoulombOxidationType.equals("bond valence");
		}

		public boolean usePolyion() {
			return m_CoulombOxidationType.equals("polyion");
		}


		/**
		 * Reads the parameter directly rather than m_CoulombOxidationType, so it reports the
		 * stored setting in its original case.
		 */
		public String getOxidationType() {
			return getSingleLineParameter("COULOMB_OXIDATION_TYPE");
		}

		public double getCoulombScreeningRadius() {
			return doubleValue("COULOMB_SCREENING_RADIUS");
		}

		public double getOxidationToCharge() {
			return doubleValue("OXIDATION_TO_CHARGE_FACTOR");
		}

		public boolean scaleInsertedIonCharge() {
			return isTrue("SCALE_INSERTED_ION_CHARGE");
		}

		@Override
		protected HashMap<String, String[]> getDefaultValues() {
			return DEFAULT_PARAMS;
		}
	}

}
