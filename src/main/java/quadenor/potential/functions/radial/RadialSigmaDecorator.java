/*
 * Builds a pairwise energy model over every choice of allowed species on each partially occupied
 * (sigma) site of a supercell, then searches for the lowest-energy decorations of those sites. The
 * constructor fills a symmetric matrix indexed by occupation index, which stands for one (sigma
 * site, allowed species) pair. Diagonal entries hold site energies from occupancy and from fixed
 * neighbours, off-diagonal entries hold pair energies, and both are then shifted by their minima.
 * getMinDecorations runs each factor decorator with caller filters plus species-count,
 * running-minimum, charge-balance and symmetry filters, keeping the best states found before the
 * soft timeout. getValue and the filters read the same matrix and add the stored minima back when
 * absolute energies are needed.
 */
package quadenor.potential.functions.radial;

import java.util.Arrays;
import java.util.HashMap;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.potential.functions.radial.terms.ExponentialTerm;
import quadenor.potential.oxidation.OxidationAnalyzer;
import quadenor.structure.BravaisLattice;
import quadenor.structure.PartiallyOccupiedStructure;
import quadenor.structure.Structure;
import quadenor.structure.superstructure.SuperLatticeGenerator;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.structure.superstructure.SuperStructureDecorator;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

public class RadialSigmaDecorator
	extends SuperStructureDecorator {

	/**
	 * Smallest off-diagonal entry before the shift. It starts at infinity so the first pair energy
	 * replaces it, it is subtracted from every off-diagonal entry, and it is added back in
	 * getValue and in the pruning target.
	 */
	private double m_MinimumInteraction = Double.POSITIVE_INFINITY;
	/**
	 * Smallest diagonal entry before the shift, handled the same way as the pair minimum but for
	 * site energies.
	 */
	private double m_MinimumSiteEnergy = Double.POSITIVE_INFINITY;
	/**
	 * Square matrix indexed by occupation index. Entries pairing two species on the same sigma
	 * site stay infinite, because one site holds one species. After the constructor every finite
	 * entry is at least zero, which the lower bounds used for pruning depend on.
	 */
	private double[][] m_Interactions;

	/**
	 * Maps between occupation index and (sigma index, allowed-species number). Indices for one
	 * site are contiguous: sites with 2 and 3 allowed species get occupation indices 0–1 and 2–4.
	 */
	private int[] m_SigmaIndexByOccupationIndex;
	private int[] m_AllowedSpecByOccupationIndex;
	private int[][] m_OccupationIndicesBySigmaIndex;
	/**
	 * Per sigma site, the charges of its allowed species copied from its parent primitive site;
	 * read by ChargeBalanceFilter.
	 */
	private double[][] m_OxidationStates;
	/**
	 * Summed charge of every site with exactly one allowed species, scaled to the whole supercell.
	 * The charge filter starts its running total from this value.
	 */
	private double m_NonSigmaCharge;

	/**
	 * Total-charge slack given to ChargeBalanceFilter; it is read each time getMinDecorations
	 * runs.
	 */
	private double m_OxidationTolerance = 0.001;
	/**
	 * Slack used by MinValueSetFilter when comparing energies; at zero, a state within the slack
	 * of the target is only accepted on symmetry grounds.
	 */
	private double m_EnergyTolerance = 0d;

	private double m_Cutoff;
	private double m_ScreeningRadius;

	/**
	 * Exponential repulsion parameters for each pair of allowed-species indices. getInteraction
	 * reads entry 0 as the prefactor and entry 1 as the decay rate. Vacancy pairs and failed
	 * lookups hold zeros.
	 */
	private double[][][] m_ExpParametersAC;

	private Params m_Params;

	/**
	 * Kept so newDecoratorFromPrimTemplate can build a decorator for another supercell from the
	 * same structure.
	 */
	private PartiallyOccupiedStructure m_SigmaStructure;

	/**
	 * Assigns the given charges to the structure and uses a Params object built with no parameter
	 * file.
	 */
	public RadialSigmaDecorator( PartiallyOccupiedStructure sigmaStructure, int[][] superToDirect, double[][] chargeBySite ) {
		this( sigmaStructure, superToDirect, chargeBySite, new Params(null) );
	}

	/**
	 * Keeps whatever oxidation states the structure already carries and uses a Params object built
	 * with no parameter file.
	 */
	public RadialSigmaDecorator( PartiallyOccupiedStructure sigmaStructure, int[][] superToDirect ) {
		this( sigmaStructure, superToDirect, new Params(null) );
	}

	/**
	 * Passes on the structure returned by setOxidationStates, so the charges are in place before
	 * the main constructor reads them.
	 */
	public RadialSigmaDecorator( PartiallyOccupiedStructure sigmaStructure, int[][] superToDirect, double[][] chargeBySite, Params params ) {

		this( sigmaStructure.setOxidationStates(chargeBySite), superToDirect, params );

	}

	/**
	 * Builds the model in a fixed order: fixed charge, index maps, repulsion parameters, energies,
	 * then the shift. The energy loop needs the maps and parameters, and the shift needs both
	 * minima taken over the whole matrix.
	 */
	public RadialSigmaDecorator( PartiallyOccupiedStructure sigmaStructure, int[][] superToDirect, Params params ) {

		super( sigmaStructure, superToDirect );

		m_Params = params;
		m_SigmaStructure = sigmaStructure;

		Structure structure = sigmaStructure.getBaseStructure();
		double[][] chargeBySite = sigmaStructure.getOxidationStatesForAllowedSpecies();
		// Sites with a single allowed species contribute fixed charge. For example, two such sites
		// at -2 each in a four-cell supercell give -16.
		for ( int siteNum = 0; siteNum < chargeBySite.length; siteNum++ ) {
			if ( chargeBySite[siteNum].length == 1 ) {
				m_NonSigmaCharge += chargeBySite[siteNum][0];
			}
		}
		m_NonSigmaCharge *= numPrimCells();

		// The total number of occupation indices is the sum of allowed-species counts over all
		// sigma sites. It sizes every per-occupation array.
		int numPossibleOccupations = 0;
		for ( int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++ ) {
			int numAllowedSpecies = numAllowedSpecies( sigmaIndex );
			numPossibleOccupations += numAllowedSpecies;
		}

		m_Interactions = new double[numPossibleOccupations][numPossibleOccupations];
		m_SigmaIndexByOccupationIndex = new int[numPossibleOccupations];
		m_AllowedSpecByOccupationIndex = new int[numPossibleOccupations];
		m_OccupationIndicesBySigmaIndex = new int[numSigmaSites()][];
		m_OxidationStates = new double[numSigmaSites()][];
		double[] chargeByInteraction = new double[numPossibleOccupations];
		Species[] specieByOccupationIndex = new Species[numPossibleOccupations];

		int occupationIndex = 0;

		for ( int sigmaIndex = 0; sigmaIndex < numSigmaSites(); sigmaIndex++ ) {

			int numAllowedSpecies = numAllowedSpecies( sigmaIndex );
			m_OccupationIndicesBySigmaIndex[sigmaIndex] = new int[numAllowedSpecies];
			SuperStructure.Site site = (SuperStructure.Site) getSigmaSite( sigmaIndex );
			int primIndex = site.getParentSite().getIndex();
			// Each sigma site takes its allowed-species charges from the primitive site it was
			// generated from.
			m_OxidationStates[sigmaIndex] = ArrayUtils.copyArray( chargeBySite[primIndex] );

			for ( int specNum = 0; specNum < numAllowedSpecies; specNum++ ) {

				m_SigmaIndexByOccupationIndex[occupationIndex] = sigmaIndex;
				m_AllowedSpecByOccupationIndex[occupationIndex] = specNum;
				m_OccupationIndicesBySigmaIndex[sigmaIndex][specNum] = occupationIndex;
				chargeByInteraction[occupationIndex] = chargeBySite[primIndex][specNum];
				specieByOccupationIndex[occupationIndex] = getAllowedSpecies( sigmaIndex, specNum );

				occupationIndex++;

			}

		}

		BravaisLattice superLattice = getSuperStructure().getDefiningLattice();

		// With the default temperature of 293.15, kT comes to about 0.02526; it converts
		// occupancies into site energies below.
		double kT = 8.6173423e-05*m_Params.getFermiTemp();
		m_ScreeningRadius = m_Params.getCoulombScreeningRadius();
		m_Cutoff = m_Params.getDefaultCutoffRadius();

		// Calculate exponential (repulsive) potential terms

		Species[] allAllowedSpecies = sigmaStructure.getAllAllowedSpecies();
		double oxidationToCharge = m_Params.getOxidationToCharge();
		// Indexed by position in getAllAllowedSpecies; getInteraction looks up these positions
		// through getIndexForAllowedSpecie.
		m_ExpParametersAC = new double[allAllowedSpecies.length][allAllowedSpecies.length][];

		// Every ordered pair is visited, and each pass mirrors its result. Both entries therefore
		// end up holding the parameters computed when specNum is the larger index of the pair.
		for ( int specNum = 0; specNum < allAllowedSpecies.length; specNum++ ) {

			Species spec = allAllowedSpecies[specNum];

			for ( int specNum2 = 0; specNum2 < allAllowedSpecies.length; specNum2++ ) {

				Species spec2 = allAllowedSpecies[specNum2];

				try {

				// Distance parameter for the element pair, scaled by getRijScaleFactor (0.93 by
				// default, 0.83 when either element is fluorine).
				double rij = OxidationAnalyzer.getRValue( spec.getElement(), spec2.getElement() );
				double rijFactor = getRijScaleFactor( spec.getElement(), spec2.getElement() );
				rij *= rijFactor;

					m_ExpParametersAC[specNum][specNum2] = ExponentialTerm.findParametersFromBV( rij, m_ScreeningRadius, oxidationToCharge );

					// Vacancy pairs get zero repulsion. Because the lookup runs first, a vacancy
					// lookup that throws also ends with zeros through the catch.
					if ( spec == Species.vacancy || spec2 == Species.vacancy ) {
						m_ExpParametersAC[specNum][specNum2] = new double[2];
					}

				} catch (Exception e) {

					// Any failure in the lookup or the fit leaves zero parameters, so that pair
					// interacts only through the Coulomb term.
					m_ExpParametersAC[specNum][specNum2] = new double[2];

				}

				m_ExpParametersAC[specNum2][specNum] = ArrayUtils.copyArray( m_ExpParametersAC[specNum][specNum2] );

			}

		}

		// Initialize energies

		for ( occupationIndex = 0; occupationIndex < m_Interactions.length; occupationIndex++ ) {

			int sigmaIndex = m_SigmaIndexByOccupationIndex[occupationIndex];
			int specIndex = m_AllowedSpecByOccupationIndex[occupationIndex];
			SuperStructure.Site site = (SuperStructure.Site) getSigmaSite( sigmaIndex );
			Species spec = specieByOccupationIndex[occupationIndex];
			double charge = chargeByInteraction[occupationIndex];
			Coordinates coords = site.getCoords();

			// Fills the lower triangle, including the diagonal, and mirrors each entry, so every
			// pair is computed exactly once.
			for ( int prevOccupationIndex = 0; prevOccupationIndex <= occupationIndex; prevOccupationIndex++ ) {

				int prevSigmaIndex = m_SigmaIndexByOccupationIndex[prevOccupationIndex];

				// Two different species on the same sigma site keep an infinite pair energy;
				// getValue never combines them, because it takes one occupation per site.
				double interaction = Double.POSITIVE_INFINITY;

				// The self pair sums the site's interactions with its own periodic images within
				// the cutoff; other pairs sum over the images of the second site.
				if ( sigmaIndex != prevSigmaIndex || prevOccupationIndex == occupationIndex ) {

					interaction = 0;

					SuperStructure.Site prevSite = (SuperStructure.Site) getSigmaSite( prevSigmaIndex );
					Coordinates prevCoords = prevSite.getCoords();
					Species prevSpec = specieByOccupationIndex[prevOccupationIndex];
					double prevCharge = chargeByInteraction[prevOccupationIndex];
					Coordinates[] nearbyImages = superLattice.getNearbyImages( coords, prevCoords, m_Cutoff, false );

					for ( int imageNum = 0; imageNum < nearbyImages.length; imageNum++ ) {
						interaction += getInteraction( coords, spec, charge, nearbyImages[imageNum], prevSpec, prevCharge );
					}

				}

				if ( occupationIndex != prevOccupationIndex ) {
					m_Interactions[occupationIndex][prevOccupationIndex] = interaction;
					m_Interactions[prevOccupationIndex][occupationIndex] = interaction;
					// Only off-diagonal entries feed the pair minimum. Infinite same-site entries
					// never lower it.
					m_MinimumInteraction = Math.min( m_MinimumInteraction, interaction );
				} else {
					// Only half the self-image sum goes on the diagonal, as each image pair of a
					// site with itself appears twice in the periodic sum.
					m_Interactions[occupationIndex][occupationIndex] = interaction/2d;
				}

			}

			// Converts the species' occupancy on the parent site into an energy. Full occupancy
			// gives 0, zero occupancy gives infinity, and otherwise the energy is -kT·ln(p/(1-p)).
			// For example, p=0.25 gives +1.099kT (about 0.028 eV at the default), p=0.5 gives 0,
			// and p=0.75 gives about -0.028 eV.
			int primIndex = site.getParentSite().getIndex();
			double occupancy = sigmaStructure.getSiteOccupancy( primIndex, specIndex );

			double value = Double.POSITIVE_INFINITY;
			if ( occupancy >= 1 ) {
				value = 0d;
			} else if ( occupancy > 0 ) {
				value = -kT*Math.log(occupancy/(1-occupancy));
			}

			// Adds interactions with nearby sites of the base structure that are not sigma sites,
			// using their single allowed species and charge. Sigma neighbours are already covered
			// by the pair entries.
			Structure.Site[] neighbors = structure.getNearbySites( coords, m_Cutoff, false );
			for ( int siteNum = 0; siteNum < neighbors.length; siteNum++ ) {
				Structure.Site neighbor = neighbors[siteNum];
				int neighborIndex = neighbor.getIndex();
				if ( !sigmaStructure.isSigmaSite(neighborIndex) ) {
					Coordinates neighborCoords = neighbor.getCoords();
					Species neighborSpec = sigmaStructure.getAllowedSpecies(neighborIndex)[0];
					double neighborCharge = chargeBySite[neighborIndex][0];
					value += getInteraction( coords, spec, charge, neighborCoords, neighborSpec, neighborCharge );
				}
			}

			m_Interactions[occupationIndex][occupationIndex] += value;
			// The diagonal minimum is taken after the site energy is added, so it covers the full
			// diagonal value.
			m_MinimumSiteEnergy = Math.min( m_MinimumSiteEnergy, m_Interactions[occupationIndex][occupationIndex] );

		}

		// Correct energy scale

		for ( occupationIndex = 0; occupationIndex < m_Interactions.length; occupationIndex++ ) {
			// After the shift the smallest diagonal and off-diagonal entries are both zero, and
			// infinite entries stay infinite. The mirror copy keeps the matrix symmetric.
			m_Interactions[occupationIndex][occupationIndex] -= m_MinimumSiteEnergy;
			for ( int prevOccupationIndex = 0; prevOccupationIndex < occupationIndex; prevOccupationIndex++ ) {
				m_Interactions[occupationIndex][prevOccupationIndex] -= m_MinimumInteraction;
				m_Interactions[prevOccupationIndex][occupationIndex] = m_Interactions[occupationIndex][prevOccupationIndex];
			}
		}

	}

	protected SuperStructureDecorator newDecoratorFromPrimTemplate( int[][] superToDirect ) {
		// The new decorator shares this Params object, so timeouts set through either decorator
		// apply to both.
		return new RadialSigmaDecorator( m_SigmaStructure, superToDirect, m_Params );
	}

	/**
	 * Energy of two charged species at two points. Example: charges +2 and -2 at 2 Å with
	 * screening 0.69 give 14.40·(-4)/2·exp(-2.899), about -1.59 eV, before any repulsion is added.
	 */
	protected double getInteraction( Coordinates coords, Species spec1, double charge1, Coordinates coords2, Species spec2, double charge2 ) {

		int allowedSpecIndex = m_SigmaStructure.getIndexForAllowedSpecie( spec1 );
		int prevAllowedSpecIndex = m_SigmaStructure.getIndexForAllowedSpecie( spec2 );
		double imageDistance = coords.distanceFrom( coords2 );

		// Screened Coulomb term in eV, distances in Angstroms
		double returnValue = 14.39964388*charge1*charge2/imageDistance*Math.exp( -imageDistance/m_ScreeningRadius );

		// Repulsion applies only when the charges have opposite signs or one is zero, and neither
		// species is a vacancy.
		if ( charge1*charge2 <= 0 && spec1 != Species.getVacancy() && spec2 != Species.getVacancy() ) {

			// A negative charge1 selects spec1's row; otherwise spec2's row is used. When both
			// charges are zero, the two orders are averaged.
			double[] localExpParams = ( charge1 < 0 ? m_ExpParametersAC[allowedSpecIndex][prevAllowedSpecIndex] : m_ExpParametersAC[prevAllowedSpecIndex][allowedSpecIndex] );

			if ( charge1 == 0 && charge2 == 0 ) {
				double[] sum = MSMath.arrayAdd( m_ExpParametersAC[allowedSpecIndex][prevAllowedSpecIndex], m_ExpParametersAC[prevAllowedSpecIndex][allowedSpecIndex] );
				localExpParams = MSMath.arrayDivide( sum, 2d );
			}

			// The repulsion term is prefactor·exp(-distance·rate), using entries 0 and 1 of the
			// chosen parameters.
			returnValue += localExpParams[0]*Math.exp( -imageDistance*localExpParams[1] );

		}

		return returnValue;

	}

	protected double getRijScaleFactor( Element e, Element e2 ) {

		// The fluorine factor wins whenever either element is fluorine.
		return ( e == Element.fluorine || e2 == Element.fluorine ? m_Params.getFluorineRIJFactor() : m_Params.getRIJFactor() );

	}

	/**
	 * Timeouts are in milliseconds and are stored in the shared Params, so the values are read at
	 * search time. The defaults are 60000 soft and 120000 hard.
	 */
	public void setSoftTimeout( long timeOut ) {
		m_Params.setSoftTimeOut( timeOut );
	}

	public void setHardTimeout( long timeOut ) {
		m_Params.setHardTimeOut( timeOut );
	}

	public long getSoftTimeout() {
		return m_Params.getSoftTimeOut();
	}

	public long getHardTimeout() {
		return m_Params.getHardTimeOut();
	}

	public void setOxidationTolerance( double value ) {
		m_OxidationTolerance = value;
	}

	public double getOxidationTolerance() {
		return m_OxidationTolerance;
	}

	public void setEnergyTolerance( double value ) {
		m_EnergyTolerance = value;
	}

	public double getEnergyTolerance() {
		return m_EnergyTolerance;
	}

	/**
	 * Starts from the smallest supercell reaching minDistance. It returns that cell at once if its
	 * size already reaches maxSize or the space group has one operation. Otherwise it tries each
	 * larger cell count below maxSize. A size is scored by maxRemainder, the largest distance of
	 * occupancy·N from an integer, and by the GCF of N with the operation count. Example:
	 * occupancies {0.5, 0.25} give a remainder of 0.5 at N=2 and 0 at N=4, so the N=4 cell is
	 * adopted.
	 */
	public static int[][] recommendSuperToDirect( double minDistance, SpaceGroup spaceGroup, int maxSize, double[] occupancies ) {

		BravaisLattice lattice = spaceGroup.getLattice();

		int[][] minSuperToDirect = lattice.getMinimalSuperToDirect( minDistance );
		int numPrimCells = Math.abs( MSMath.determinant( minSuperToDirect ) );
		int numOperations = spaceGroup.numOperations();
		if ( numPrimCells >= maxSize || numOperations == 1 ) {
			return minSuperToDirect;
		}

		int gcf = MSMath.GCF( new int[]{numPrimCells, numOperations} );

		int bestGCF = gcf;
		double maxRemainder = 0;
		for ( int specNum = 0; specNum < occupancies.length; specNum++ ) {
			maxRemainder = Math.max( maxRemainder, Math.abs( occupancies[specNum]*numPrimCells - Math.round(occupancies[specNum]*numPrimCells) ) );
		}
		double bestMaxRemainder = maxRemainder;

		double remainderTolerance = 0.05;

		while ( numPrimCells < maxSize ) {

			numPrimCells++;
			maxRemainder = 0;

			for ( int specNum = 0; specNum < occupancies.length; specNum++ ) {
				maxRemainder = Math.max( maxRemainder, Math.abs( occupancies[specNum]*numPrimCells - Math.round(occupancies[specNum]*numPrimCells) ) );
			}

			// Sizes whose remainder is worse than the best by more than the tolerance are skipped
			// without building a lattice.
			if ( maxRemainder > bestMaxRemainder + remainderTolerance ) {
				continue;
			}

			gcf = MSMath.GCF( new int[]{numPrimCells, numOperations} );
			// A clearly smaller remainder wins outright. Within the tolerance, a larger GCF with
			// the operation count wins. The winner is the most compact supercell of that size.
			if ( maxRemainder < bestMaxRemainder - remainderTolerance ) {
				SuperLatticeGenerator generator = new SuperLatticeGenerator( numPrimCells, lattice.numPeriodicVectors() );
				minSuperToDirect = generator.getMostCompactSuperToDirect( spaceGroup );
				bestMaxRemainder = maxRemainder;
				bestGCF = gcf;
			} else if ( gcf > bestGCF ) {
				SuperLatticeGenerator generator = new SuperLatticeGenerator( numPrimCells, lattice.numPeriodicVectors() );
				minSuperToDirect = generator.getMostCompactSuperToDirect( spaceGroup );
				bestGCF = gcf;
				bestMaxRemainder = maxRemainder;
			}

		}

		return minSuperToDirect;

	}

	/**
	 * These overloads add no filters. The single-result forms return the first entry of the
	 * ordered result.
	 */
	public int[][] getMinDecorations( int[] numRequiredSitesBySpecie, int numDecorations ) {
		return getMinDecorations( numRequiredSitesBySpecie, numDecorations, new ArrayIndexer.Filter[0] );
	}

	public int[] getMinDecoration( int[] numRequiredSitesBySpecie ) {
		return getMinDecorations( numRequiredSitesBySpecie, 1, new ArrayIndexer.Filter[0] )[0];
	}

	public int[] getMinDecoration( int[] numRequiredSitesBySpecie, ArrayIndexer.Filter[] filters ) {
		return getMinDecorations( numRequiredSitesBySpecie, 1, filters )[0];
	}

	public int[][] getMinDecorations( int[] numRequiredSitesBySpecie, int numDecorations, ArrayIndexer.Filter[] givenFilters ) {

		// A null filter array is treated as an empty one.
		if ( givenFilters == null ) {
			givenFilters = new ArrayIndexer.Filter[0];
		}

		if ( !isBasedOnPrim() ) {
			Status.warning( "Sigma decorator is not based on an irreducible primitive cell:  This may cause multiple symmetrically equivalent decorations to be returned." );
		}

		// Keeps numDecorations slots. Between factor decorators their values are stored per
		// primitive cell, so results from supercells of different sizes can be compared. Empty
		// slots hold infinity.
		int[][] minSigmaStates = new int[numDecorations][];
		double[] minValues = new double[numDecorations];
		Arrays.fill( minValues, Double.POSITIVE_INFINITY );

		SuperStructureDecorator[] factorDecorators = getFactorDecorators();

		// The soft timeout is measured from here, so it covers all factor decorators together.
		long startTime = System.currentTimeMillis();

		// For each factor group, decorate separately

		for ( int decNum = 0; decNum < factorDecorators.length; decNum++ ) {

			RadialSigmaDecorator decorator = (RadialSigmaDecorator) factorDecorators[decNum];

			int numFactPrimCells = numFactoredPrimCells( decNum );

			// Set number of required sites in factored structure

			boolean factorable = true;
			// Required counts must divide evenly by the factored cell count. For example, 6 sites
			// over 3 cells gives 2 each, while 6 over 4 makes this factor group unusable.
			int[] numFactSites = new int[numRequiredSitesBySpecie.length];
			for ( int specNum = 0; specNum < numRequiredSitesBySpecie.length; specNum++ ) {
				int numRequiredSites = numRequiredSitesBySpecie[specNum];
				if ( (numRequiredSites % numFactPrimCells) != 0 ) {
					factorable = false;
					break;
				}
				numFactSites[specNum] = (numRequiredSites/numFactPrimCells);
			}
			if ( !factorable ) {
				// This means that the particular species constraints are not satisfiable within this factor group
				continue;
			}

			// Set up filters

			for ( int valNum = 0; valNum < minValues.length; valNum++ ) {
				// Scales the kept values up to this decorator's supercell before they seed the
				// min-value filter.
				minValues[valNum] *= decorator.numPrimCells();
			}

			NumSitesFilter numSitesFilter = decorator.getNumSitesFilter( numFactSites );
			MinValueSetFilter minValueSetFilter = decorator.getMinValueSetFilter( numFactSites, m_EnergyTolerance, minValues );

			ArrayIndexer.Filter[] filters = givenFilters;
			ArrayIndexer.Filter[] seenStateFilters = decorator.getUnseenStatesFilters();
			ArrayIndexer.Filter[] irreducibleFilters = decorator.getIrreducibleStatesFilters();
			ChargeBalanceFilter chargeBalanceFilter = decorator.getRadialSigmaChargeBalanceFilter( m_OxidationTolerance );

			// Order matters: the caller's filters, unseen-state filters, the count filter, the
			// min-value filter and the charge filter come first, and their number is passed to
			// incrementSigmaStates as numForced. The irreducible-state filters follow them.
			filters = (ArrayIndexer.Filter[]) ArrayUtils.appendArray( filters, seenStateFilters );
			filters = (ArrayIndexer.Filter[]) ArrayUtils.appendElement( filters, numSitesFilter );
			filters = (ArrayIndexer.Filter[]) ArrayUtils.appendElement( filters, minValueSetFilter );
			filters = (ArrayIndexer.Filter[]) ArrayUtils.appendElement( filters, chargeBalanceFilter );

			int numForced = filters.length;

			filters = (ArrayIndexer.Filter[]) ArrayUtils.appendArray( filters, irreducibleFilters );

			// Set up initial structure

			int[] sigmaStates = null;
			long hardTimeOut = m_Params.getHardTimeOut();
			try {
				// Finds a first acceptable state within the hard timeout. On timeout or no state,
				// the kept values are scaled back to per-cell units before moving on.
				sigmaStates = decorator.getInitialSigmaStates( filters, hardTimeOut );
			} catch ( ArrayIndexer.TimeOutException e ) {
				Status.warning( "Reached hard timeout of " + hardTimeOut + " milliseconds when searching for site decoration." );
			}
			if ( sigmaStates == null ) {
				minValues = MSMath.arrayDivide( minValues, decorator.numPrimCells() );
				continue;
			}

			// Increment sigma states

			boolean moreAvailable = true;

			do {

				// Each accepted state overwrites the slot currently holding the largest kept
				// value. It is expanded to the full supercell's sigma states, and setMinStates
				// then records its energy and picks the next slot to replace.
				int replacementIndex = minValueSetFilter.getValueToBeatIndex();
				if ( minSigmaStates[replacementIndex] == null ) {
					minSigmaStates[replacementIndex] = new int[numSigmaSites()];
				}
				getSigmaStatesFromFactorStates( sigmaStates, decNum, minSigmaStates[replacementIndex] );
				minValueSetFilter.setMinStates( sigmaStates );

				long softTimeOut = m_Params.getSoftTimeOut();

				try {

					// Uses the soft time left since the search began. On timeout, only this
					// decorator's loop ends and the next factor decorator still runs.
					long timeOut = softTimeOut - ( System.currentTimeMillis() - startTime );
					moreAvailable = decorator.incrementSigmaStates( sigmaStates, filters, timeOut, numForced );

				} catch ( ArrayIndexer.TimeOutException e ) {

					Status.warning( "Reached soft timeout of " + softTimeOut + " milliseconds when searching for site decoration." );
					Status.warning( "Using best site decoration found so far." );
					break;

				}

			} while (moreAvailable);

			// The filter's updated values replace the kept ones and are scaled back to
			// per-primitive-cell energies.
			minValues = minValueSetFilter.getMinValues();

			for ( int valNum = 0; valNum < minValues.length; valNum++ ) {
				minValues[valNum] /= decorator.numPrimCells();
			}

		}

		// Results are ordered by the permutation getSortPermutation gives for the kept values.
		// Slots never filled keep a null state.
		int[] sortMap = ArrayUtils.getSortPermutation( minValues );

		int[][] sortedMinStates = new int[minSigmaStates.length][];
		for ( int structNum = 0; structNum < sortMap.length; structNum++ ) {
			sortedMinStates[structNum] = minSigmaStates[sortMap[structNum]];
		}

		return sortedMinStates;

	}

	/**
	 * Puts every sigma site in allowed-species state 1 and evaluates it, so every sigma site needs
	 * at least two allowed species.
	 */
	public double getMaxValue( boolean shiftMinima ) {
		int[] fullPopulation = new int[numSigmaSites()];
		Arrays.fill( fullPopulation, 1 );
		return getValue( fullPopulation, shiftMinima );
	}

	/**
	 * Sums the lower triangle, diagonal included, over the chosen occupations, so each site energy
	 * and each pair is counted once. Unless shifted values are wanted, it adds back N(N-1)/2 pair
	 * minima and N site minima; N=3 gives 3 of each.
	 */
	public double getValue( int[] sigmaStates, boolean shiftMinima ) {

		double returnValue = 0;

		for ( int sigmaIndex = 0; sigmaIndex < sigmaStates.length; sigmaIndex++ ) {
			int occupationIndex = m_OccupationIndicesBySigmaIndex[sigmaIndex][sigmaStates[sigmaIndex]];
			for ( int prevSigmaIndex = 0; prevSigmaIndex <= sigmaIndex; prevSigmaIndex++ ) {
				int prevOccupationIndex = m_OccupationIndicesBySigmaIndex[prevSigmaIndex][sigmaStates[prevSigmaIndex]];
				double delta = m_Interactions[occupationIndex][prevOccupationIndex];
				returnValue += delta;
			}
		}

		if ( !shiftMinima ) {
			returnValue += m_MinimumInteraction*(sigmaStates.length*(sigmaStates.length-1))/2d + m_MinimumSiteEnergy*sigmaStates.length;
		}

		return returnValue;
	}

	/**
	 * Converts a 0/1 vector over occupation indices into a species choice per sigma site. Sites
	 * with no 1 keep state 0, and if several occupations of one site are 1, the last one wins.
	 */
	protected int[] getSigmaStates( int[] occupationStates ) {
		int[] returnArray = new int[numSigmaSites()];
		for ( int occupationIndex = 0; occupationIndex < occupationStates.length; occupationIndex++ ) {
			if ( occupationStates[occupationIndex] == 1 ) {
				int sigmaIndex = m_SigmaIndexByOccupationIndex[occupationIndex];
				int specIndex = m_AllowedSpecByOccupationIndex[occupationIndex];
				returnArray[sigmaIndex] = specIndex;
			}
		}
		return returnArray;
	}

	protected MinValueSetFilter getMinValueSetFilter( int[] numRequiredSites, double energyTolerance, double[] minKnownValues ) {
		return new MinValueSetFilter( numRequiredSites, energyTolerance, minKnownValues );
	}

	protected NumSitesFilter getNumSitesFilter( int[] numRequiredSites ) {
		return new NumSitesFilter( numRequiredSites );
	}

	protected ChargeBalanceFilter getRadialSigmaChargeBalanceFilter( double tolerance ) {
		return new ChargeBalanceFilter( tolerance );
	}

	/**
	 * Rejects states whose energy cannot beat the worst of the kept values. getBranchIndex returns
	 * the sigma index at which a check fails, or -1 when the state passes.
	 */
	protected class MinValueSetFilter
		implements ArrayIndexer.Filter {

		/**
		 * Row per occupation index and column per count of remaining sites, holding a lower bound
		 * on the energy those sites can add. Unfilled columns stay infinite.
		 */
		private double[][] m_LowerLimits;
		private int[] m_NumRequiredSites;
		private double[] m_MinValues;
		/**
		 * Symmetry operation count of the most recently stored state; it starts at 1 and decides
		 * ties within the energy slack.
		 */
		protected double m_NumOpsForMinStructure;
		private int[] m_NumSites;
		private double m_EnergyTolerance;
		private int m_ValueToBeatIndex;

		public MinValueSetFilter( int[] numRequiredSites, double energyTolerance, double[] minKnownValues ) {
			m_NumRequiredSites = ArrayUtils.copyArray( numRequiredSites );
			m_LowerLimits = getLowerLimits();
			m_NumSites = new int[m_NumRequiredSites.length];
			m_EnergyTolerance = energyTolerance;
			m_NumOpsForMinStructure = 1;
			m_MinValues = ArrayUtils.copyArray( minKnownValues );
			// Index of the largest kept value, which is the slot the next accepted state replaces.
			// At first all slots are infinite.
			m_ValueToBeatIndex = ArrayUtils.maxElementIndex( minKnownValues );
		}

		public int getBranchIndex( int[] sigmaStates ) {

			double value = 0;
			Arrays.fill( m_NumSites, 0 );

			// Converts the absolute target into shifted units by removing the same offsets
			// getValue adds, so it compares with the shifted matrix sums below.
			double valueToBeat = m_MinValues[m_ValueToBeatIndex] - m_MinimumInteraction*(sigmaStates.length*(sigmaStates.length-1))/2d - m_MinimumSiteEnergy*sigmaStates.length;

			// Walks from the last site down, so at each step the sum covers the fixed suffix from
			// sigmaIndex upward. Returning sigmaIndex marks the lowest site at which that suffix
			// already fails.
			for ( int sigmaIndex = sigmaStates.length - 1; sigmaIndex >= 0; sigmaIndex-- ) {

				// Look for when number of any one species extends too high

				Species spec = getAllowedSpecies( sigmaIndex, sigmaStates[sigmaIndex] );
				int sigmaSpecIndex = getSigmaSpecIndex( spec );
				m_NumSites[sigmaSpecIndex]++;

				if ( m_NumSites[sigmaSpecIndex] > m_NumRequiredSites[sigmaSpecIndex] ) {
					return sigmaIndex;
				}

				int occupationIndex = m_OccupationIndicesBySigmaIndex[sigmaIndex][sigmaStates[sigmaIndex]];

				// Compute value accrued from site interactions

				for ( int prevSigmaIndex = sigmaStates.length - 1; prevSigmaIndex >= sigmaIndex; prevSigmaIndex-- ) {

					int prevOccupationIndex = m_OccupationIndicesBySigmaIndex[prevSigmaIndex][sigmaStates[prevSigmaIndex]];
					value += m_Interactions[occupationIndex][prevOccupationIndex];

				}

				// Check lower limit of remaining value

				double lowerLimitForRemaining = m_LowerLimits[occupationIndex][sigmaIndex];

				if ( value + lowerLimitForRemaining > valueToBeat + m_EnergyTolerance ) {
					return sigmaIndex;
				}

			}

			// Check value

			if ( value > valueToBeat - m_EnergyTolerance ) {

				int numSpaceGroupOps = numSpaceGroupOps( sigmaStates );

				if ( numSpaceGroupOps < m_NumOpsForMinStructure ) {
					return 0;
				} else if ( value > valueToBeat && numSpaceGroupOps == m_NumOpsForMinStructure ) {
					return 0;
				}

			}

			return -1;
		}

		public int getValueToBeatIndex() {
			return m_ValueToBeatIndex;
		}

		public void setMinStates( int[] sigmaStates ) {
			// Records the symmetry and absolute energy of the new state in the replaced slot, then
			// points at the new largest kept value.
			m_NumOpsForMinStructure = numSpaceGroupOps( sigmaStates );
			m_MinValues[m_ValueToBeatIndex] = getValue(sigmaStates,false);
			m_ValueToBeatIndex = ArrayUtils.maxElementIndex( m_MinValues );
		}

		protected int numSpaceGroupOps( int[] sigmaStates ) {

			// Side effect: loads these states into the decorator's structure so the space group
			// can be read from it.
			setSigmaStates( sigmaStates );
			return RadialSigmaDecorator.this.getSuperStructure().getDefiningSpaceGroup().numOperations();

		}

		protected double[] getMinValues() {
			return ArrayUtils.copyArray( m_MinValues );
		}

		/**
		 * For each occupation index o, works from entries with lower indices. diagValues[p] adds
		 * p's diagonal to its pair entry with o, and offDiagValues holds the pair entries among
		 * those lower indices. Column k accumulates the k smallest diagValues plus off-diagonal
		 * values taken in ascending order as k grows. All values are nonnegative after the shift.
		 */
		protected double[][] getLowerLimits() {

			double[][] returnArray = new double[m_Interactions.length][m_Interactions.length+1];

			for ( int occupationIndex = 0; occupationIndex < returnArray.length; occupationIndex++ ) {

				// We will compute the lowest possible energy contributed by interactions between site occupationIndex and all previous sites
				Arrays.fill( returnArray[occupationIndex], Double.POSITIVE_INFINITY );

				double[] diagValues = new double[occupationIndex];
				double[] offDiagValues = new double[occupationIndex*(occupationIndex-1)/2];
				int offDiagIndex = 0;

				for ( int prevOccupationIndex = 0; prevOccupationIndex < occupationIndex; prevOccupationIndex++ ) {
					diagValues[prevOccupationIndex] = m_Interactions[prevOccupationIndex][prevOccupationIndex];
					diagValues[prevOccupationIndex] += m_Interactions[occupationIndex][prevOccupationIndex];
					for ( int prevPrevOccupationIndex = 0; prevPrevOccupationIndex < prevOccupationIndex; prevPrevOccupationIndex++ ) {
						offDiagValues[offDiagIndex++] = m_Interactions[prevOccupationIndex][prevPrevOccupationIndex];
					}
				}

				int[] diagMap = ArrayUtils.getSortPermutation( diagValues );
				int[] offDiagMap = ArrayUtils.getSortPermutation( offDiagValues );

				double lowerLimit = 0;
				offDiagIndex = 0;
				int numSites = 0;

				for ( numSites = 0; numSites < occupationIndex; numSites++ ) {

					returnArray[occupationIndex][numSites] = lowerLimit;
					lowerLimit += diagValues[diagMap[numSites]];

					for ( int increment = 1; increment < numSites; increment++ ) {
						lowerLimit += offDiagValues[offDiagMap[offDiagIndex++]];
					}

				}

				returnArray[occupationIndex][numSites] = lowerLimit;

			}

			return returnArray;

		}

	}

	/**
	 * Prunes states whose total charge, fixed part included, cannot come back within the tolerance
	 * of zero.
	 */
	protected class ChargeBalanceFilter
		implements ArrayIndexer.Filter {

		private double[] m_MinAllowedChargeBySite;
		private double[] m_MaxAllowedChargeBySite;

		public ChargeBalanceFilter( double tolerance ) {

			m_MinAllowedChargeBySite = new double[numSigmaSites()];
			m_MaxAllowedChargeBySite = new double[numSigmaSites()];

			// The bounds for site s are widened by the charge extremes of every site with a lower
			// index, as those sites are still undecided when the filter reaches s. Example:
			// tolerance 0.001 and sites 0 and 1 each allowing ±1 give bounds of ±0.001 at site 0
			// and ±1.001 at site 1.
			double maxAllowedCharge = tolerance;
			double minAllowedCharge = -tolerance;

			for ( int sigmaIndex = 0; sigmaIndex < m_MinAllowedChargeBySite.length; sigmaIndex++ ) {

				m_MinAllowedChargeBySite[sigmaIndex] = minAllowedCharge;
				m_MaxAllowedChargeBySite[sigmaIndex] = maxAllowedCharge;

				double minForOrbit = Double.POSITIVE_INFINITY;
				double maxForOrbit = Double.NEGATIVE_INFINITY;

				double[] oxidationStates = m_OxidationStates[sigmaIndex];

				for ( int specNum = 0; specNum < oxidationStates.length; specNum++ ) {

					double oxidationState = oxidationStates[specNum];
					maxForOrbit = Math.max( maxForOrbit, oxidationState );
					minForOrbit = Math.min( minForOrbit, oxidationState );

				}

				maxAllowedCharge -= minForOrbit;
				minAllowedCharge -= maxForOrbit;

			}

		}

		public int getBranchIndex( int[] currentState ) {

			double totalCharge = m_NonSigmaCharge;

			// Adds charges from the last site down and checks the running total against that
			// site's bounds. In the example above, +1 on site 1 passes, and site 0 must then bring
			// the total to zero.
			for ( int sigmaIndex = currentState.length-1; sigmaIndex >= 0; sigmaIndex-- ) {

				totalCharge += m_OxidationStates[sigmaIndex][currentState[sigmaIndex]];
				if ( totalCharge < m_MinAllowedChargeBySite[sigmaIndex] ) {
					return sigmaIndex;
				} else if ( totalCharge > m_MaxAllowedChargeBySite[sigmaIndex] ) {
					return sigmaIndex;
				}

			}

			return -1;
		}

	}

	/**
	 * Rejects states whose species counts cannot match the required numbers exactly.
	 */
	protected class NumSitesFilter
		implements ArrayIndexer.Filter {

		private int[] m_NumRequiredSites;
		private int[] m_NumCurrentSites;

		public NumSitesFilter( int[] numRequiredSites ) {

			m_NumRequiredSites = ArrayUtils.copyArray( numRequiredSites );
			m_NumCurrentSites = new int[m_NumRequiredSites.length];

		}

		public int getBranchIndex( int[] sigmaStates ) {

			Arrays.fill( m_NumCurrentSites, 0 );

			for ( int sigmaIndex = sigmaStates.length-1; sigmaIndex >= 0; sigmaIndex-- ) {

				Species spec = getAllowedSpecies( sigmaIndex, sigmaStates[sigmaIndex] );
				int sigmaSpecIndex = getSigmaSpecIndex( spec );
				m_NumCurrentSites[sigmaSpecIndex]++;

				// A species counted more often than required fails at once.
				if ( m_NumCurrentSites[sigmaSpecIndex] > m_NumRequiredSites[sigmaSpecIndex] ) {
					return sigmaIndex;
				}

				// The remaining sigmaIndex sites must be able to supply every species still missing
				for ( int specNum = 0; specNum < m_NumRequiredSites.length; specNum++ ) {

					// Example: at sigmaIndex 1 with no sites of a species counted and 3 required,
					// 0+1<3, so the state fails here.
					if ( m_NumCurrentSites[specNum] + sigmaIndex < m_NumRequiredSites[specNum] ) {
						return sigmaIndex;
					}

				}

			}

			return -1;

		}

	}

	/**
	 * Supplies cutoff, screening, charge scaling, temperature, bond-distance factors and timeouts.
	 * Timeouts are read once into fields so the setters can override them, while the other getters
	 * read the parser on every call.
	 */
	public static class Params extends ParameterParser {

		private final double m_DefaultCutoffRadius;

		private long m_SoftTimeout;

		private long m_HardTimeout;

		/**
		 * Static map returned by getDefaultValues and shared by all Params instances.
		 */
		protected static HashMap<String,String[]> DEFAULT_PARAMS = new HashMap<String,String[]>();

		static {
			DEFAULT_PARAMS.put( "POTENTIAL_DEFAULT_CUTOFF_RADIUS", new String[]{"8"} );
			DEFAULT_PARAMS.put( "COULOMB_SCREENING_RADIUS", new String[]{"0.69"} );
			DEFAULT_PARAMS.put( "OXIDATION_TO_CHARGE_FACTOR", new String[]{"0.76"} );
			DEFAULT_PARAMS.put( "OCCUPATION_TO_ENERGY_FERMI_TEMP", new String[]{"293.15"} );
			DEFAULT_PARAMS.put( "RADIAL_SIGMA_DECORATOR_SOFT_TIMEOUT", new String[]{"60000"} );
			DEFAULT_PARAMS.put( "RADIAL_SIGMA_DECORATOR_HARD_TIMEOUT", new String[]{"120000"} );
			DEFAULT_PARAMS.put( "EXPONENTIAL_TERM_BV_RIJ_FACTOR", new String[]{"0.93"} );
			DEFAULT_PARAMS.put( "EXPONENTIAL_TERM_FLUORINE_BV_RIJ_FACTOR", new String[]{"0.83"} );
		}

		/**
		 * Passes no parameter file to the parser, takes the cutoff from the argument and logs the
		 * override.
		 */
		public Params( double defaultCutoffRadius ) {

			super( null, "sigma decorator" );

			Status.basic( "Overriding parameter:  Setting default cutoff radius to " + defaultCutoffRadius );

			m_DefaultCutoffRadius = defaultCutoffRadius;

			m_SoftTimeout = longValue( "RADIAL_SIGMA_DECORATOR_SOFT_TIMEOUT" );
			m_HardTimeout = longValue( "RADIAL_SIGMA_DECORATOR_HARD_TIMEOUT" );

		}

		public Params( Parameters file ) {

			super( file, "sigma decorator" );

			// Reads the cutoff once, so it cannot change after construction.
			m_DefaultCutoffRadius = doubleValue( "POTENTIAL_DEFAULT_CUTOFF_RADIUS" );

			m_SoftTimeout = longValue( "RADIAL_SIGMA_DECORATOR_SOFT_TIMEOUT" );
			m_HardTimeout = longValue( "RADIAL_SIGMA_DECORATOR_HARD_TIMEOUT" );

		}

		protected HashMap<String,String[]> getDefaultValues() {
			return DEFAULT_PARAMS;
		}

		public double getDefaultCutoffRadius() {
			return m_DefaultCutoffRadius;
		}

		public double getFermiTemp() {
			return doubleValue( "OCCUPATION_TO_ENERGY_FERMI_TEMP" );
		}

		public double getCoulombScreeningRadius() {
			return doubleValue( "COULOMB_SCREENING_RADIUS" );
		}

		public double getRIJFactor() {
			return doubleValue( "EXPONENTIAL_TERM_BV_RIJ_FACTOR" );
		}

		public double getFluorineRIJFactor() {
			return doubleValue( "EXPONENTIAL_TERM_FLUORINE_BV_RIJ_FACTOR" );
		}

		public double getOxidationToCharge() {
			return doubleValue( "OXIDATION_TO_CHARGE_FACTOR" );
		}

		public void setSoftTimeOut( long value ) {

			Status.basic( "Overriding parameter:  Setting radial sigma decorator soft timeout to " + value );
			m_SoftTimeout = value;

		}

		public long getSoftTimeOut() {
			return m_SoftTimeout;
		}

		public void setHardTimeOut( long value ) {

			Status.basic( "Overriding parameter:  Setting radial sigma decorator hard timeout to " + value );
			m_HardTimeout = value;

		}

		public long getHardTimeOut() {
			return m_HardTimeout;
		}

	}

}
