package old.matsci.structure.function.ce;

import java.util.Arrays;

import quadenor.Species;
import quadenor.io.clusterexpansion.ECIOut;
import quadenor.io.clusterexpansion.FCLUST;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.structure.BravaisLattice;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.function.ce.clusters.ClusterGroupMapper;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.arrays.ArrayUtils;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.clusters.ClusterGenerator;
import old.matsci.structure.function.ce.clusters.FullClusterGroup;
import old.quadenor.structure.function.ce.descriptors.GeneralSiteDescriptor;
import old.quadenor.structure.function.ce.descriptors.IGlobalDescriptor;
import old.quadenor.structure.function.ce.descriptors.ILatticeDescriptor;
import old.quadenor.structure.function.ce.descriptors.SiteDescriptor;
import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;
import old.matsci.structure.function.ce.structures.ClustStructureData;

/**
 * This class acts as a base for doing cluster expansions, handling 
 * fairly arbitrary lattices and functions. 
 */
public class FullClusterExpansion{
    
    //----INSTANCE VARIABLES----
    private FullClusterGroup[] m_ClusterGroups = new FullClusterGroup[0];
    /**
     * The order here is the row order of every correlation, value and derivative array returned
     * below.
     */
    private ClustStructureData[] m_KnownStructures = new ClustStructureData[0];
    /**
     * Every value must be a valid index into m_DefiningSubLatticeSites and
     * m_DescriptorsBySubLattice.
     */
    private int[] m_SubLatticeIndices;  //one for each site in the primitive structure, the int representing the sublattice the site is part of
    /**
     * This array is parallel to m_DescriptorsBySubLattice. The PRIM constructor uses the first
     * site seen with each distinct allowed-species array.
     */
    private int[] m_DefiningSubLatticeSites; //one for each kind of sublattice, 
                                             //the int representing which site is represented as a defining site of the sublattice
    private SiteDescriptor[] m_DescriptorsBySubLattice; //one descriptor for each sublattice, holds all degrees of freedom for that sublattice
    private IGlobalDescriptor[] m_GlobalDescriptors = new IGlobalDescriptor[0];
    private final Structure m_PrimStructure;    
    private SpaceGroup m_SpaceGroup; //full space group for whole lattice (for periodic boundary conditions)
    private SpaceGroup m_FactoredSpaceGroup;
    /**
     * There is one entry per defining site, filled by findSymmetryProperties. Each entry maps the
     * defining site of the site's sublattice onto that site.
     */
    private SymmetryOperation[] m_DefiningToSiteOps;  //symmetry operation that maps the underlying lattice site onto this one
    private SymmetryOperation[] m_SiteToDefiningOps; //and the symm op that brings us back
    private ClusterGroupMapper m_Mapper;
    
    
    //----CONSTRUCTOR----
    /**
     * Constructor which takes the PRIM structure, derives the space group of the problem
     * from that, and creates its own descriptors based on the number of different species.
     */
    public FullClusterExpansion( PRIM primfile ){
        m_PrimStructure = new Structure( primfile ); 
        m_SubLatticeIndices = new int[ primfile.numDefiningSites() ];
        m_DefiningSubLatticeSites = new int[0];
        m_DescriptorsBySubLattice = new SiteDescriptor[0];
        
        // Go through species allowed on each input site
        Species[][] siteAllowedSpecies = primfile.getAllowedSpecies();
        for( int siteNum=0; siteNum< primfile.numDefiningSites(); siteNum++ ){
            Species[] allowedSpecies = siteAllowedSpecies[siteNum];
            // Look for an existing sublattice with the same allowed species
            int subLatticeNum = 0;
            // When the loop ends without a break, subLatticeNum equals the current count. That is
            // exactly the index the new sublattice receives just below, so line 84 is right on
            // both paths. For example, sites allowing {A,B}, {C}, {A,B} get indices 0, 1, 0, and
            // the defining sites are [0, 1].
            for( subLatticeNum=0; subLatticeNum<m_DefiningSubLatticeSites.length; subLatticeNum++ ){
                int definingSiteIndex = m_DefiningSubLatticeSites[subLatticeNum];
                Species[] previousAllowedSpecies = siteAllowedSpecies[definingSiteIndex];
                // Arrays.equals compares element by element and in order, so sites allowing the
                // same species listed in a different order end up on separate sublattices. For
                // example, {A,B} and {B,A} give two sublattices.
                if( Arrays.equals( allowedSpecies, previousAllowedSpecies ) ) break;
            }
            if( subLatticeNum == m_DefiningSubLatticeSites.length ){
                // Register this sublattice, create a descriptor for it
                m_DefiningSubLatticeSites = (int[]) ArrayUtils.appendElement( m_DefiningSubLatticeSites, siteNum );
                SiteDescriptor newDescriptor = 
                        new GeneralSiteDescriptor( new Species[][]{allowedSpecies} );
                m_DescriptorsBySubLattice = 
                        (SiteDescriptor[]) ArrayUtils.appendElement( m_DescriptorsBySubLattice, newDescriptor );
            }
            m_SubLatticeIndices[siteNum] = subLatticeNum;
        }
        
        // Find spacegroups and symmetry properties of all sites, save in global variables
        findSymmetryProperties();
        
        // Create mapper
        m_Mapper = new ClusterGroupMapper( getFactoredSpaceGroup() );
    }
    
    /**
     * Constructor - holds on to which sites are represented by which descriptors.
     * Assumes no additional global descriptors
     */
    public FullClusterExpansion( IStructureData primStructure, int[] subLatticeIndices, int[] definingSubLatticeSites, 
                                            SiteDescriptor[] descriptorsBySubLattice  ){
        this( primStructure, subLatticeIndices, definingSubLatticeSites, descriptorsBySubLattice, new IGlobalDescriptor[0] );
    }
    
    /**
     * Full constructor - holds on to which sites are represented by which descriptors.
     * Takes in an array of global descriptors as well.
     */
    public FullClusterExpansion( IStructureData primStructure, int[] subLatticeIndices, int[] definingSubLatticeSites, 
                                            SiteDescriptor[] descriptorsBySubLattice, IGlobalDescriptor[] globalDescriptors ){

        // The global descriptors are stored before the length check, so that check can throw after
        // this field is already assigned.
        m_GlobalDescriptors = (IGlobalDescriptor[]) ArrayUtils.copyArray( globalDescriptors );
        // There must be one sublattice index per defining site of the primitive structure.
        if( subLatticeIndices.length != primStructure.numDefiningSites() ){ 
            throw new RuntimeException( "Number of bases sets does not correspond to number of sites in primitive cell" );
        }
    
        m_SubLatticeIndices = (int[]) ArrayUtils.copyArray( subLatticeIndices );
        m_DefiningSubLatticeSites = (int[]) ArrayUtils.copyArray( definingSubLatticeSites );
        m_DescriptorsBySubLattice = (SiteDescriptor[]) ArrayUtils.copyArray( descriptorsBySubLattice );
        m_PrimStructure = new Structure( primStructure );

        // Find spacegroups and symmetry properties of all sites
        findSymmetryProperties();
        
        // Create mapper
        m_Mapper = new ClusterGroupMapper( getFactoredSpaceGroup() );
    }
    
    //----METHODS----
    
    public int numSubLattices(){
        return m_DefiningSubLatticeSites.length;
    }
    
    public int numGlobalDescriptors(){
        return m_GlobalDescriptors.length;
    }
    
    public IGlobalDescriptor getGlobalDescriptor( int descriptorIndex ){
        return m_GlobalDescriptors[descriptorIndex];
    }

    /**
     * Checks for symmetry operations in the space group of the base structure that
     * move every site onto a site of the same sublattice, and builds a space group for
     * the lattice. Also finds operations mapping the underlying site to the site
     * in question, and the ones mapping us back.
     */
    protected void findSymmetryProperties(){
        
        // First find the base structure space group (symmetry operations necessary
        // for periodic boundary conditions)
        SpaceGroup structureGroup = m_PrimStructure.getSiteSpaceGroup()
                                                        .getFactoredSpaceGroup(m_PrimStructure.getDecoratedLattice() );
    
        int numDefiningSites = m_PrimStructure.numDefiningSites();
        SymmetryOperation[] keptOperations = new SymmetryOperation[0];
        SymmetryOperation[][][] opsBySites = new SymmetryOperation[numDefiningSites][numDefiningSites][0];
        
        // Go through symmetry operations, keeping all that maintain symmetry (including sublattice
        // mapping)
        for( int opNum=0; opNum<structureGroup.numOperations(); opNum++ ){
            SymmetryOperation operation = structureGroup.getOperation( opNum );
            boolean[][] siteMaps = new boolean[numDefiningSites][numDefiningSites];
            boolean allowed = true;
            for( int siteNum=0; siteNum<numDefiningSites; siteNum++ ){
                // Find the site this one is mapped onto
                Coordinates siteCoords = m_PrimStructure.getSiteCoords(siteNum);
                Coordinates oppedCoords = operation.operate(siteCoords);
                // This assumes the operated coordinates land on an existing site of the primitive
                // structure.
                int oppedSiteNum = m_PrimStructure.getSite( oppedCoords ).getIndex();
                // An operation is kept only if it sends every site onto a site of the same
                // sublattice. A single mismatch rejects it, and that operation's partly filled
                // siteMaps is thrown away.
                if( m_SubLatticeIndices[siteNum]!=m_SubLatticeIndices[oppedSiteNum] ){ 
                    allowed = false;
                }
                if( !allowed ) break;
                siteMaps[siteNum][oppedSiteNum] = true;
            }
            if( allowed ){
                // Add this operation to the list of operations allowed
                keptOperations = (SymmetryOperation[]) ArrayUtils.appendElement( keptOperations, operation );
                // Add this operation to the list of ops starting from each site
                for( int siteNum=0; siteNum<numDefiningSites; siteNum++ ){
                    for( int site2Num=0; site2Num<numDefiningSites; site2Num++ ){
                        if( siteMaps[siteNum][site2Num] ){
                            // opsBySites[i][j] collects every kept operation that maps site i onto
                            // site j. It is read later only as [defining site][site].
                            opsBySites[siteNum][site2Num] = (SymmetryOperation[]) ArrayUtils.appendElement( opsBySites[siteNum][site2Num], operation );
                        }
                    }
                }
            }
        }

        // Return a spacegroup with these kept operations, and the symmetry mappings from site to site
        m_SpaceGroup = new SpaceGroup( keptOperations, m_PrimStructure.getDefiningLattice() );
        m_DefiningToSiteOps = new SymmetryOperation[numDefiningSites];
        m_SiteToDefiningOps = new SymmetryOperation[numDefiningSites];
        // Try to find a pure translation as symmetry operations
        for( int siteNum=0; siteNum<m_SubLatticeIndices.length; siteNum++ ){
            
            int initialSiteIndex = m_DefiningSubLatticeSites[m_SubLatticeIndices[siteNum]];
            SymmetryOperation[] possibleOps = opsBySites[initialSiteIndex][siteNum];

            // No kept operation maps the sublattice's defining site onto this site. Sites with
            // equal allowed species that are not related by symmetry cannot share a sublattice.
            if( possibleOps.length==0 ){ throw new RuntimeException( "All sites on a sublattice must be symmetrically equivalent" ); }
            
            for( int opNum=0; opNum<possibleOps.length; opNum++ ){
                SymmetryOperation op = possibleOps[opNum];
                // Any translation will do, no point in checking whether the number has
                // valid site degrees of freedom.  We need to map the initial site onto this one
                if( op.isPureTranslation() != null ){
                    m_DefiningToSiteOps[siteNum] = op;
                    // The inverse is taken within m_SpaceGroup, so each stored pair is mutually
                    // inverse inside the kept group.
                    m_SiteToDefiningOps[siteNum] = m_SpaceGroup.getInverse( op );
                    break;
                }
            }

            // If not, we take a reflection instead
            if( m_DefiningToSiteOps[siteNum] == null ){
                for( int opNum=0; opNum<possibleOps.length; opNum++ ){
                    SymmetryOperation op = possibleOps[opNum];
                    // Any reflection will do, no point in checking whether the number has
                    // valid site degrees of freedom.  We need to map the initial site onto this one
                    if( op.isReflection() != null ){
                        m_DefiningToSiteOps[siteNum] = op;
                        m_SiteToDefiningOps[siteNum] = m_SpaceGroup.getInverse( op );
                        break;
                    }
                }
                // If not, we take an arbitrary operation anyway
                if( m_DefiningToSiteOps[siteNum] == null ){
                    m_DefiningToSiteOps[siteNum] = possibleOps[0];
                    m_SiteToDefiningOps[siteNum] = m_SpaceGroup.getInverse( possibleOps[0] );
                }
            }
        }
    }

    /**
     * Returns the symmetry operation that maps the default site onto the 
     * specified one
     */
    public SymmetryOperation getDefiningToSiteOp( int siteNum ){
        return m_DefiningToSiteOps[siteNum];
    }

    /**
     * Returns the symmetry operation that maps the specified site
     * onto the default site for its sublattice
     */
    public SymmetryOperation getSiteToDefiningOp( int siteNum ){
        return m_SiteToDefiningOps[siteNum];
    }
    
    /**
     * Returns the space group for the lattice
     */
    public SpaceGroup getSpaceGroup(){
        return m_SpaceGroup;
    }
    
    /**
     * Returns the factored space group for the lattice
     */
    public SpaceGroup getFactoredSpaceGroup(){
        // This is computed once, on the first call, from m_SpaceGroup. The constructors call
        // findSymmetryProperties before this, so m_SpaceGroup is already set. A later rerun of
        // findSymmetryProperties does not refresh this cached group.
        if( m_FactoredSpaceGroup == null ){
            m_FactoredSpaceGroup = 
                    getSpaceGroup().getFactoredSpaceGroup( m_PrimStructure.getSuperSiteLattice() );
        }
        return  m_FactoredSpaceGroup;
    }
    
    /**
     * Returns the index of the sublattice that the specified primitive site belongs to
     */
    public int getSubLattice( int primSiteIndex ){
        return m_SubLatticeIndices[primSiteIndex];
    }

    /**
     * Returns the index of the specified domain for the specified site
     */
    public int getDomainIndex( int primSiteIndex, IFunctionDomain domain ){
        
        // Find the specified sublattice for generality
        int subLatticeIndex = m_SubLatticeIndices[primSiteIndex];
        
        // Get the descriptor for that particular sublattice
        SiteDescriptor descriptor = m_DescriptorsBySubLattice[subLatticeIndex];
        
        // Loop through all basis sets, looking for the specified domain
        for( int domainIndex=0; domainIndex<descriptor.numBases(); domainIndex++ ){
            IFunctionDomain testDomain = descriptor.getBasis(domainIndex).getDomain();
            // This is a reference comparison, not equals. Only the same domain instance held by
            // the descriptor's basis matches.
            if( domain==testDomain ) return domainIndex;
        }

        // if not found, return -1
        return -1;
    }
    
    /**
     * Returns the domain for the specified site, domain index combo
     */
    public IFunctionDomain getDomain( int primSiteIndex, int domainIndex ){
        
        // Find the specified sublattice for generality
        int subLatticeIndex = m_SubLatticeIndices[primSiteIndex];
        
        // Get the descriptor for that particular sublattice
        SiteDescriptor descriptor = m_DescriptorsBySubLattice[subLatticeIndex];
        
        // Return the domain of the specified basis set
        return descriptor.getBasis(domainIndex).getDomain();
    }
    
    
    /**
     * Adds all cluster groups in the cluster data passed in to the 
     * existing FCEN, numbered after the existing groups.
     */
    public void appendClusterGroups( FCLUST clusterData, double maxDegree ){
        int maxGroupNumber = clusterData.getMaxGroupNumber();
        int oldMaxGroupNumber = getMaxGroupNumber();
        // This grows the array by maxGroupNumber slots, and each incoming group g is stored at
        // oldMax+g. For example, with an existing length of 5 (max 4) and an incoming max of 3,
        // the length becomes 8 and groups 1..3 land at 5..7. Incoming group 0 is never read,
        // because the loop starts at 1.
        m_ClusterGroups = (FullClusterGroup[]) ArrayUtils.growArray( m_ClusterGroups, maxGroupNumber );
        for( int groupNum=1; groupNum<=maxGroupNumber; groupNum++ ){
            // Numbers absent from the cluster data leave null slots. The other methods skip those
            // slots.
            if( !clusterData.containsGroup( groupNum ) )continue;
            
            int newGroupNumber = oldMaxGroupNumber+groupNum;
            
            m_ClusterGroups[newGroupNumber] = 
                new FullClusterGroup( newGroupNumber,
                                  clusterData.getClusterCoordsForGroup( groupNum ),
                                  this,
                                  maxDegree );
        }
    }

    
    /**
     * Merges all the cluster groups in the cluster data passed in into the 
     * current FCEN, keeping their group numbers.  Throws an exception if an
     * existing group would be overwritten.
     */
    public void mergeClusterGroups( FCLUST clusterData, double maxDegree ){
        int maxGroupNumber = clusterData.getMaxGroupNumber();
        int oldMaxGroupNumber = getMaxGroupNumber();
        // Growing by the difference makes the length maxGroupNumber+1, so every incoming number is
        // a valid index. Nothing is added when the existing array is already long enough.
        if( maxGroupNumber > oldMaxGroupNumber ){ // Then we need to add some extra slots
            m_ClusterGroups = (FullClusterGroup[]) ArrayUtils.growArray( m_ClusterGroups, maxGroupNumber-oldMaxGroupNumber );
        }
        // Unlike appendClusterGroups, group 0 is read here. Groups placed before an exception is
        // thrown stay in the array.
        for( int groupNum=0; groupNum<=maxGroupNumber; groupNum++ ){
            
            if( !clusterData.containsGroup( groupNum ) )continue;
            
            if( m_ClusterGroups[groupNum] != null ){
                throw new RuntimeException( "Error!  Overwriting existing cluster group: "+groupNum );
            }
    
            m_ClusterGroups[groupNum] = 
                new FullClusterGroup( groupNum,
                                  clusterData.getClusterCoordsForGroup( groupNum ), 
                                  this,
                                  maxDegree );
        }
    }
    
    
    /**
     * Sets the ECI from the given output on the matching function groups
     */
    public void setECI( ECIOut er ){
        
        for( int entryNum=0; entryNum<er.numEntries(); entryNum++ ){
            
            // Find the cluster group
            int clustNumber = er.getClusterOrbit( entryNum );
            // A cluster orbit past the end of the array throws. An orbit whose slot is empty is
            // silently skipped.
            FullClusterGroup group = m_ClusterGroups[clustNumber];
            if( group==null ) continue;
            
            // Find the function group we're supposed to associate with it
            int functionNumber = er.getFunctionOrbit( entryNum );
            FunctionGroup functGroup = group.getFunctionGroup(functionNumber);
            
            // Set the eci for these
            functGroup.setECI( er.getECI( entryNum ) );
        }
    }
    
    /**
     * Returns the descriptor for the specified primitive site
     */
    public SiteDescriptor getDescriptorForSite( int primIndex ){
        int latticeIndex = getSubLattice(primIndex);
        return m_DescriptorsBySubLattice[latticeIndex];
    }
    
    /**
     * Returns the descriptor for the specified sublattice
     */
    public SiteDescriptor getDescriptorForSublattice( int latticeIndex ){
        return m_DescriptorsBySubLattice[latticeIndex];
    }
    
    /**
     * Returns the maximum group number in m_ClusterGroup.
     */
    public int getMaxGroupNumber() {
    
        // Group numbers are array indices, so an empty expansion gives -1 and slots may be null.
        return m_ClusterGroups.length-1;
    }
    
    /**
     * Returns the ClusterGroup at the specified position.
     */
    public FullClusterGroup getClusterGroup( int groupNumber ){
        return m_ClusterGroups[groupNumber];
    }

    /**
     * Returns the Mapper
     */
    public ClusterGroupMapper getClusterMapper(){
        return m_Mapper;
    }
    
    /**
     * Returns a 2d array of correlations for the known structures - 
     * assumes plain flat linear terms, no derivatives or anything fancy.
     */
    public double[][] getCorrelations( FullClusterGroup[] activeGroups, boolean knownValues ){
        
        // Pre-scan for number of good structures included in this array (those with valid, known values)
        int numKnownValues = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            // With knownValues false, every structure is counted. With true, structures whose
            // value is NaN are left out. The same test appears in the fill loop so the counts
            // agree.
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) ) numKnownValues++;
        }
            
        double[][] returnArray = new double[numKnownValues][];
        int nextIndex = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            // The filter must stay identical to the counting loop above, otherwise nextIndex
            // overruns the array or leaves trailing nulls.
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) )
                returnArray[nextIndex++] = m_KnownStructures[structNum].getCorrelations(activeGroups);
        }
        
        return returnArray;
    }    
    /**
     * Returns a 2d array of correlations for the known structures - 
     * assumes plain flat linear terms, no derivatives or anything fancy.
     */
    public double[][] getCorrelations( FunctionGroup[] activeGroups, boolean knownValues ){

        // Pre-scan for number of good structures included in this array (those with valid, known values)
        int numKnownValues = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) ) numKnownValues++;
        }
            
        double[][] returnArray = new double[numKnownValues][];
        int nextIndex = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            // The filter must stay identical to the counting loop above, otherwise nextIndex
            // overruns the array or leaves trailing nulls.
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) )
                returnArray[nextIndex++] = m_KnownStructures[structNum].getCorrelations(activeGroups);
        }
        
        return returnArray;
    }

    public FunctionGroup[] getAllFunctionGroups(){
        
        // First count them
        int numFunctionGroups = 0;
        // There are two passes, a count and then a fill. Null slots are skipped in both. The
        // output is ordered by cluster group number, then by function group within each cluster
        // group.
        for( int clustGroupNum=0; clustGroupNum<m_ClusterGroups.length; clustGroupNum++ ){
            if( m_ClusterGroups[clustGroupNum] == null ) continue;
            numFunctionGroups += m_ClusterGroups[clustGroupNum].numFunctionGroups();
        }
        
        // Then put them into the array, making allowances for null groups
        FunctionGroup[] returnArray = new FunctionGroup[numFunctionGroups];
        int returnIndex = 0;
        for( int clustGroupNum=0; clustGroupNum<m_ClusterGroups.length; clustGroupNum++ ){
            FullClusterGroup clusterGroup = m_ClusterGroups[clustGroupNum];
            if( m_ClusterGroups[clustGroupNum] == null ) continue;
            for( int subGroupNum=0; subGroupNum< clusterGroup.numFunctionGroups(); subGroupNum++ ){
                returnArray[returnIndex++] = clusterGroup.getFunctionGroup( subGroupNum );
            }
        }
        
        return returnArray;
    }

    /**
     * Returns a 2d array of derivative correlations for the known structures
     */
    public double[][] getDerivativeCorrelations( FunctionGroup[] activeGroups, boolean knownValues ){
                
        // Count derivative correlations...
        int numKnownValues = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            ClustStructureData structureData = m_KnownStructures[structNum];
            // Each structure contributes as many rows as it reports here. The size must match what
            // getDerivativeCorrelations returns for it below.
            numKnownValues += structureData.numDerivativeCorrelations( knownValues );
        }

        double[][] returnArray = new double[numKnownValues][];
        int nextIndex = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            ClustStructureData structureData = m_KnownStructures[structNum];
            double[][] structCorrelations = structureData.getDerivativeCorrelations(knownValues,activeGroups);
            
            for( int corrNum=0; corrNum<structCorrelations.length; corrNum++ ){
                returnArray[nextIndex++] = structCorrelations[corrNum];
            }
        }
        
        return returnArray;
    }

    /**
     * Returns a 1d array of values for the known structures
     */
    public double[] getValues( boolean knownValues ){
        
        // Pre-scan for number of good structures included in this array (those with valid, known values)
        int numKnownValues = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) ) numKnownValues++;
        }
            
        double[] returnArray = new double[numKnownValues];
        int nextIndex = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            // This is the same NaN filter as in getCorrelations, so values and correlation rows
            // line up one to one.
            if( !knownValues || !Double.isNaN( m_KnownStructures[structNum].getValue() ) )
                returnArray[nextIndex++] = m_KnownStructures[structNum].getValue();
        }
        
        return returnArray;
    }

    /**
     * Returns a 1d array of derivatives for the known structures
     */
    public double[] getDerivativeValues( boolean knownValues ){
        
        // Have to count numKnownvalues first
        int numKnownValues = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            ClustStructureData structureData = m_KnownStructures[structNum];
            // The same count is used in getDerivativeCorrelations, which keeps derivative values
            // aligned with derivative correlation rows.
            numKnownValues += structureData.numDerivativeCorrelations( knownValues );
        }

        double[] returnArray = new double[numKnownValues];
        int nextIndex = 0;
        for( int structNum=0; structNum<m_KnownStructures.length; structNum++ ){
            ClustStructureData structureData = m_KnownStructures[structNum];
            double[] structDerivatives = structureData.getDerivatives(knownValues);
            
            for( int corrNum=0; corrNum<structDerivatives.length; corrNum++ ){
                
                returnArray[nextIndex++] = structDerivatives[corrNum];
            }
        }
        
        return returnArray;
    }
    
    /**
     * Adds the structure to the list of known structures.  Doesn't do any
     * numbercrunching at the moment - just adds in the value and correlations.
     */
    public void addStructure( AppliedFullCE appliedCE, double value ){
        addStructure( appliedCE, value, null );
    }
    
    /**
     * Stores the structure, value, and gradient information from the applied CE
     * in the internal list of structures.  If the array of site gradients is 
     * not null, the derivative correlations and the gradients with respect to the
     * descriptor input variables are stored as well.
     */
    public void addStructure( AppliedFullCE appliedCE, double value, Vector[] siteGradients ){
        
        // Get structure information from applied cluster expansion
        FunctionGroup[] activeFunctionGroups = appliedCE.getActiveFunctionGroups();
        
        // Then create a new structure data object
        ClustStructureData structureData = new ClustStructureData( m_PrimStructure, appliedCE.numPrimCells(), -1 );
        structureData.setValue(value); 

        // If we have gradients, store these as well
        if( siteGradients != null ){
            
            // Rejigger information about CE/gradients - we have one gradient per structure site,
            // we need one per defining site, one per variable in the defining site, one per site corresponding to that variable,
            // and one per dimension for that site
            {
                // First make the site gradients an array of gradients, sorted
                // by structure site index
                Structure structure = new Structure( appliedCE.getStructure() );
                Vector[] gradientsBySite = new Vector[structure.numDefiningSites()];
                for( int vecNum=0; vecNum<siteGradients.length; vecNum++ ){
                    Structure.Site tailSite = 
                            structure.getSite( siteGradients[vecNum].getTail() );
                    gradientsBySite[tailSite.getIndex()] = siteGradients[vecNum];
                }
                
                SuperStructure baseStructure = appliedCE.getBaseStructure();
                // There is one gradient array per base site, expressed in the descriptor's input
                // variables rather than in Cartesian site gradients.
                double[][] descriptorVarGradients = new double[baseStructure.numDefiningSites()][];
                for( int baseSiteNum=0; baseSiteNum<descriptorVarGradients.length; baseSiteNum++ ){
                    
                    // Info needed for this function
                    SuperStructure.Site superSite = 
                            (SuperStructure.Site) baseStructure.getDefiningSite(baseSiteNum);
                    Coordinates realBase = appliedCE.defaultBaseToReal( superSite.getCoords() );
                    int primIndex = 
                            superSite.getParentSite().getIndex();
                    SiteDescriptor descriptor = getDescriptorForSite( primIndex );
                    
                    // Create vector array for this base site
                    Vector[] gradients = new Vector[descriptor.numSites()];
                    
                    // Loop through the sites of the descriptor
                    for( int siteNum=0; siteNum<gradients.length; siteNum++ ){
                    
                        // Get info from applied ce
                        double[] realCartOffset = appliedCE.getRealCartOffset( baseSiteNum, siteNum );
                        Species siteSpecies = appliedCE.getSiteSpecies( baseSiteNum, siteNum );
                        
                        // If it's a defined site, lookup the site it represents and 
                        // create a gradient for that site based on our conversion
                        if( siteSpecies != Species.getVacancy() ){
                            Coordinates structureCoords = 
                                    realBase.translateBy( realCartOffset, CartesianBasis.getInstance() );
                            Structure.Site site = structure.getSite( structureCoords );
                            Vector structureGradient = gradientsBySite[ site.getIndex() ];
                            Vector ceGradient = appliedCE.realGradientToCE( realCartOffset, structureGradient );
                            gradients[siteNum] = ceGradient;
                        }
                    }
                    
                    // Create some inputValues to use
                    double[][] inputValues = appliedCE.getInputValuesForBaseSite( baseSiteNum );
                    
                    // Create the gradient to the standard input variables that will
                    // be used by this base site.  If we store derivative information
                    // regarding this site, it will be in terms of these variables
                    descriptorVarGradients[baseSiteNum] = descriptor.getGradient( inputValues, gradients );
                }
                
                // Finally, save this correlation with the derivatives to the standard input variables
                // for EACH site
                structureData.setCorrelations( appliedCE.getCorrelations(), appliedCE.getDerivativeCorrelations(), activeFunctionGroups );
                structureData.setDerivatives( descriptorVarGradients );
            }
        } else {
            structureData.setCorrelations( appliedCE.getCorrelations(), activeFunctionGroups );
        }
        
        // Add the structure data to the known structures
        m_KnownStructures = (ClustStructureData[]) ArrayUtils.appendElement( m_KnownStructures, structureData );
    }

    
    /**
     * Simple structure adder, builds an applied cluster expansion for the structure
     * with all groups active and adds it.
     */
    public void addStructure( IStructureData structure, int numPrimCells, double value, Vector[] siteGradients ){

        // Find the map from the primitive lattice to the supercell
        int[][] superToDirect = getSuperToDirect( structure, numPrimCells );

        // Make an applied cluster expansion
        AppliedFullCE appliedCE = new AppliedFullCE( this, superToDirect );
        // Set its input values
        appliedCE.setFancyInputValues( structure, numPrimCells );
        
        // Activate all groups in the appliedcluster expansion for this one
        appliedCE.activateAllGroups();
        
        addStructure( appliedCE, value, siteGradients );
    }

    /**
     * Finds the matrix that maps the specified structure onto the current base
     * lattice.  Takes all global descriptors into account as well.
     */
    public int[][] getSuperToDirect(IStructureData structure, int numPrimCells) {
    
        // Take all global descriptors into account (lattice parameters) when finding
        // the map from primitive to supercell
        Vector[] cellVectors = structure.getCellVectors();
        boolean[] isVectorPeriodic = structure.getVectorPeriodicity();
        for( int globalDescriptorNum=0; globalDescriptorNum<numGlobalDescriptors(); globalDescriptorNum++ ){
            // Every global descriptor is cast to ILatticeDescriptor, and a descriptor of any other
            // kind throws here. Descriptors are applied in array order, each one transforming the
            // cell vectors left by the previous one.
            ILatticeDescriptor latticeDescriptor = (ILatticeDescriptor) getGlobalDescriptor( globalDescriptorNum );
            double values[][] = latticeDescriptor.getValues( this, cellVectors, isVectorPeriodic, numPrimCells );
            cellVectors = latticeDescriptor.realLatticeToCE( cellVectors, isVectorPeriodic, values );
        }
        
        // The target lattice uses the primitive lattice's origin, so only the transformed cell
        // vectors and periodicity distinguish it.
        Coordinates origin = m_PrimStructure.getDefiningLattice().getOrigin();
        int[][] superToDirect = 
                m_PrimStructure.getDefiningLattice().getSuperToDirect(
                    new BravaisLattice( origin, cellVectors, isVectorPeriodic ) );
        return superToDirect;
    }
    
    public Structure getBaseStructure(){
        return m_PrimStructure;
    }
    
    public boolean isSigmaSite( int primSiteIndex ){
        SiteDescriptor descriptor = m_DescriptorsBySubLattice[m_SubLatticeIndices[primSiteIndex]];
        
        // If no descriptor was found, no sigma variables for this site
        if (descriptor == null) return false;
        
        // If the descriptor involves sigma sites, return true
        for( int siteNum=0; siteNum<descriptor.numSites(); siteNum++ ){
            if( descriptor.isSigmaDescriptor(siteNum) ) return true;
        }
        return false;
    }
    
    public boolean[] getSigmaSites(){
        boolean[] returnArray = new boolean[ getBaseStructure().numDefiningSites() ];
        for( int primSiteIndex=0; primSiteIndex<returnArray.length; primSiteIndex++ ){
            returnArray[primSiteIndex] = isSigmaSite( primSiteIndex );
        }
        return returnArray;
    }
    
    public void appendClusters( int numSites, double radius, double maxTotalDegree ){

        // Generate the cluster coords
        ClusterGenerator generator = 
                new ClusterGenerator( getBaseStructure(), getSigmaSites(), getFactoredSpaceGroup() );
        Coordinates[][][] newClusterCoords = generator.generateClusterCoords( numSites, radius );

        // Append a cluster group for each new set of cluster coords
        int oldSize = m_ClusterGroups.length;
        m_ClusterGroups = (FullClusterGroup[]) ArrayUtils.growArray( m_ClusterGroups, newClusterCoords.length );
        for( int groupNum=0; groupNum<newClusterCoords.length; groupNum++ ){
            int newGroupNumber = oldSize+groupNum;
            m_ClusterGroups[newGroupNumber] = new FullClusterGroup( newGroupNumber, 
                                                                newClusterCoords[groupNum], 
                                                                this, 
                                                                maxTotalDegree );
        }
    }
}
