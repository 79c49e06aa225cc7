package old.quadenor.structure.decorate.function.ce.structures;

import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.jet.math.Functions;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;
import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.arrays.ArrayUtils;
import quadenor.util.arrays.MatrixInverter;

/**
 * Decoration function that scores a structure by the expected error of a 
 * least-squares fit to the known correlations of the cluster expansion once 
 * the correlations of this structure are added, weighted by the expectation 
 * values of the cluster functions under a set of point group occupation 
 * probability distributions.
 */
public class OldWeightedStructureSelector extends AppliedDecorationFunction {
	private FastAppliedCE m_AppliedCE;
	
	private double[][][] m_PointGroupProbabilities;
	    
    /**
     * These empty matrices are only placeholders until the first refreshKnownCorrelations and
     * refreshStructureCorrelations.
     */
    private DoubleMatrix2D m_KnownCorrelations = 
    	DoubleFactory2D.dense.make( new double[0][0] );
    
    private MatrixInverter m_AInverse = new MatrixInverter( new double[0][0] );
    
    private DoubleMatrix1D m_Delta = DoubleFactory1D.dense.make( new double[0] );
    
    private DoubleMatrix1D[] m_Expectations;
    
    private DoubleMatrix2D[] m_Overlaps;
    
    /**
     * Infinity turns off every overlap term. A finite value divides those terms by it.
     */
    private double m_NumPrimCells = Double.POSITIVE_INFINITY;
    
    private double m_AInverseCorrectedTrace = 0;
    
    /**
     * Values below zero or above this cap are treated as unusable, both for the cached trace and
     * in getValue.
     */
    private double m_MaxAllowedValue = 1e6;

    /**
     * Constructor. The structure which will be optimized by this decoration 
     * function will be <code>structure</code>, which is associated with the 
     * Hamiltonian, <code>ce</code>.
     * 
     * @param ce the cluster expansion Hamiltonian
     * @param structure the structure that this function will represent
     * @param pointGroupProbabilities the probabilities of the occupations 
     * on the superstructure for each point group
     */
    public OldWeightedStructureSelector( ClusterExpansion ce,
    		  						  SuperStructure structure,
    		                          double[][][] pointGroupProbabilities )
    {
    	super( ce, structure );
    	m_AppliedCE = new FastAppliedCE( ce, structure );
    	m_PointGroupProbabilities = ArrayUtils.copyArray( pointGroupProbabilities );
    	// One expectation vector and one overlap matrix are kept per point distribution. They stay
    	// null until refreshWeights runs.
    	m_Expectations = 
    		new DoubleMatrix1D[ pointGroupProbabilities.length ];
    	m_Overlaps = new DoubleMatrix2D[ pointGroupProbabilities.length ];
    }
    
    /**
     * Constructor. The structure which will be optimized by this decoration 
     * function is built from the Hamiltonian, <code>ce</code>, using the map, 
     * <code>superToDirect</code>. 
     * 
     * @param ce the cluster expansion Hamiltonian
     * @param superToDirect a map from the sites of the structure labels to the 
     * parent structure.
     * @param pointGroupProbabilities the probabilities of the occupations on
     * the superstructure for each point group
     */
    public OldWeightedStructureSelector( ClusterExpansion ce,
					  	              int[][] superToDirect,
					  	              double[][][] pointGroupProbabilities )
    {
    	super( ce, superToDirect );
    	m_AppliedCE = new FastAppliedCE( ce, getSuperStructure() );
    	m_PointGroupProbabilities = ArrayUtils.copyArray( pointGroupProbabilities );
    	m_Expectations = 
    		new DoubleMatrix1D[ pointGroupProbabilities.length ];
    	m_Overlaps = new DoubleMatrix2D[ pointGroupProbabilities.length ];
    }
    
    /**
     * This refreshes the fields associated with the known correlations of the 
     * Hamiltonian.
     */
    private void refreshKnownCorrelations()
    {
    	ClusterGroup[] activeGroups = getActiveGroups();
    	
    	ClusterExpansion ce = m_AppliedCE.getClusterExpansion();
    
    	// Expectations and overlaps must be rebuilt before the trace loop below reads them.
    	refreshWeights();
    	
    	double[][] knownCorrelations = 
    		ce.getStructureList().getCorrelations( activeGroups, false );
    	
    	m_KnownCorrelations = 
    		DoubleFactory2D.dense.make( knownCorrelations );
    	
    	// This forms X^T X (first argument transposed), whose size is the number of active
    	// function groups.
    	DoubleMatrix2D XX = m_KnownCorrelations.zMult(
    			m_KnownCorrelations, null, 1.0, 0.0, true, false );
    	
    	m_AInverse = new MatrixInverter( XX );
    	
    	m_AInverseCorrectedTrace = 0;
    	
    	if( !m_AInverse.isSingular() ) {
    		for( int pointNum = 0; pointNum < m_Expectations.length; pointNum++ )
    		{
    			DoubleMatrix2D xxInverse = m_AInverse.getQuickInverse();
    			DoubleMatrix1D xE = 
    				xxInverse.zMult( m_Expectations[ pointNum ], null );
    			
    			// This adds e^T (X^T X)^-1 e for this point's expectation vector.
    			m_AInverseCorrectedTrace += xE.zDotProduct( 
    											m_Expectations[ pointNum ] );
    			
    			Functions functions = Functions.functions;
    			if( !Double.isInfinite( m_NumPrimCells ) ) {
    				// The aggregate takes the sum of the elementwise products of A^-1 and the
    				// overlap matrix, which equals trace(A^-1 O) when the overlap matrix is
    				// symmetric. It is scaled by 1/N, so it vanishes as the number of primitive
    				// cells grows.
    				double delta = xxInverse.aggregate( 
    						m_Overlaps[ pointNum ], 
    						Functions.plus, 
    						Functions.mult ) / m_NumPrimCells;
    				m_AInverseCorrectedTrace += delta;
    			}
    		}
    	}
    	
    	// The trace is averaged over the point distributions. The inverse is dropped whenever it
    	// is singular or the averaged trace is negative or above m_MaxAllowedValue, which sends
    	// every later evaluation to slowCalculateValue.
    	m_AInverseCorrectedTrace /= m_Expectations.length;
    	if( m_AInverse.isSingular() ||
    		m_AInverseCorrectedTrace < 0 || 
    		m_AInverseCorrectedTrace > m_MaxAllowedValue )
    	{
    		m_AInverse = null;
    	}
    }
    
    /**
     * Function to refresh the weights, which currently are only the 
     * expectation values and the overlaps
     */
    private void refreshWeights() {
    	for( int pointNum = 0; pointNum < m_PointGroupProbabilities.length; 
    		 pointNum++ ) 
    	{
    		setExpectations( pointNum );
    		
    		setOverlaps( pointNum );
    	}
    }
    
    /**
     * Sets the overlaps for the weighted cluster expansion
     * @param pointNum the point number for the overlaps
     */
    private void setOverlaps( int pointNum ) {
    	ClusterGroup[] activeGroups = getActiveGroups();
    
    	int numTotalFunctGroups = 0;
    	for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
    		numTotalFunctGroups += activeGroups[ groupIndex ].numFunctionGroups();
    	}
    	
    	double[][] overlaps = 
    		new double[ numTotalFunctGroups ][ numTotalFunctGroups ];
    
    	ClusterExpansion ce = m_AppliedCE.getClusterExpansion();
    	Structure primStructure = ce.getBaseStructure();
    	
    	int totalFunctNum = 0;    	
    	for( int groupNum = 0; groupNum < activeGroups.length; groupNum++ ) {
    		ClusterGroup activeGroup = activeGroups[ groupNum ];
    		
    		Coordinates[] sampleCoords = activeGroup.getSampleCoords();
			Structure.Site[] sampleSites = 
				primStructure.getSites( sampleCoords );
    		
	    	for( int functGroupNum = 0; 
	    		 functGroupNum < activeGroup.numFunctionGroups();
	    		 functGroupNum++ )
	    	{   		
	    		int[] clustFuncts = 
	    			activeGroup.getFunctionsForFunctionGroup( functGroupNum );
	    		
	    		int[] sampleSiteFuncts = 
	    			activeGroup.getSiteFunctions( 
	    	    			clustFuncts[ 0 ] );
	    		
	    		int prevTotalFunctNum = 0;
	    		// prevTotalFunctNum restarts at zero for every function group, so it counts
	    		// flattened function groups in the same order that setExpectations and
	    		// refreshStructureCorrelations use.
	    		for( int prevGroupNum = 0;
	    			prevGroupNum <= groupNum; 
	    			prevGroupNum++ )
	    		{    			
	    			ClusterGroup prevGroup = activeGroups[ prevGroupNum ];
	    			for( int prevFunctGroupNum = 0;
	    				prevFunctGroupNum < prevGroup.numFunctionGroups() &&
	    				( prevGroupNum < groupNum || prevFunctGroupNum <= functGroupNum );
	    				prevFunctGroupNum++ )
	    			{
	    				int[] prevClustFuncts = 
	    					prevGroup.getFunctionsForFunctionGroup( 
	    							prevFunctGroupNum );
	    				
	    				int[] prevSampleSiteFuncts =
	    					prevGroup.getSiteFunctions(
	    					prevClustFuncts[ 0 ] );
	    				
	    				for( int prevClustImage = 0; 
	    					 prevClustImage < prevGroup.numPrimClusters();
	    					 prevClustImage++ )
	    				{
	    					Coordinates[] prevClustCoords = 
	    						prevGroup.getPrimClusterCoords( prevClustImage );
	    					
	    					Structure.Site[] prevClustSites = 
	    						primStructure.getSites( prevClustCoords );
	    					
	    					double overlapIncrement = getOverlapDelta( pointNum,
	    																sampleSites,
	    																prevClustSites,
	    																sampleSiteFuncts,
	    																prevSampleSiteFuncts );
	    					
	    					overlaps[ totalFunctNum ][ prevTotalFunctNum ] += 
	    						overlapIncrement;
	    				}
	    				
	    				// The summed overlap increments are scaled by (functions in this function
	    				// group) * (functions in the other function group) / multiplicity of the
	    				// other group. For example, 2 and 3 functions with multiplicity 6 give a
	    				// factor of 1.
	    				overlaps[ totalFunctNum ][ prevTotalFunctNum ] *= 
	    					(double) clustFuncts.length * prevClustFuncts.length / 
	    					prevGroup.getMultiplicity();
						
						// Only groups up to and including the current one are visited. Mirroring
						// the entry keeps the matrix symmetric, which the aggregate trace and the
						// quadratic forms rely on.
						overlaps[ prevTotalFunctNum ][ totalFunctNum ] = 
							overlaps[ totalFunctNum ][ prevTotalFunctNum ];
						
						prevTotalFunctNum++;
	    			}
	    		}
	    		totalFunctNum++;
	    	}    	
    	}
    	
    	m_Overlaps[ pointNum ] = 
    		DoubleFactory2D.dense.make( overlaps );
    }
    
    /**
     * Calculates the change in the inner product of two groups of sites summed 
     * over the distinct translations that map sites of the first group onto 
     * matching sites of the second group.
     * @param pointNum the point number for the particular probability 
     * distribution that we will use
     * @param sites1 the first group of sites
     * @param sites2 the second group of sites
     * @param siteFuncts1 the site functions associated with the first group of 
     * sites
     * @param siteFuncts2 the site functions associated with the second group of
     * sites
     * @return the change in the "inner product"
     */
    private double getOverlapDelta( int pointNum,
    								Structure.Site[] sites1,
    						 		Structure.Site[] sites2,
    								int[] siteFuncts1,
    								int[] siteFuncts2 )
    {
    	// Compare the two groups of sites and build a list of the distinct 
    	// translation vectors that map a site of the first group onto a site 
    	// of the second group with the same index and site function
    	Vector[] translations = new Vector[0];
    	for( int siteNum1 = 0; siteNum1 < sites1.length; siteNum1++ ) {
    		Structure.Site site1 = sites1[ siteNum1 ];
    		
    		for( int siteNum2 = 0; siteNum2 < sites2.length; siteNum2++ ) {
    			Structure.Site site2 = sites2[ siteNum2 ];
    			
    			if( site1.getIndex() == site2.getIndex() &&
    				siteFuncts1[ siteNum1 ] == siteFuncts2[ siteNum2 ] )
    			{
    				Vector translation = new Vector( site1.getCoords(),
    												site2.getCoords() );
    				
    				boolean match = false;
    				for( int prevTranslationNum = 0; 
    					 prevTranslationNum < translations.length; 
    					 prevTranslationNum++ )
    				{
    					// Translations closer than the Cartesian precision count as duplicates, so
    					// each distinct offset is summed only once.
    					if( translations[ prevTranslationNum ].subtract( 
    							translation ).length() < 
    							CartesianBasis.getPrecision() )
    					{
    						match = true;
    						break;
    					}
    				}
    				
    				if( !match ) {
    					translations = (Vector[])
    						ArrayUtils.appendElement( translations, translation );
    					
    				}
    			}
    		}
    	}
    	
    	// Product of the separate expectation values of the two groups, which 
    	// is subtracted for every translation
    	double oldValue = 0;
    	// The separate-expectation product is the same for every translation, so it is computed
    	// once and only when at least one translation exists.
    	if( translations.length != 0 ) {
			oldValue = getExpectation( pointNum, sites1, siteFuncts1, 1 ) * 
				getExpectation( pointNum, sites2, siteFuncts2, 1 );
    	}
    	
    	// The change is the sum over translations of the difference between 
    	// the overlapped inner product and the old value
    	double returnValue = 0;
    	Structure.Site[] allSites1 = sites1;
    	Structure.Site[] allSites2 = sites2;
    	int[] allSiteFuncts1 = siteFuncts1;
    	int[] allSiteFuncts2 = siteFuncts2;
    	for( int translationNum = 0; 
    		 translationNum < translations.length; 
    		 translationNum++ ) 
    	{
    		Vector translation = translations[ translationNum ];
    		sites1 = allSites1;
    		sites2 = allSites2;
    		siteFuncts1 = allSiteFuncts1;
    		siteFuncts2 = allSiteFuncts2;
    		
    		// Create two lists of sites that now correspond to the overlap 
    		// between the groups
    		Structure.Site[] overlapSites = new Structure.Site[0];
    		int[] overlapFuncts = new int[0];
    		
    		for( int siteNum1 = 0; siteNum1 < sites1.length; siteNum1++ ) {
    			Structure.Site site1 = sites1[ siteNum1 ];
    			
    			for( int siteNum2 = 0; siteNum2 < sites2.length; siteNum2++ ) {
    				Structure.Site site2 = sites2[ siteNum2 ];
    				
    				if( site1.getIndex() == site2.getIndex() &&
    					siteFuncts1[ siteNum1 ] == siteFuncts2[ siteNum2 ] &&
    					site1.getCoords().translateBy( translation ).
    					isCloseEnoughTo( site2.getCoords() ) )
    				{
    					overlapFuncts = ArrayUtils.appendElement( overlapFuncts,
    															siteFuncts1[ siteNum1 ] );
    					// The matched pair is removed from both arrays so that neither site is
    					// paired again. Because sites1 shrinks, siteNum1 is stepped back after the
    					// removal so the element that slid into this index is examined, and the
    					// break restarts the inner scan.
    					siteFuncts1 = 
    						ArrayUtils.removeElement( siteFuncts1, siteNum1 );
    					siteFuncts2 = 
    						ArrayUtils.removeElement( siteFuncts2, siteNum2 );
    					
    					overlapSites = (Structure.Site[])
    						ArrayUtils.appendElement( overlapSites, 
    												site1 );
    					sites1 = 
    						(Structure.Site[])ArrayUtils.removeElement( sites1, 
    																	siteNum1 );
    					sites2 = 
    						(Structure.Site[] )ArrayUtils.removeElement( sites2, 
    															siteNum2 );
    					// Compensate for the fact that we just deleted an element
    					siteNum1--;
    					
    					break;
    				}
    			}
    		}
    		
    		// Must find the expectation values of the overlapped sites and the 
    		// non-overlapped sites to find the inner product corresponding to 
    		// two translated groups
			Structure.Site[] nonOverlapSites = 
				(Structure.Site[])ArrayUtils.appendArray( sites1, sites2 );
			int[] nonOverlapFuncts = ArrayUtils.appendArray( siteFuncts1, 
															siteFuncts2 );
			
			// Sites that coincide after the translation carry the same function twice, so they
			// enter with power 2, i.e. E[f^2]. The rest enter with power 1, and every site is
			// treated as independent.
			double overlapValue = getExpectation( pointNum, 
												overlapSites, 
												overlapFuncts, 
												2 ) * 
							 getExpectation( pointNum, 
							 				nonOverlapSites, 
							 				nonOverlapFuncts, 
							 				1 );
			
			// Each distinct translation adds its overlapped expectation minus the product of the
			// two separate expectations. If no translation is found, the result is 0.
			returnValue += overlapValue - oldValue;
    	}
    	
    	return returnValue;
    }
    
    /**
     * Gets the expectation value of a product of site functions over a group 
     * of sites. The probability distribution used to compute the expectation 
     * is selected by the point number, <code>pointNum</code>. The sites that 
     * are included in the product are found in <code>sites</code>. The 
     * identities of the functions that are included in the product are found 
     * in the associated array, <code>siteFuncts</code>. The power of the 
     * functions is assumed to be constant and is <code>power</code>.
     * @param pointNum the point number used in the probability distribution
     * @param sites the group of sites included in the product
     * @param siteFuncts the group of functions included in the product
     * @param power the (constant) power of the groups of functions
     * @return the expectation value of the product
     */
    private double getExpectation( int pointNum, 
    								Structure.Site[] sites,
									int[] siteFuncts,
									int power ) 
	{
    	ClusterExpansion ce = m_AppliedCE.getClusterExpansion();
    	SpaceGroup ceSpaceGroup = ce.getSpaceGroup();
    	
    	double returnValue = 1;
    	
    	int pointGroupNum = -1;
    	
    	for( int siteNum = 0; siteNum < sites.length; siteNum++ ) {    		
    		double siteValue = 0.0;
    				
    		int primSiteIndex = sites[ siteNum ].getIndex();
    		int functNum = siteFuncts[ siteNum ];
    		
    		// First, find the point group number of the site that we need
    		for( int pointGroupIndex = 0; 
    			 pointGroupIndex <= ce.getMaxGroupNumber();
    			 pointGroupIndex++ ) 
    		{
    			ClusterGroup pointGroup = 
    				ce.getClusterGroup( pointGroupIndex );
    		
    			// Only single site clusters are point groups
    			if( pointGroup.numSitesPerCluster() == 1 ) {
    				Coordinates pointCoords = 
    					pointGroup.getSampleCoords()[ 0 ];
    				
    				if( ceSpaceGroup.areSymmetricallyEquivalent( 
    						pointCoords, 
    						sites[ siteNum ].getCoords() ) )
    				{    					
    					pointGroupNum = pointGroup.getGroupNumber();
    					break;
    				}
    			}
    		}
    		
    		
    		for( int stateNum = 0; stateNum < ce.numAllowedSpecies( primSiteIndex );
    			 stateNum++ )
    		{
    			// Probabilities are indexed [point][group number of the equivalent single-site
    			// group][state]. Each site must be symmetrically equivalent to some single-site
    			// group so that pointGroupNum is a valid index.
    			double probability = 
        			m_PointGroupProbabilities[ pointNum ][ pointGroupNum ][ stateNum ];
    			double functValue = 
    				ce.getFunctionValue( primSiteIndex, stateNum, functNum );
    			
    			// This is E[f^power] on one site. For example, states with probabilities 0.5 and
    			// 0.5 and function values 1 and -1 give 0 for power 1 and 1 for power 2. The
    			// product over an empty site list is 1.
    			siteValue += probability * Math.pow( functValue, power );
    		}
    		
    		returnValue *= siteValue;
    	}
    	
		return returnValue;
	}

    /**
     * Sets the expectation values of the function groups of all active groups
     * for a certain point number, <code>pointNum</code>
     * @param pointNum the point number used in the probability distribution
     */
	private void setExpectations( int pointNum )
	{
		ClusterExpansion ce = m_AppliedCE.getClusterExpansion();
		
		ClusterGroup[] activeGroups = getActiveGroups();
		
		int numTotalFunctGroups = 0;
		for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
			numTotalFunctGroups += activeGroups[ groupIndex ].numFunctionGroups();
		}
		
		double[] expectations = new double[ numTotalFunctGroups ];
		
		int totalFunctNum = 0;
		for( int groupNum = 0; groupNum < activeGroups.length; groupNum++ ) {
			ClusterGroup activeGroup = activeGroups[ groupNum ];
			
			Coordinates[] sampleActiveCoords = activeGroup.getSampleCoords();
			
			Structure.Site[] sampleSites =
				ce.getBaseStructure().getSites( sampleActiveCoords );
			
			for( int functGroupNum = 0;
				 functGroupNum < activeGroup.numFunctionGroups();
				 functGroupNum++ )
			{
				int[] clustFuncts =
					activeGroup.getFunctionsForFunctionGroup( functGroupNum );
				
				int[] sampleSiteFuncts =
					activeGroup.getSiteFunctions( clustFuncts[ 0 ] );
					
				// Only the sample cluster's first function is evaluated. Its expectation is
				// multiplied by the number of functions in the function group, treating each
				// function as having the same value.
				expectations[ totalFunctNum ] = getExpectation( pointNum,
																sampleSites,
																sampleSiteFuncts,
																1 ) * 
				  clustFuncts.length;
				
				totalFunctNum++;    			
			}
		}
		
		m_Expectations[ pointNum ] = DoubleFactory1D.dense.make( expectations );
	}
	
    private void refreshStructureCorrelations() {
    	double[][] currentCorrelations = m_AppliedCE.getCorrelations();
    	
    	ClusterGroup[] activeGroups = getActiveGroups();
    	
    	int numTotalFunctions = 0;
    	for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
    		numTotalFunctions += activeGroups[ groupIndex ].numFunctionGroups();
    	}
    	
    	double[] newRow = new double[ numTotalFunctions ];
    	
    	int deltaIndex = 0;
    	for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
    		ClusterGroup group = activeGroups[ groupIndex ];
    		
    		for( int functNum = 0; functNum < group.numFunctionGroups(); functNum++ )
    		{
    			// The correlations are indexed by group number. The flattened row follows the
    			// active-group order, which incrementCorrelations and decrementCorrelations rely
    			// on.
    			newRow[ deltaIndex++ ] = 
    				currentCorrelations[ group.getGroupNumber() ][ functNum ];    		
    		}
    	}
    	
    	m_Delta = DoubleFactory1D.dense.make( newRow );
    }
    
    /**
     * Returns the value of this function for these incoming set of 
     * correlations. Groups with correlations are activated and groups without 
     * correlations are deactivated.
     * @param correlations the correlation vector used in the calculation. The 
     * "outer" index iterates over the group number while the "inner" index 
     * iterates over the functions of the group
     * @return the error in the Hamiltonian for the given group of correlations
     */
    public double calculateValueForCorrelations( 
    		double[][] correlations )
    {
    	int numCorrelations = 0;
    	for( int groupNum = 0; groupNum < correlations.length; groupNum++ ) {
    		if( correlations[ groupNum ] == null ||
    			correlations[ groupNum ].length == 0 )
    		{
    			continue;
    		}
    		
    		numCorrelations += correlations[ groupNum ].length;
    	}
    	
    	double[] flatArray = new double[ numCorrelations ];
    	
    	int correlationNum = 0;
    	ClusterExpansion ce = m_AppliedCE.getClusterExpansion();
    	// Entry i of correlations belongs to group number i. A null or empty entry deactivates
    	// that group. Each change of activation rebuilds the known-correlation fit, and values are
    	// flattened in group-number order.
    	for( int groupNum = 0; groupNum < correlations.length; groupNum++ ) {
    		ClusterGroup group = ce.getClusterGroup( groupNum );
    		
    		if( correlations[ groupNum ] == null ||
    			correlations[ groupNum ].length == 0 )
    		{
    			deactivateGroup( group );
    		}
    		else {
    			activateGroup( group );
    			for( int functNum = 0; 
    				 functNum < correlations[ groupNum ].length;
    				 functNum++ )
    			{
    				flatArray[ correlationNum++ ] = correlations[ groupNum ][ functNum ];
    			}
    		}
    	}
    	
    	return calculateValueForCorrelations( flatArray );
    }
    
    /**
     * Returns the value of this function for these incoming set of 
     * correlations, falling back to a full inversion if no cached inverse is 
     * available.
     * @param correlations the correlation vector used in the calculation
     * @return the error in the Hamiltonian for the given group of correlations
     */
    public double calculateValueForCorrelations( 
    			double[] correlations )
    {
    	// Without a cached inverse, the fallback evaluates the correlations argument by
    	// temporarily placing it in m_Delta.
    	if( m_AInverse == null ) {
    		DoubleMatrix1D oldDelta = m_Delta;
    		m_Delta = DoubleFactory1D.dense.make( correlations );
    		double slowValue = slowCalculateValue();
    		m_Delta = oldDelta;
    		return slowValue;
    	}
    	
		DoubleMatrix1D corrVector = DoubleFactory1D.dense.make( correlations );
    	
    	DoubleMatrix2D aInverse = m_AInverse.getQuickInverse();
    	DoubleMatrix1D product = aInverse.zMult( corrVector, null );
    	
    	// This is the rank-one (Sherman-Morrison) update for appending the correlation row d to
    	// the fit. With B = A^-1, the inverse of A + d d^T is B - (B d)(B d)^T / (1 + d^T B d), so
    	// the full matrix is never re-inverted. Because A^-1 is symmetric, product here and
    	// aInverseDelta below are both B d.
    	double denominator = 1 + product.zDotProduct( corrVector );
    	
    	double finalNumerator = 0.0;
    	
    	for( int pointNum = 0; pointNum < m_Expectations.length; pointNum++ ) {
    		DoubleMatrix1D aInverseDelta = 
    			aInverse.zMult( corrVector, null );
    		double numerator = 
    			aInverseDelta.zDotProduct( m_Expectations[ pointNum ] );
    				
    		numerator *= numerator;
    			
    		finalNumerator += numerator;
    		
    		if( !Double.isInfinite( m_NumPrimCells ) ) {
				double delta = m_Overlaps[ pointNum ].zMult( aInverseDelta,
															null ).zDotProduct( aInverseDelta ) / m_NumPrimCells;
    			finalNumerator += delta;
    		}    		
    	}
    	
    	finalNumerator /= m_Expectations.length;
    	
    	// Each point's term e^T B e + tr(B O)/N drops by ((B d).e)^2 + (B d)^T O (B d)/N, divided
    	// by the shared denominator, and both parts are averaged over points like the cached
    	// trace. For example, with A^-1 = [[0.5]], d = [2] and e = [1]: 0.5 - 1/3 = 0.1667, which
    	// matches 1/(2 + 4) found directly.
    	return m_AInverseCorrectedTrace - finalNumerator / denominator;
    }
    
    /**
     * Computes the value for the current structure correlations using the 
     * cached inverse, falling back to a full inversion if it is unavailable.
     * @return the error in the Hamiltonian for these correlations
     */
    private double calculateValue() 
    {
    	if( m_AInverse == null ) {
    		return slowCalculateValue();
    	}
    	
    	DoubleMatrix2D aInverse = m_AInverse.getQuickInverse();
    	DoubleMatrix1D product = aInverse.zMult( m_Delta, null );
    	
    	double denominator = 1 + product.zDotProduct( m_Delta );
    	
    	double finalNumerator = 0.0;
    	
    	for( int pointNum = 0; pointNum < m_Expectations.length; pointNum++ ) {
    		DoubleMatrix1D aInverseDelta = 
    			aInverse.zMult( m_Delta, null );
    		double numerator = 
    			aInverseDelta.zDotProduct( m_Expectations[ pointNum ] );
    				
    		numerator *= numerator;
    			
    		finalNumerator += numerator;
    		
    		if( !Double.isInfinite( m_NumPrimCells ) ) {
				double delta = m_Overlaps[ pointNum ].zMult( aInverseDelta,
															null ).zDotProduct( aInverseDelta ) / m_NumPrimCells;
    			finalNumerator += delta;
    		}    		
    	}
    	
    	finalNumerator /= m_Expectations.length;
    	
    	return m_AInverseCorrectedTrace - finalNumerator / denominator;
    }
    
    /**
     * Computes the value by appending the current structure correlations to 
     * the known correlations and inverting the full product matrix.
     * @return the error in the Hamiltonian, or infinity if the inverse could 
     * not be found
     */
    private double slowCalculateValue() {    	
    	DoubleMatrix2D delta2D = DoubleFactory2D.dense.make( 
			new double[][] { m_Delta.toArray() } );
    	
    	// The current structure is appended as one extra row of the known correlation matrix.
    	DoubleMatrix2D allCorrelations = DoubleFactory2D.dense.appendRows(
			m_KnownCorrelations, delta2D );
    	
    	// X^T X is a square matrix
    	DoubleMatrix2D xx = allCorrelations.zMult( 
			allCorrelations, null, 1.0, 0.0, true, false );
    	
    	// A tolerance of 1e-6 is passed to the inverter. A null inverse means the combined fit
    	// cannot be solved, and the value becomes infinity.
    	DoubleMatrix2D xx_Inverse = 
    		new MatrixInverter( xx, 1e-6 ).getQuickInverse();
    	
    	if( xx_Inverse == null ) {
    		return Double.POSITIVE_INFINITY;
    	}
    	
    	double returnValue = 0;
    	
    	Functions functions = Functions.functions;
    	for( int pointNum = 0; pointNum < m_Expectations.length; pointNum++ ) {
	    	returnValue += xx_Inverse.
	    		zMult( m_Expectations[ pointNum ], null ).
	    			zDotProduct( m_Expectations[ pointNum ] );
	    	
	    	if( !Double.isInfinite( m_NumPrimCells ) ) {
				double delta = xx_Inverse.aggregate( 
	    							m_Overlaps[ pointNum ], 
	    							Functions.plus, 
	    							Functions.mult ) / m_NumPrimCells;
	    		returnValue += delta;
	    	}
    	}
    	
    	return returnValue / m_Expectations.length;
    }
    
	@Override
	public void refreshFromStructure() {
		m_AppliedCE.refreshFromStructure();
		
		// Only the structure row changes here. The known-correlation fit is reused.
		refreshStructureCorrelations();
	}
	
	public void activateAllGroups() {
		m_AppliedCE.activateAllGroups();
		
		// Known correlations are refreshed before the structure row so that both use the same
		// active-group layout.
		refreshKnownCorrelations();	
		refreshStructureCorrelations();
	}

	public boolean activateGroup( ClusterGroup group ) {
		boolean returnValue = m_AppliedCE.activateGroup( group );
		
		// If the activation state did not change, the refresh is skipped.
		if( !returnValue ) {
			return returnValue;
		}
		
		refreshKnownCorrelations();	
		refreshStructureCorrelations();
		
		return returnValue;
	}

	public void activateGroups( ClusterGroup[] groups ) {
		m_AppliedCE.activateGroups( groups );
		
		refreshKnownCorrelations();	
		refreshStructureCorrelations();
	}

	public boolean deactivateGroup( ClusterGroup group ) {
		boolean returnValue = m_AppliedCE.deactivateGroup( group );
		
		if( !returnValue ) {
			return returnValue;
		}
		
		refreshKnownCorrelations();	
		refreshStructureCorrelations();
		
		return returnValue;
	}

	public void deactivateAllGroups() {
		m_AppliedCE.deactivateAllGroups();
		
		refreshKnownCorrelations();	
		refreshStructureCorrelations();
	}

	public boolean isGroupActive( ClusterGroup group ) {		
		return m_AppliedCE.isGroupActive( group );
	}
	
	public ClusterGroup[] getActiveGroups() {
		return m_AppliedCE.getActiveGroups();
	}
	
	public double getValueForKnownStructures() {
		// Without a usable inverse the known structures cannot be fitted, so infinity is returned.
		if( m_AInverse == null ) {
			return Double.POSITIVE_INFINITY;
		}
		
		return m_AInverseCorrectedTrace;
	}
	
	private void incrementCorrelations( double[][] correlationDelta ) {
		ClusterGroup[] activeGroups = getActiveGroups();
		int correlationNum = 0;
		for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
			ClusterGroup group = activeGroups[ groupIndex ];
			
			double[] groupCorrelationDeltas = 
				correlationDelta[ group.getGroupNumber() ];
			
			for( int functNum = 0; 
				 functNum < groupCorrelationDeltas.length;
				 functNum++ )
			{
				// groupCorrelationDeltas.length must equal the number of function groups of that
				// group, or the flattened index drifts out of step with m_Delta.
				double oldValue = m_Delta.getQuick( correlationNum );
				double newValue = oldValue + groupCorrelationDeltas[ functNum ];
				m_Delta.setQuick( correlationNum, newValue );
				correlationNum++;	
			}			
		}		
	}
	
	private void decrementCorrelations( double[][] correlationDelta ) {
		ClusterGroup[] activeGroups = getActiveGroups();
		int correlationNum = 0;
		for( int groupIndex = 0; groupIndex < activeGroups.length; groupIndex++ ) {
			ClusterGroup group = activeGroups[ groupIndex ];
			
			double[] groupCorrelationDeltas = 
				correlationDelta[ group.getGroupNumber() ];
			
			for( int functNum = 0; 
				 functNum < groupCorrelationDeltas.length;
				 functNum++ )
			{
				double oldValue = m_Delta.getQuick( correlationNum );
				double newValue = oldValue - groupCorrelationDeltas[ functNum ];
				m_Delta.setQuick( correlationNum, newValue );
				correlationNum++;	
			}			
		}		
	}
	
	@Override
	public double getDelta( int sigmaIndex, int newState ) {
		double oldValue = getValue();
		
		double[][] correlationDelta = 
			m_AppliedCE.getCorrelationDelta( sigmaIndex, newState );
		
		if( correlationDelta == null ) {
			return 0;
		}
		
		// m_Delta is shifted only long enough to evaluate the value, then shifted back. The
		// applied cluster expansion state is not changed here, unlike in setSigmaStateGetDelta.
		incrementCorrelations( correlationDelta );
		
		double delta = getValue() - oldValue;
		
		decrementCorrelations( correlationDelta );
		
		return delta;
	}

	@Override
	public double setSigmaStateGetDelta( int sigmaIndex, int newState ) {
		double oldValue = getValue();
		
		double[][] correlationDelta =
			m_AppliedCE.setSigmaStateGetCorrelationDelta( sigmaIndex, newState );
		
		if( correlationDelta == null ) {
			return 0;
		}
		
		// The structure change is kept, so m_Delta keeps the increment as well.
		incrementCorrelations( correlationDelta );
		
		return getValue() - oldValue;		
	}
	
	public void setNumPrimCells( double numPrimCells )
	{
		m_NumPrimCells = numPrimCells;
		
		// The cached trace includes the overlap term divided by this count, so it must be
		// recomputed.
		refreshKnownCorrelations();
	}

	@Override
	public void setSigmaState( int sigmaIndex, int newState ) {
		double[][] correlationDeltas =
			m_AppliedCE.setSigmaStateGetCorrelationDelta( sigmaIndex, newState );
		
		if( correlationDeltas == null ) {
			return;
		}
		
		incrementCorrelations( correlationDeltas );		
	}

	@Override
	public double setSigmaStatesGetDelta( int[] sigmaIndices, int[] newStates ) {
		double oldValue = getValue();
		
		for( int siteNum = 0; siteNum < sigmaIndices.length; siteNum++ ) {
			setSigmaState( sigmaIndices[ siteNum ], newStates[ siteNum ] );
		}
		
		return getValue() - oldValue;
	}

	@Override
	public double getDelta( int[] sigmaIndices, int[] newStates ) {
		double oldValue = getValue();
		
		// The old states are recorded before each change and restored afterwards in reverse
		// order, so only the returned difference survives the call.
		int[] oldStates = new int[ newStates.length ];
		for( int siteNum = 0; siteNum < sigmaIndices.length; siteNum++ ) {
			oldStates[ siteNum ] = 
				m_AppliedCE.getQuickSigmaState( 
					sigmaIndices[ siteNum ] );
			
			setSigmaState( sigmaIndices[ siteNum ], newStates[ siteNum ] );
		}
		
		double returnValue = getValue() - oldValue;
		
		for( int siteNum = sigmaIndices.length - 1; siteNum >= 0; siteNum-- ) {
			setSigmaState( sigmaIndices[ siteNum ], oldStates[ siteNum ] );
		}
		
		return returnValue;
	}

	@Override
	public void refreshFromHamiltonian() {
		refreshKnownCorrelations();	
	}
	
	@Override
	public double getValue() {
		double value = calculateValue();

		// Negative, over-cap and infinite results all map to positive infinity.
		if( value < 0 || value > m_MaxAllowedValue || Double.isInfinite( value ) ) {
			value = Double.POSITIVE_INFINITY;
		}
		
		return value;
	}
	
	/**
	 * Gets the correlations of the applied cluster expansion
	 * @return an array of correlations of arbitrary depth. The depth of each
	 * correlation array corresponds to the number of functions in the given
	 * group. The "outer" index is the group number 
	 */
	public double[][] getCorrelations() {
		return m_AppliedCE.getCorrelations();
	}

	@Override
	public int getQuickSigmaState( int sigmaIndex ) {
		return m_AppliedCE.getQuickSigmaState( sigmaIndex );
	}

	@Override
	public int[] getQuickSigmaStates( int[] template ) {
		return m_AppliedCE.getQuickSigmaStates( template );
	}
}
