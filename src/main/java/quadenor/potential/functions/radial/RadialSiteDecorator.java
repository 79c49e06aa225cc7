package quadenor.potential.functions.radial;

import java.util.Arrays;
import java.util.HashMap;

import quadenor.Species;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.potential.functions.IScalarField;
import quadenor.potential.grid.GriddedScalarField;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.structure.decorate.DecorationTemplate;
import quadenor.structure.superstructure.SuperLatticeGenerator;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.structure.superstructure.SuperStructureDecorator;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

/**
 * A site decorator for a pairwise radial interaction potential.  Each candidate
 * site carries the value of a scalar field at that site, and occupied sites
 * interact with each other through a radial function.
 *
 */
@SuppressWarnings("serial")
public class RadialSiteDecorator extends SuperStructureDecorator
{
	private IRadialFunction m_RadialFunction;
	private IScalarField m_Field;
	private Species m_DecorationSpecie;
	private double m_GlobalMinimum;
	private double[][] m_Interactions;	// Relative to global minima
	private double[][] m_LowerLimits;	// Relative to global minima
	
	private Params m_Params;	// Timeouts, etc.
	
	/**
	 * Modifies decoration template to include space group
	 */
	protected static class Template extends DecorationTemplate
	{
		private SpaceGroup m_SpaceGroup;
		
		public Template(Structure structure, Species[][] allowedSpecies, SpaceGroup spaceGroup)
		{
			super(structure, allowedSpecies);
			m_SpaceGroup = spaceGroup;
		}
		
		@Override
		public SpaceGroup getSpaceGroup()
		{
			return m_SpaceGroup;
		}
		
		/**
		 * The primitive template takes the primitive space group. The compact and super templates
		 * keep the same one.
		 */
		@Override
		public Template findPrimitive()
		{
			DecorationTemplate returnTemplate = super.findPrimitive();
			return new Template(returnTemplate.getBaseStructure(),
					returnTemplate.getAllowedSpecies(),
					m_SpaceGroup.getPrimitiveSpaceGroup());
		}
		
		@Override
		public Template getCompact()
		{
			DecorationTemplate returnTemplate = super.getCompact();
			return new Template(returnTemplate.getBaseStructure(),
					returnTemplate.getAllowedSpecies(),
					m_SpaceGroup);
		}
		
		@Override
		public Template getSuperTemplate(int[][] superToDirect)
		{
			DecorationTemplate returnTemplate = super.getSuperTemplate(superToDirect);
			return new Template(returnTemplate.getBaseStructure(),
					returnTemplate.getAllowedSpecies(),
					m_SpaceGroup);
		}
	}

	
	public RadialSiteDecorator(RadialFunctionField radialField, int[][] superToDirect,
			Species decorationSpecie, IRadialFunction function)
	{
		this(radialField, superToDirect, decorationSpecie, function, null);
	}
		
	public RadialSiteDecorator(RadialFunctionField radialField, int[][] superToDirect,
			Species decorationSpecie, IRadialFunction function, Params params)
	{
		this(getDecorationTemplate(radialField, decorationSpecie),
			superToDirect, radialField, decorationSpecie, function, params);
	}
	
	public RadialSiteDecorator(RadialFunctionField radialField, Species decorationSpecie,
			IRadialFunction function)
	{
		this(radialField, decorationSpecie, function, null);
	}
	
	public RadialSiteDecorator(RadialFunctionField radialField, Species decorationSpecie,
			IRadialFunction function, Params params)
	{
		this(getDecorationTemplate(radialField, decorationSpecie),
			ArrayUtils.identityMatrix(radialField.getStructure().numPeriodicDimensions()),
			radialField, decorationSpecie, function, params);
	}
	
	protected RadialSiteDecorator(DecorationTemplate template, int[][] superToDirect,
			IScalarField field, Species decorationSpecies, IRadialFunction function,
			Params params)
	{
		super(template, superToDirect);
		m_Field = field;
		m_RadialFunction = function;
		m_DecorationSpecie = decorationSpecies;
		m_GlobalMinimum = Double.POSITIVE_INFINITY;
		// A null params gives Params(null), whose timeouts come from the two RADIAL_SITE_DECORATOR
		// keys, in milliseconds.
		m_Params = (params == null ? new Params(null) : params);
		
		// Add interactions between sites
		int numSigmaSites = numSigmaSites();
		m_Interactions = new double[numSigmaSites][numSigmaSites];
		
		BravaisLattice superLattice = getSuperStructure().getDefiningLattice();
		double cutoff = function.getCutoff();
		
		for(int sigmaIndex = 0; sigmaIndex < m_Interactions.length; sigmaIndex++)
		{
			Coordinates coords = getSigmaSite(sigmaIndex).getCoords();
			double value = m_Field.getValue(coords);
			m_GlobalMinimum = Math.min(m_GlobalMinimum, value);
			// The diagonal starts as the raw field value and gets the self-image terms in the
			// inner loop. The global minimum is only known after every site is read, so it is
			// subtracted in a second pass.
			m_Interactions[sigmaIndex][sigmaIndex] = value;	// Relative to global minimum after loop
			
			for(int prevSigmaIndex = 0; prevSigmaIndex <= sigmaIndex; prevSigmaIndex++)
			{
				Coordinates prevSiteCoords =
					getSigmaSite(prevSigmaIndex).getCoords();
				
				Coordinates[] nearbyImages =
					superLattice.getNearbyImages(coords, prevSiteCoords, cutoff, false);
				
				for(int imageNum = 0; imageNum < nearbyImages.length; imageNum++)
				{
					double imageDistance = coords.distanceFrom(nearbyImages[imageNum]);
					double delta = function.getValue(imageDistance);
					
					// A site paired with its own periodic images meets each such pair from both
					// ends, so the term is halved. Distinct sites get the full term once, because
					// only prevSigmaIndex <= sigmaIndex is visited.
					if(sigmaIndex == prevSigmaIndex)
						m_Interactions[sigmaIndex][prevSigmaIndex] += delta / 2.0;	// Double count here
					else
						m_Interactions[sigmaIndex][prevSigmaIndex] += delta;	
				}
				
				// Keeps the matrix symmetric, so later code may read either triangle.
				m_Interactions[prevSigmaIndex][sigmaIndex] = m_Interactions[sigmaIndex][prevSigmaIndex];
			}
		}
		
		// The field part of each diagonal is now the site value minus the lowest site value, which
		// is never negative. Every value computed with shiftMinima true is relative to this shift.
		for(int sigmaIndex = 0; sigmaIndex < m_Interactions.length; sigmaIndex++)
			m_Interactions[sigmaIndex][sigmaIndex] -= m_GlobalMinimum;
		
		m_LowerLimits = getLowerLimits();
	}
	
	@Override
	protected SuperStructureDecorator newDecoratorFromPrimTemplate(int[][] superToDirect)
	{
		// The new decorator shares this field, function and Params object, so timeout changes on
		// one reach the others.
		return new RadialSiteDecorator(getPrimDecorationTemplate(), superToDirect,
				m_Field, m_DecorationSpecie, m_RadialFunction, m_Params);
	}
	
	protected SuperStructureDecorator newDecorator(DecorationTemplate template, int[][] superToDirect)
	{
		return new RadialSiteDecorator(template, superToDirect,
				m_Field, m_DecorationSpecie, m_RadialFunction, m_Params);
	}
	
	/**
	 * Returns decoration template for use with this sigma construction
	 * 
	 * @param field
	 * @param allowedSpecie
	 * @return
	 */
	protected static DecorationTemplate getDecorationTemplate(RadialFunctionField field,
			Species allowedSpecie)
	{
		// This runs before any field value below is read.
		field.ignoreElement(allowedSpecie.getElement());
		Structure structure = field.getStructure();
		
		// Get sites to be populated
		StructureBuilder builder =
			new StructureBuilder(structure.removeElement(allowedSpecie.getElement()));
		// Only the lattice of the structure without the decorating element is kept, so the
		// template holds nothing but candidate sites.
		builder.removeAllSites();
		StructureBuilder sortedBuilder = new StructureBuilder(builder);
		
		for(int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++)
		{
			// Every site of the decorating element becomes a vacant candidate.
			if(structure.getSiteSpecies(siteNum).getElement() == allowedSpecie.getElement())
				builder.addSite(structure.getSiteCoords(siteNum), Species.getVacancy());
		}
		
		// Order by value at site
		double[] values = new double[builder.numDefiningSites()];
		
		for(int siteNum = 0; siteNum < builder.numDefiningSites(); siteNum++)
			values[siteNum] = field.getValue(builder.getSiteCoords(siteNum));
		
		// Candidates are reordered by field value, so the template's site order follows the value
		// at each site.
		int[] map = ArrayUtils.getSortPermutation(values);
		
		for(int siteNum = 0; siteNum < builder.numDefiningSites(); siteNum++)
		{
			int mappedSiteNum = map[siteNum];
			sortedBuilder.addSite(builder.getSiteCoords(mappedSiteNum), builder.getSiteSpecies(mappedSiteNum));
		}
		
		// Get occupation arrays for each site
		Species[][] allowedSpecies = new Species[sortedBuilder.numDefiningSites()][2];
		// One array is shared by every site. State 0 is vacancy and state 1 is the decoration
		// species, matching the 0/1 states that getValue multiplies by.
		Species[] allowedSpecieForSite = new Species[] {Species.getVacancy(), allowedSpecie};
		
		for(int siteNum = 0; siteNum < allowedSpecies.length; siteNum++)
			allowedSpecies[siteNum] = allowedSpecieForSite;
		
		Structure decorationStructure = new Structure(sortedBuilder);
		
		// The field's space group is carried so that templates derived from this one keep it.
		return new Template(decorationStructure, allowedSpecies, field.getSpaceGroup());
	}
	
	/**
	 * Creates decorator from griddedField, using its local minima as candidate sites.
	 * @param griddedField
	 * @param superToDirect
	 * @param decorationSpecies
	 * @param function
	 */
	public RadialSiteDecorator(GriddedScalarField griddedField, int[][] superToDirect,
			Species decorationSpecies, IRadialFunction function)
	{
		this(griddedField, superToDirect, decorationSpecies, function, null);
	}
	
	public RadialSiteDecorator(GriddedScalarField griddedField, Species decorationSpecies,
			IRadialFunction function)
	{
		this(griddedField, getIdentitySuperToDirect(griddedField.getTemplate().numGridDimensions()),
				decorationSpecies, function);
	}
	
	private static int[][] getIdentitySuperToDirect(int numDimensions)
	{
		int[][] returnArray = new int[numDimensions][numDimensions];
		
		for(int i = 0; i < returnArray.length; i++)
			returnArray[i][i] = 1;
		
		return returnArray;
	}
	
	public RadialSiteDecorator(GriddedScalarField griddedField, int[][] superToDirect,
			Species decorationSpecies, IRadialFunction function, Params params)
	{
		// Candidate sites come from the grid's local minima, but interactions and site values use
		// the grid's underlying function.
		this(getDecorationTemplate(griddedField, decorationSpecies), superToDirect,
				griddedField.getFunction(), decorationSpecies, function, params);
	}
	
	protected double[][] getLowerLimits()
	{
		// Row sigmaIndex holds, for k = 0..sigmaIndex, the bound used to prune when k more sites
		// must still go at indices below sigmaIndex. The last column exists so k can equal
		// sigmaIndex.
		double[][] returnArray = new double[m_Interactions.length][m_Interactions.length + 1];
		
		for(int sigmaIndex = 0; sigmaIndex < returnArray.length; sigmaIndex++)
		{
			// Entries past sigmaIndex stay at positive infinity. So asking for more remaining
			// sites than there are lower indices always prunes the branch.
			Arrays.fill(returnArray[sigmaIndex], Double.POSITIVE_INFINITY);
			double[] diagValues = new double[sigmaIndex];
			double[] offDiagValues = new double[sigmaIndex * (sigmaIndex - 1) / 2];
			
			int offDiagIndex = 0;
			
			for(int siteNum = 0; siteNum < sigmaIndex; siteNum++)
			{
				// A candidate's term is its shifted diagonal plus its interaction with sigmaIndex.
				// Interactions with other occupied sites above sigmaIndex are not part of it.
				diagValues[siteNum] = m_Interactions[siteNum][siteNum];
				diagValues[siteNum] += m_Interactions[sigmaIndex][siteNum];
				
				for(int prevSiteNum = 0; prevSiteNum < siteNum; prevSiteNum++)
					offDiagValues[offDiagIndex++] = m_Interactions[siteNum][prevSiteNum];
			}
			
			int[] diagMap = ArrayUtils.getSortPermutation(diagValues);
			int[] offDiagMap = ArrayUtils.getSortPermutation(offDiagValues);
			
			double lowerLimit = 0.0;
			offDiagIndex = 0;
			int numSites;

			// Entry k is the sum of the k smallest candidate terms plus the k(k-1)/2 smallest pair
			// terms, with d and o in sorted order. For sigmaIndex 3 the entries are 0, d0,
			// d0+d1+o0 and d0+d1+d2+o0+o1+o2.
			for(numSites = 0; numSites < sigmaIndex; numSites++)
			{
				returnArray[sigmaIndex][numSites] = lowerLimit;
				lowerLimit += diagValues[diagMap[numSites]];
				
				for(int increment = 1; increment <= numSites; increment++)
					lowerLimit += offDiagValues[offDiagMap[offDiagIndex++]];
			}
			
			returnArray[sigmaIndex][numSites] = lowerLimit;
		}
		
		return returnArray;
	}
	
	/**
	 * Return a combined structure by adding occupied sites to a given structure.
	 * 
	 * @param structure
	 * @return
	 */
	public Structure mergeWithStructure(Structure structure)
	{
		int[][] superToDirect = structure.getDefiningLattice().getSuperToDirect(getSuperStructure().getDefiningLattice());
		
		// A null superToDirect is treated as lattices that don't match. Non-vacant sites are then
		// added in sigma order.
		if(superToDirect == null)
			throw new RuntimeException("Cannot add sites to structure with a different lattice.");
		
		SuperStructure returnStructure = new SuperStructure(structure, superToDirect);
		
		StructureBuilder builder = new StructureBuilder(returnStructure);
		
		for(int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++)
		{
			Structure.Site sigmaSite = getSigmaSite(sigmaIndex);
			
			if(sigmaSite.getSpecies() != Species.vacancy)
				builder.addSite(sigmaSite.getCoords(), sigmaSite.getSpecies());
		}
		
		return new Structure(builder);
	}
	
	/**
	 * Sets soft timeout for population search.  When it is reached, the best
	 * decoration found so far is used.  Timeout is given in milliseconds.
	 * 
	 * @param timeOut
	 */
	public void setSoftTimeout(long timeOut)
	{
		m_Params.setSoftTimeout(timeOut);
	}
	
	/**
	 * Sets hard timeout for population search in milliseconds.
	 * @param timeOut
	 */
	public void setHardTimeout(long timeOut)
	{
		m_Params.setHardTimeOut(timeOut);
	}
	
	/**
	 * Returns soft timeout for population search in milliseconds.
	 * @return
	 */
	public long getSoftTimeout()
	{
		return m_Params.getSoftTimeout();
	}
	
	/**
	 * Returns hard timeout for population search in milliseconds.
	 * @return
	 */
	public long getHardTimeout()
	{
		return m_Params.getHardTimeout();
	}
	
	/**
	 * Returns number of sites occupied in structure
	 * 
	 * @return
	 */
	public int numOccupiedSites()
	{
		int returnValue = 0;
		
		for(int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++)
		{
			Structure.Site sigmaSite = getSigmaSite(sigmaIndex);
			
			if(sigmaSite.getSpecies() != Species.vacancy)
				returnValue++;
		}
		
		return returnValue;
	}
	
	/**
	 * Given a minimum Bravais lattice spacing, this method generates a supercell
	 * whose number of primitive cells has the largest common factor with the number
	 * of space group operations found up to the given maximum number of primitive cells.
	 * 
	 * @param minDistance
	 * @param spaceGroup
	 * @param maxSize
	 * @return
	 */
	public static int[][] recommendSuperToDirect(double minDistance, SpaceGroup spaceGroup,
			int maxSize)
	{
		BravaisLattice lattice = spaceGroup.getLattice();
		
		int[][] minSuperToDirect = lattice.getMinimalSuperToDirect(minDistance);
		
		int numPrimCells = Math.abs(MSMath.determinant(minSuperToDirect));
		int numOperations = spaceGroup.numOperations();
		
		// With a single operation every GCF is 1, so a larger cell cannot help.
		if(numPrimCells >= maxSize || numOperations == 1)	// No way to optimize
			return minSuperToDirect;
		
		int gcf = MSMath.GCF(new int[] {numPrimCells, numOperations});
		int bestGCF = gcf;
		
		// Every larger size up to maxSize is tried, and a cell is kept only for a strictly larger
		// GCF, so ties keep the smaller cell. Example: with 48 operations, 5 minimal cells and
		// maxSize 12, sizes 6 and 8 improve on 1 and the result has 12 cells.
		while(numPrimCells < maxSize)
		{
			numPrimCells++;
			
			gcf = MSMath.GCF(new int[] {numPrimCells, numOperations});
			
			if(gcf > bestGCF)
			{
				SuperLatticeGenerator generator = new SuperLatticeGenerator(numPrimCells, lattice.numPeriodicVectors());
				minSuperToDirect = generator.getMostCompactSuperToDirect(spaceGroup);
				bestGCF = gcf;
			}
		}
		
		return minSuperToDirect;
	}
	
	/**
	 * Returns a filled set of lattice sites that have a composition greater than
	 * or equal to minSitesPerUnitCell and which minimizes the number of distinct 
	 * atomic orbits.  Increasing the number of sites stops once the additional
	 * energy exceeds maxIncrementalEnergy.  If no decoration is found, null is returned.
	 * 
	 * @param minSitesPerUnitCell
	 * @param maxIncrementalEnergy
	 * @return
	 */
	public int[] getMinOrbitDecoration(double minSitesPerUnitCell, double maxIncrementalEnergy)
	{
		int[][] decorations = getMinOrbitDecorations(minSitesPerUnitCell, maxIncrementalEnergy, 1);
		return (decorations == null ? null : decorations[0]);
	}
	
	/**
	 * Returns a set of filled lattice sites that have a composition greater 
	 * than or equal to minSitesPerUnitCell and which minimizes the number of
	 * distinct atomic orbits.  Increasing the number of sites stops once the
	 * additional energy exceeds maxIncrementalEnergy.  If no decoration is found,
	 * null is returned.
	 * 
	 * @param minSitesPerUnitCell
	 * @param maxIncrementalEnergy
	 * @param numDecorations
	 * @return
	 */
	public int[][] getMinOrbitDecorations(double minSitesPerUnitCell, double maxIncrementalEnergy,
			int numDecorations)
	{
		// Start by minimizing number of sites at requested composition
		int minNumSites = (int)Math.ceil(minSitesPerUnitCell * getSuperStructure().numPrimCells());
		
		// The baseline is the best energy with one site fewer than required. For example, 0.5 per
		// cell in 3 cells gives ceil(1.5) = 2 required sites and a 1-site baseline; with 0
		// required the baseline is 0.
		double lastValue = 0.0;
		
		if(minNumSites > 0)
		{
			int[] prevMinStates = getMinDecoration(minNumSites - 1);
			// With no decoration at one site fewer, the baseline is positive infinity. The first
			// increment then never exceeds maxIncrementalEnergy.
			lastValue = (prevMinStates == null ? Double.POSITIVE_INFINITY : getValue(prevMinStates, true));
		}
		
		int[][] bestDecorations = null;
		int minNumOrbits = Integer.MAX_VALUE;
		
		for(int numSites = minNumSites; numSites <= numSigmaSites(); numSites++)
		{
			Status.basic("Finding mininum decoration for " + numSites + " sites.");
			
			int[][] nextMinStateSet = getMinDecorations(numSites, numDecorations, null);
			int[] nextMinStates = nextMinStateSet[0];
			
			if(nextMinStates == null)
				break;	// No more minima
			
			double nextValue = getValue(nextMinStates, true);
		
			if(nextValue - lastValue > maxIncrementalEnergy)
				break;
			
			// Check number of populated orbits for this set of sites
			setSigmaStates(nextMinStates);
			// Orbits are grouped from the states just set. This leaves the decorator in the last
			// examined decoration, not necessarily the one returned.
			Structure.Site[][] equivalentSites = getSuperStructure().groupEquivalentSites();
			
			int numPopulatedOrbits = 0;
			
			// Only the first site of each orbit is checked, as all sites of an orbit share one
			// species.
			for(int orbitNum = 0; orbitNum < equivalentSites.length; orbitNum++)
				if(equivalentSites[orbitNum][0].getSpecies() == m_DecorationSpecie)
					numPopulatedOrbits++;
			
			if(numPopulatedOrbits < minNumOrbits)
			{
				minNumOrbits = numPopulatedOrbits;
				bestDecorations = nextMinStateSet;
			}
			
			if(minNumOrbits == 1)	// In this case, we know we can't do better
				break;
			
			lastValue = nextValue;
		}
		
		return bestDecorations;
	}
	
	/**
	 * Starting from a maximum occupation fraction, decreases the number of occupied
	 * sites down to a minimum occupation fraction and returns the decoration that
	 * minimizes the number of distinct atomic orbits.  The search stops when the
	 * energy change exceeds maxDecrementalEnergy; if no decoration was accepted
	 * before that, the decoration at that number of sites is used.
	 * 
	 * @param maxSitesPerUnitCell
	 * @param minSitesPerUnitCell
	 * @param maxDecrementalEnergy
	 * @return
	 */
	public int[] getMinOrbitDecorationFromMaxSites(double maxSitesPerUnitCell,
			double minSitesPerUnitCell, double maxDecrementalEnergy)
	{
		int maxNumSites = (int)Math.floor(maxSitesPerUnitCell * getSuperStructure().numPrimCells());
		int minNumSites = (int)Math.ceil(minSitesPerUnitCell * getSuperStructure().numPrimCells());
		minNumSites = Math.max(minNumSites, 0);
		
		// The baseline is the fully populated energy, replaced by the best decoration with one
		// site more when maxNumSites is below the candidate count. If that decoration is missing
		// the baseline is negative infinity, so the first step exceeds the limit and its
		// decoration is returned.
		double lastValue = getMaxValue(true);
		
		if(maxNumSites < numSigmaSites())
		{
			int[] prevMinStates = getMinDecoration(maxNumSites + 1);
			lastValue = (prevMinStates == null ? Double.NEGATIVE_INFINITY : getValue(prevMinStates, true));
		}
		
		int[] bestDecoration = null;
		int minNumOrbits = Integer.MAX_VALUE;
		
		for(int numSites = maxNumSites; numSites >= minNumSites; numSites--)
		{
			Status.basic("Finding mininum decoration for " + numSites + " sites.");
			
			int[] nextMinStates = getMinDecoration(numSites);
			
			if(nextMinStates == null)
				break;	// No valid sets of occupied sites
			
			double nextValue = getValue(nextMinStates, true);
		
			// The change is the value with fewer sites minus the value with one more. Unlike the
			// upward search, this loop has no early stop at one orbit.
			if(nextValue - lastValue > maxDecrementalEnergy)
			{
				if(bestDecoration == null)
				{
					setSigmaStates(nextMinStates);
					bestDecoration = nextMinStates;
				}
				
				break;	// Energy change too large
			}
			
			// Check number of populated orbits for this set of sites
			setSigmaStates(nextMinStates);
			Structure.Site[][] equivalentSites = getSuperStructure().groupEquivalentSites();
			
			int numPopulatedOrbits = 0;
			
			for(int orbitNum = 0; orbitNum < equivalentSites.length; orbitNum++)
				if(equivalentSites[orbitNum][0].getSpecies() == m_DecorationSpecie)
					numPopulatedOrbits++;
			
			if(numPopulatedOrbits < minNumOrbits)
			{
				minNumOrbits = numPopulatedOrbits;
				bestDecoration = nextMinStates;
			}
			
			lastValue = nextValue;
		}
		
		return bestDecoration;
	}
	
	/**
	 * Assumes a minimum occupation fraction of zero
	 * @param maxSitesPerUnitCell
	 * @param minDecrementalEnergy
	 * @return
	 */
	public int[] getMinOrbitDecorationFromMaxSites(double maxSitesPerUnitCell, double minDecrementalEnergy)
	{
		return getMinOrbitDecorationFromMaxSites(maxSitesPerUnitCell, 0.0, minDecrementalEnergy);
	}
	
	/**
	 * Returns a filled set of lattice sites that have a composition greater than
	 * or equal to minSitesPerUnitCell and which exhibit a minimum additional energy
	 * per additional site.  The initial minimum site energy is assumed be zero.
	 * 
	 * @param minSitesPerUnitCell
	 * @param maxIncrementalEnergy
	 * @return
	 */
	public int[] getMinDecoration(double minSitesPerUnitCell, double maxIncrementalEnergy)
	{
		int[][] decorations = getMinDecorations(minSitesPerUnitCell, maxIncrementalEnergy, 1);
		return (decorations == null ? null : decorations[0]);
	}

	
	/**
	 * Returns a set of filled lattice sites that have a composition greater than
	 * or equal to minSitesPerUnitCell and which exhibit a minimum additional energy
	 * per additional site.  The initial minimum site energy is assumed be zero.
	 * 
	 * @param minSitesPerUnitCell
	 * @param maxIncrementalEnergy
	 * @param numDecorations
	 * @return
	 */
	public int[][] getMinDecorations(double minSitesPerUnitCell, double maxIncrementalEnergy,
			int numDecorations)
	{
		// Start by minimizing number of sites at requested composition
		int minNumSites = (int)Math.ceil(minSitesPerUnitCell * getSuperStructure().numPrimCells());
		
		int[][] lastMinStateSet = null;
		double lastValue = 0.0;
		
		if(minNumSites > 0)
		{
			int[] prevMinStates = getMinDecoration(minNumSites - 1);
			
			if(prevMinStates == null)
				return null;	// No valid structures
			
			lastValue = (prevMinStates == null ? Double.POSITIVE_INFINITY : getValue(prevMinStates, true));
		}
		
		for(int numSites = minNumSites; numSites <= numSigmaSites(); numSites++)
		{			
			Status.basic("Finding mininum decoration for " + numSites + " sites.");
			
			int[][] nextMinStateSet = getMinDecorations(numSites, numDecorations, null);
			int[] nextMinStates = nextMinStateSet[0];
			
			// A failed search at any count returns null and discards the sets found at smaller
			// counts.
			if(nextMinStates == null)
				return null;	// No valid structures
			
			double nextValue = getValue(nextMinStates, true);
		
			// If the first count already exceeds the limit, lastMinStateSet is still null and null
			// is returned.
			if(nextValue - lastValue > maxIncrementalEnergy)
				return lastMinStateSet;
			
			lastValue = nextValue;
			lastMinStateSet = nextMinStateSet;
		}
		
		return lastMinStateSet;
	}
	
	public int[] getMinDecoration(int numRequiredSites)
	{		
		int[][] decorations = getMinDecorations(numRequiredSites, 1, null);
		return (decorations == null ? null : decorations[0]);
	}
	
	public int[][] getMinDecorations(int numRequiredSites, int numDecorations,
			ArrayIndexer.Filter[] givenFilters)
	{
		// Asking for more sites than candidates returns null. A search that finds nothing instead
		// returns an array whose entries are null.
		if(numRequiredSites > numSigmaSites())
		{
			Status.warning("Population of " + numRequiredSites + " sites requested when "
					+ "only " + numSigmaSites() + " sites are available.");
			Status.warning("Could not find valid site decoration.");
			return null;
		}

		long startTime = System.currentTimeMillis();
		
		if(givenFilters == null)
			givenFilters = new ArrayIndexer.Filter[0];
		
		if(!isBasedOnPrim())
			Status.warning("Sigma decorator is not based on an irreducible "
					+ "primitive cell:  This may cause multiple symmetrically equivalent "
					+ "decorations to be returned.");
		
		/**
		 * Check number of required sites.  If acceptable, search factor groups.
		 */
		int[][] minSigmaStates = new int[numDecorations][];
		double[] minValues = new double[numDecorations];
		Arrays.fill(minValues, Double.POSITIVE_INFINITY);

		SuperStructureDecorator[] factorDecorators = getFactorDecorators();
		
		for(int decNum = 0; decNum < factorDecorators.length; decNum++)
		{
			RadialSiteDecorator decorator = (RadialSiteDecorator)factorDecorators[decNum];
			int numFactPrimCells = numFactoredPrimCells(decNum);
			
			// A factor with f primitive cells repeats a decoration of numRequiredSites / f sites,
			// so it only applies when f divides the count. For example, 6 sites skip a 4-cell
			// factor.
			if(numRequiredSites % numFactPrimCells != 0)
				continue;	// Factor not compatible with population search
			
			// Scale up to prim cell value for comparison
			for(int valNum = 0; valNum < minValues.length; valNum++)
				minValues[valNum] *= decorator.numPrimCells();
			
			int numFactSites = numRequiredSites / numFactPrimCells;
			
			NumSitesFilter numSitesFilter = decorator.getNumSitesFilter(numFactSites);
			MinValueSetFilter minValueSetFilter = decorator.getMinValueSetFilter(numFactSites, minValues);

			ArrayIndexer.Filter[] filters = givenFilters;
			filters = (ArrayIndexer.Filter[])ArrayUtils.appendElement(filters, numSitesFilter);
			filters = (ArrayIndexer.Filter[])ArrayUtils.appendElement(filters, minValueSetFilter);
			
			ArrayIndexer.Filter[] seenStateFilters = decorator.getUnseenStatesFilters();
			filters = (ArrayIndexer.Filter[])ArrayUtils.appendArray(filters, seenStateFilters);
			// numForced counts the given, site-count, min-value and unseen-state filters.
			// Irreducible filters are appended after it and stay outside that count.
			int numForced = filters.length;

			ArrayIndexer.Filter[] irreducibleFilters =
				decorator.getIrreducibleStatesFilters();
			
			filters = (ArrayIndexer.Filter[])ArrayUtils.appendArray(filters, irreducibleFilters);

			int[] sigmaStates = null;
			
			long hardTimeOut = m_Params.getHardTimeout();
			
			try
			{
				sigmaStates = decorator.getInitialSigmaStates(filters, hardTimeOut);
			}
			catch(ArrayIndexer.TimeOutException e)
			{
				Status.warning("Reached hard timeout of " + hardTimeOut + " milliseconds "
						+ "when searching for site decoration.");
			}
				
			if(sigmaStates != null)
			{
				boolean moreAvailable = true;
								
				do
				{
					// The slot must be read before setMinStates, which moves m_ValueToBeatIndex to
					// the new largest kept value.
					int replacementIndex = minValueSetFilter.getValueToBeatIndex();
					
					// Slots are filled only as results arrive. Unfilled slots stay null with a
					// value of positive infinity, and callers test entry 0 for null to detect that
					// nothing was found.
					if(minSigmaStates[replacementIndex] == null)
						minSigmaStates[replacementIndex] = new int[numSigmaSites()];
					
					getSigmaStatesFromFactorStates(sigmaStates, decNum,
							minSigmaStates[replacementIndex]);
					
					minValueSetFilter.setMinStates(sigmaStates);
					
					long softTimeOut = m_Params.getSoftTimeout();
					
					try
					{
						// The soft budget runs from the start of this call across all factor
						// decorators. Later factors therefore get less time, and the remainder can
						// already be negative.
						long time = softTimeOut - (System.currentTimeMillis() - startTime);
						moreAvailable = decorator.incrementSigmaStates(sigmaStates, filters, time, numForced);
					}
					catch(ArrayIndexer.TimeOutException e)
					{
						Status.warning("Reached soft timeout of " + softTimeOut + " milliseconds "
								+ "when searching for site decoration.");
						Status.warning("Using best site decoration found so far.");
						// This only leaves the increment loop, so the kept values are still scaled
						// back below.
						break;
					}
				}
				while(moreAvailable);
			}
			
				// Scale back down to irreducible cell value
				minValues = minValueSetFilter.getMinValues();
				
				for(int valNum = 0; valNum < minValues.length; valNum++)
					minValues[valNum] /= decorator.numPrimCells();
		}
		
		// The returned sets are reordered by their per-primitive-cell values through
		// getSortPermutation.
		int[] sortMap = ArrayUtils.getSortPermutation(minValues);
		int[][] sortedMinStates = new int[minSigmaStates.length][];
		
		for(int structNum = 0; structNum < sortMap.length; structNum++)
			sortedMinStates[structNum] = minSigmaStates[sortMap[structNum]];
			
		return sortedMinStates;
	}
	
	public int[] old_getMinDecoration(int numRequiredSites)
	{
		double minValue = Double.POSITIVE_INFINITY;
		
		// Now, start search with maximum possible number of defining sites
		int[] sigmaStates = getInitialSigmaStates();
		
		int[] minSigmaStates =
			ArrayUtils.copyArray(sigmaStates);
		
		Arrays.fill(minSigmaStates, -1);
		
		long hardTimeOut = m_Params.getHardTimeout();
		long softTimeOut = m_Params.getSoftTimeout();
		long startTime = System.currentTimeMillis();
		
		ArrayIndexer.Filter[] filters = getUnseenStatesFilters();
		
		do
		{
			// Check number of present sites first
			int numPossibleSites = sigmaStates.length;
			int numSites = 0;
			boolean invalid = false;

			long elapsedTime = System.currentTimeMillis() - startTime;
			
			if(elapsedTime > hardTimeOut)
			{
				Status.warning("Reached hard timeout of " + hardTimeOut + " milliseconds "
						+ "when searching for site decoration.");
				Status.warning("Using best site decoration found so far.");
				return (minSigmaStates[0] >= 0 ? minSigmaStates : null);
			}
			
			if(elapsedTime > softTimeOut)
			{
				Status.warning("Reached soft timeout of " + softTimeOut + " milliseconds "
						+ "when searching for site decoration.");
				
				if(minSigmaStates[0] >= 0)
				{
					Status.warning("Using best site decoration found so far.");
					return minSigmaStates;
				}
				
				Status.warning("No site decoration found so far.  Resetting time counter.");
				startTime = System.currentTimeMillis();
				hardTimeOut -= softTimeOut;
			}
			
			for(int sigmaIndex = sigmaStates.length - 1; sigmaIndex >= 0; sigmaIndex--)
			{
				numSites += sigmaStates[sigmaIndex];
				numPossibleSites -= (1 - sigmaStates[sigmaIndex]);
				
				if(numSites > numRequiredSites || numPossibleSites < numRequiredSites)
				{
					branchEnd(sigmaIndex, sigmaStates);
					invalid = true;
					break;
				}
			}
			
			if(invalid)
				continue;
			
			// Check lower limits
			double value = 0;
			numSites = 0;

			for(int sigmaIndex = sigmaStates.length - 1; sigmaIndex >= 0; sigmaIndex--)
			{
				if(sigmaStates[sigmaIndex] == 0)
					continue;
				
				numSites++;
				
				for(int prevSigmaIndex = sigmaStates.length - 1; prevSigmaIndex >= sigmaIndex; prevSigmaIndex--)
					value += (m_Interactions[sigmaIndex][prevSigmaIndex]) * sigmaStates[prevSigmaIndex];
				
				int numRemaining = numRequiredSites - numSites;
				double lowerLimitForRemaining = m_LowerLimits[sigmaIndex][numRemaining];
				
				if(value + lowerLimitForRemaining > minValue)
				{
					branchEnd(sigmaIndex, sigmaStates);
					invalid = true;
					break;
				}
			}
			
			if(invalid)
				continue;
			
			System.arraycopy(sigmaStates, 0, minSigmaStates, 0, sigmaStates.length);
			minValue = value;
		}
		while(incrementSigmaStates(sigmaStates, filters));
		
		if(minSigmaStates[0] < 0)
			return null;	// Never found a valid set of sites
		
		return minSigmaStates;
	}
	
	public double getMaxValue(boolean shiftMinima)
	{
		int[] fullPopulation = new int[numSigmaSites()];
		Arrays.fill(fullPopulation, 1);
		
		return getValue(fullPopulation, shiftMinima);
	}
	
	/**
	 * The energy is each occupied diagonal plus each occupied pair once, taken from the lower
	 * triangle; states act as 0/1 multipliers. Example: field values -1 and -3 with pair term 0.5
	 * give a minimum of -3, diagonals 2 and 0, and a shifted total of 2.5. Unshifted, that is 2.5
	 * + 2 * -3 = -3.5 = -1 - 3 + 0.5.
	 */
	public double getValue(int[] sigmaStates, boolean shiftMinima)
	{
		double returnValue = 0.0;
		
		int numOccupiedSites = 0;
		
		for(int sigmaIndex = 0; sigmaIndex < sigmaStates.length; sigmaIndex++)
		{
			if(sigmaStates[sigmaIndex] == 0)
				continue;
			
			numOccupiedSites++;
			
			for(int prevSigmaIndex = 0; prevSigmaIndex <= sigmaIndex; prevSigmaIndex++)
				returnValue += (m_Interactions[sigmaIndex][prevSigmaIndex]) * sigmaStates[prevSigmaIndex];
		}
		
		// Each occupied site lost m_GlobalMinimum in the shift, so it is added back once per site.
		if(!shiftMinima)	// Add back the global minimum for each occupied site
			returnValue += m_GlobalMinimum * numOccupiedSites;
		
		return returnValue;
	}
	
	public double getValue(boolean shiftMinima)
	{
		double returnValue = 0.0;
		
		int numOccupiedSites = 0;
		
		// This reads the decorator's current states rather than a given array.
		int[] sigmaStates = readSigmaStates();
		
		for(int sigmaIndex = 0; sigmaIndex < sigmaStates.length; sigmaIndex++)
		{
			if(sigmaStates[sigmaIndex] == 0)
				continue;
			
			numOccupiedSites++;
			
			for(int prevSigmaIndex = 0; prevSigmaIndex <= sigmaIndex; prevSigmaIndex++)
				returnValue += (m_Interactions[sigmaIndex][prevSigmaIndex]) * sigmaStates[prevSigmaIndex];
		}
		
		if(!shiftMinima)
			returnValue += m_GlobalMinimum * numOccupiedSites;
		
		return returnValue;
	}
	
	/**
	 * Returns decoration template for use with this sigma construction
	 * 
	 * @param field
	 * @param allowedSpecie
	 * @return
	 */
	protected static DecorationTemplate getDecorationTemplate(GriddedScalarField field,
			Species allowedSpecie)
	{
		StructureBuilder builder = new StructureBuilder();
		BravaisLattice lattice = field.getFunction().getSpaceGroup().getLattice();
		builder.setCellVectors(lattice.getCellVectors());
		builder.setVectorPeriodicity(lattice.getDimensionPeriodicity());
		
		// There is one vacant candidate per local minimum. The plain DecorationTemplate keeps its
		// own getSpaceGroup.
		Species[][] allowedSpecies = new Species[field.numLocalMinima()][2];
		Species[] allowedSpecieForSite = new Species[] {Species.getVacancy(), allowedSpecie};
		
		for(int siteNum = 0; siteNum < allowedSpecies.length; siteNum++)
		{
			allowedSpecies[siteNum] = allowedSpecieForSite;
			builder.addSite(field.getLocalMinimum(siteNum).getCoordinates(), Species.getVacancy());
		}
		
		Structure structure = new Structure(builder);
		
		return new DecorationTemplate(structure, allowedSpecies);
	}
	
	/**
	 * Optimized for minimum finding
	 * 
	 * @return
	 */
	protected MinValueSetFilter getMinValueSetFilter(int numRequiredSites, double[] minKnownValues)
	{
		return new MinValueSetFilter(numRequiredSites, minKnownValues);
	}
	
	/**
	 * Optimized for numerical searching
	 * @return
	 */
	protected NumSitesFilter getNumSitesFilter(int numRequiredSites)
	{
		return new NumSitesFilter(numRequiredSites);
	}
	
	/**
	 * Optimized for minimum population search
	 */
	protected class MinValueSetFilter implements ArrayIndexer.Filter
	{
		private int m_NumRequiredSites;
		private double[] m_MinValues;	// Relative to global minimum
		private int m_ValueToBeatIndex;
		
		public MinValueSetFilter(int numRequiredSites, double[] minKnownValues)
		{
			m_NumRequiredSites = numRequiredSites;
			m_MinValues = ArrayUtils.copyArray(minKnownValues);
			// The slot to beat is always the largest kept value. Until numDecorations results
			// exist it is positive infinity, so no branch is pruned by value.
			m_ValueToBeatIndex = ArrayUtils.maxElementIndex(minKnownValues);
		}
		
		public int getBranchIndex(int[] sigmaStates)
		{
			// Compute composition and value
			double value = 0.0;
			int numRemaining = m_NumRequiredSites;
			double valueToBeat = m_MinValues[m_ValueToBeatIndex];
			
			for(int sigmaIndex = sigmaStates.length - 1; sigmaIndex >= 0; sigmaIndex--)
			{
				if(sigmaStates[sigmaIndex] == 0)
					continue;
				
				numRemaining--;
				
				// numRemaining counts the sites still needed below sigmaIndex; below zero means
				// too many are occupied.
				if(numRemaining < 0)
					return sigmaIndex;	// New composition exceeds required number
				
				// Adds sigmaIndex's diagonal and its pair with every occupied site above it. In
				// the top-down scan each pair is therefore counted exactly once.
				for(int prevSigmaIndex = sigmaStates.length - 1; prevSigmaIndex >= sigmaIndex; prevSigmaIndex--)
					value += (m_Interactions[sigmaIndex][prevSigmaIndex]) * sigmaStates[prevSigmaIndex];
								
				// This is infinity when fewer than numRemaining lower indices exist.
				double lowerLimitForRemaining = m_LowerLimits[sigmaIndex][numRemaining];
				
				if(value + lowerLimitForRemaining > valueToBeat)
					return sigmaIndex;
			}
			
			// -1 accepts the states. Too few occupied sites are left to NumSitesFilter.
			return -1;
		}
		
		public int getValueToBeatIndex()
		{
			return m_ValueToBeatIndex;	// Just for decorator convenience
		}
		
		public void setMinStates(int[] sigmaStates)
		{
			// Compute value and replace next value that we must beat
			m_MinValues[m_ValueToBeatIndex] = RadialSiteDecorator.this.getValue(sigmaStates, true);
			m_ValueToBeatIndex = ArrayUtils.maxElementIndex(m_MinValues);
		}
		
		protected double[] getMinValues()
		{
			return ArrayUtils.copyArray(m_MinValues);
		}
	}
	
	/**
	 * Optimized for composition search
	 */
	protected class NumSitesFilter implements ArrayIndexer.Filter
	{
		private int m_NumRequiredSites;
		
		public NumSitesFilter(int numRequiredSites)
		{
			m_NumRequiredSites = numRequiredSites;
		}
		
		public int getBranchIndex(int[] sigmaStates)
		{
			// Scanning from the top, numSites counts occupied sites at or above sigmaIndex.
			// numPossibleSites is the count reachable if every lower site were occupied. Example:
			// 5 sites, 3 required, and vacancies at 4, 3 and 2 leave only 2 possible at index 2,
			// so the branch is at 2.
			int numPossibleSites = sigmaStates.length;
			int numSites = 0;
			
			for(int sigmaIndex = sigmaStates.length - 1; sigmaIndex >= 0; sigmaIndex--)
			{
				numSites += sigmaStates[sigmaIndex];
				numPossibleSites -= (1 - sigmaStates[sigmaIndex]);
				
				if(numSites > m_NumRequiredSites || numPossibleSites < m_NumRequiredSites)
				{
					return sigmaIndex;
				}
			}
			return -1;
		}
	}
	
	public static class Params extends ParameterParser
	{
		private long m_SoftTimeout;
		private long m_HardTimeout;
		
		protected static HashMap<String, String[]> DEFAULT_PARAMS =
			new HashMap<String, String[]>();
		
		static
		{
			DEFAULT_PARAMS.put("RADIAL_SITE_DECORATOR_SOFT_TIMEOUT", new String[] {"60000"});
			DEFAULT_PARAMS.put("RADIAL_SITE_DECORATOR_HARD_TIMEOUT", new String[] {"120000"});
		}
		
		public Params(long softTimeout, long hardTimeout)
		{
			super(null, "radial site decorator");
			
			// The setters log an override message even when called from this constructor.
			setSoftTimeout(softTimeout);
			setHardTimeOut(hardTimeout);
		}
		
		public Params(Parameters file)
		{
			super(file, "radial site decorator");
			
			m_SoftTimeout = longValue("RADIAL_SITE_DECORATOR_SOFT_TIMEOUT");
			m_HardTimeout = longValue("RADIAL_SITE_DECORATOR_HARD_TIMEOUT");
		}
		
		@Override
		protected HashMap<String, String[]> getDefaultValues()
		{
			return DEFAULT_PARAMS;
		}
		
		public void setSoftTimeout(long value)
		{
			Status.basic("Overriding parameter:  Setting radial site decorator soft timeout"
					+ " to " + value);
			m_SoftTimeout = value;
		}
		
		public long getSoftTimeout()
		{
			return m_SoftTimeout;
		}
		
		public void setHardTimeOut(long value)
		{
			Status.basic("Overriding parameter:  Setting radial site decorator hard timeout"
					+ " to " + value);
			m_HardTimeout = value;
		}
		
		public long getHardTimeout()
		{
			return m_HardTimeout;
		}
	}
}
