package old.matsci.structure.function.ce.clusters;

import java.util.Arrays;

import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.structure.Structure;
import quadenor.structure.function.ce.clusters.ClusterGroupMapper;
import quadenor.structure.function.ce.clusters.IClusterGroup;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.FullClusterExpansion;
import old.quadenor.structure.function.ce.descriptors.ICEDescriptor;
import old.quadenor.structure.function.ce.descriptors.SiteDescriptor;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.IBasisFunction;
import old.quadenor.structure.function.ce.functions.basis.ISiteBasisFunction;

/**
 * ClusterGroup is a class which defines a group of symmetrically equivalent clusters. All clusters
 * are assumed to contain the same number of sites.
 */
public class FullClusterGroup implements IClusterGroup
{

    private int m_GroupNum;
    private FullClusterExpansion m_ClusterExpansion;
    private Structure.Site[][] m_PrimClusterSites;
    /**
     * For each cluster, these are the operations taking the first cluster onto it; entries line up
     * index for index with m_SymmetryMaps.
     */
    private SymmetryOperation[][] m_SymmetryOperations;
    private int[][][] m_SymmetryMaps;

    /**
     * These are empty, never null, and are filled by the constructors of this group and of groups
     * built later.
     */
    private FullClusterGroup[] m_SubGroups = new FullClusterGroup[0];
    private FullClusterGroup[] m_SuperGroups = new FullClusterGroup[0];

    /**
     * Total allowed degree of correlation functions
     */
    private double m_MaxFunctionDegree;
    private FunctionGroup[] m_FunctionGroups;

    /**
     * Constructor which takes a group of clusters
     *
     */
    public FullClusterGroup(int groupNum, Coordinates[][] clustCoords, FullClusterExpansion ce, double maxDegree)
    {
        m_GroupNum = groupNum;
        m_ClusterExpansion = ce;
        m_MaxFunctionDegree = maxDegree;
        // This must run first, because it sets the sites and symmetry data that
        // numSitesPerCluster, getSampleSites and the cluster mapper read.
        m_PrimClusterSites = storeClusterCoords(clustCoords);

        ClusterGroupMapper clusterMapper = m_ClusterExpansion.getClusterMapper();
        // The bound is inclusive, and unused group numbers return null. Links are written on both
        // groups so that lookups from either side agree.
        for (int prevGroupNum = 0; prevGroupNum <= ce.getMaxGroupNumber(); prevGroupNum++)
        {
            FullClusterGroup prevGroup = ce.getClusterGroup(prevGroupNum);

            if (prevGroup == null)
                continue;

            if (clusterMapper.areSuperSubGroups(prevGroup, this, false))
            {
                // group is super group
                prevGroup.addSubGroup(this);
                addSuperGroup(prevGroup);
            } else if (clusterMapper.areSuperSubGroups(this, prevGroup, false))
            {
                // group is sub group
                addSubGroup(prevGroup);
                prevGroup.addSuperGroup(this);
            }
        }

        // This runs last, after the sites are stored; function groups depend only on the sample
        // cluster, the descriptors and the degree budget.
        buildFunctionGroups();
    }

    /**
     * Builds all full correlation functions for this cluster group
     */
    private void buildFunctionGroups()
    {
        // It is reset here because the overload below appends to this array and checks it for
        // duplicates.
        m_FunctionGroups = new FunctionGroup[0];

        // get global function bases
        IBasis[] bases = new IBasis[0];
        int[] numGlobalBases = new int[0];
        for (int descriptorNum = 0; descriptorNum < m_ClusterExpansion.numGlobalDescriptors(); descriptorNum++)
        {
            ICEDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(descriptorNum);
            for (int basisNum = 0; basisNum < descriptor.numBases(); basisNum++)
            {
                IBasis basis = descriptor.getBasis(basisNum);
                bases = (IBasis[]) ArrayUtils.appendElement(bases, basis);
                // Each global basis gets one extra state past its last function, meaning no
                // function from that basis. Two bases with 2 and 3 functions give states {3, 4},
                // so 12 combinations, including the all-empty one.
                numGlobalBases = ArrayUtils.appendElement(numGlobalBases, basis.numBasisFunctions() + 1);
            }
        }

        ArrayIndexer globalIndexer = new ArrayIndexer(numGlobalBases);
        int[] functionIndices = globalIndexer.getInitialState();
        // A continue inside this do-while still runs the increment in the loop condition, so a
        // rejected combination only moves on to the next one.
        do
        {
            // find allowed global bases in this N group
            IBasisFunction[] globalFunctions = new IBasisFunction[0];
            // This is the degree left for site functions after the chosen global functions.
            // Combinations that overspend m_MaxFunctionDegree are skipped, and the all-empty
            // combination keeps the whole budget.
            double maxRemainingDegree = m_MaxFunctionDegree;
            for (int basisNum = 0; basisNum < functionIndices.length; basisNum++)
            {
                int functNum = functionIndices[basisNum];
                if (functNum == bases[basisNum].numBasisFunctions())
                    continue; // empty function

                IBasisFunction newFunction = bases[basisNum].getBasisFunction(functNum);
                maxRemainingDegree -= newFunction.getDegree();
                globalFunctions = (IBasisFunction[]) ArrayUtils.appendElement(globalFunctions, newFunction);
            }

            // not a valid combination
            if (maxRemainingDegree < 0.0)
                continue;

            buildFunctionGroups(globalFunctions, maxRemainingDegree);
        } while (globalIndexer.increment(functionIndices));
    }

    /**
     * Builds all full correlation functions for this cluster group
     */
    private void buildFunctionGroups(IBasisFunction[] globalFunctions, double maxRemainingDegree)
    {
        // numSitesPerCluster is 0 when there are no clusters, so these allocations are valid
        // before the null check below.
        ArrayIndexer[] siteIndexers = new ArrayIndexer[numSitesPerCluster()];
        IBasis[][] allBases = new IBasis[numSitesPerCluster()][0];
        Structure.Site[] sampleSites = getSampleSites();
        double[] minDegrees = new double[siteIndexers.length];
        Arrays.fill(minDegrees, Double.POSITIVE_INFINITY);
        double minTotalDegree = 0.0;

        // With no clusters in the group, m_FunctionGroups is left as it is.
        if (sampleSites == null)
            return;

        for (int siteNum = 0; siteNum < sampleSites.length; siteNum++)
        {
            int primSiteIndex = sampleSites[siteNum].getIndex();
            SiteDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primSiteIndex);
            int[] functionsPerBasis = new int[0];

            for (int basisNum = 0; basisNum < descriptor.numBases(); basisNum++)
            {
                IBasis basis = descriptor.getBasis(basisNum);
                functionsPerBasis = ArrayUtils.appendElement(functionsPerBasis, basis.numBasisFunctions() + 1);
                allBases[siteNum] = (IBasis[]) ArrayUtils.appendElement(allBases[siteNum], basis);

                // get minimum degree for this function
                for (int functNum = 0; functNum < basis.numBasisFunctions(); functNum++)
                    minDegrees[siteNum] = Math.min(minDegrees[siteNum], basis.getBasisFunction(functNum).getDegree());
            }

            // create state indexer for this site
            ArrayIndexer siteIndexer = new ArrayIndexer(functionsPerBasis);
            // Every site must carry at least one function, so the sum of per-site minimum degrees
            // is the cheapest possible cluster function. A site whose bases have no functions
            // keeps an infinite minimum, and the check below then returns without adding groups.
            minTotalDegree += minDegrees[siteNum];
            siteIndexers[siteNum] = siteIndexer;
        }

        // check all constraints
        if (minTotalDegree > maxRemainingDegree)
            return;

        double[] maxAllowedDegree = new double[minDegrees.length];
        int[] allowedStatesPerSite = new int[minDegrees.length];
        int[][] stateMaps = new int[minDegrees.length][]; // allowed state maps if necessary
        ISiteBasisFunction[][][] functionSetsBySite = new ISiteBasisFunction[minDegrees.length][][];

        for (int siteNum = 0; siteNum < minDegrees.length; siteNum++)
        {
            ArrayIndexer siteIndexer = siteIndexers[siteNum];
            IBasis[] bases = allBases[siteNum];

            // get maximum allowed degree of this function
            maxAllowedDegree[siteNum] = maxRemainingDegree - minTotalDegree + minDegrees[siteNum];

            // all functions must be allowed
            if (maxAllowedDegree[siteNum] < minDegrees[siteNum])
                return;

            // find number of allowed states
            int[] functionsForBases = siteIndexer.getInitialState();
            do
            {
                // allowed degree remaining for this bases
                double totalDegree = 0.0;
                boolean activeBases = false;
                for (int basisNum = 0; basisNum < functionsForBases.length; basisNum++)
                {
                    int functionNum = functionsForBases[basisNum];
                    if (functionNum == bases[basisNum].numBasisFunctions())
                        continue; // empty function allowed
                    totalDegree += bases[basisNum].getBasisFunction(functionNum).getDegree();
                    activeBases = true;
                }
                // invalid group
                if (totalDegree > maxAllowedDegree[siteNum])
                    continue;

                // empty function not allowed
                if (!activeBases)
                    continue;

                // Only non-empty sets within this site's budget are counted; choosing no function
                // at all is excluded because every cluster site must carry one.
                allowedStatesPerSite[siteNum]++;
            } while (siteIndexer.increment(functionsForBases));

            // initialize allowed state maps
            stateMaps[siteNum] = new int[allowedStatesPerSite[siteNum]];

            // store allowed functions in this set
            functionSetsBySite[siteNum] = new ISiteBasisFunction[allowedStatesPerSite[siteNum]][];
            // This second pass must accept exactly the states the counting pass accepted. That way
            // stateIndex fills functionSetsBySite without gaps and never runs past
            // allowedStatesPerSite.
            functionsForBases = siteIndexer.getInitialState();
            int stateIndex = 0;
            do
            {
                // allowed degree remaining for this bases
                double totalDegree = 0.0;
                boolean activeBases = false;
                ISiteBasisFunction[] functionSet = new ISiteBasisFunction[0];
                for (int basisNum = 0; basisNum < functionsForBases.length; basisNum++)
                {
                    int functionNum = functionsForBases[basisNum];
                    if (functionNum == bases[basisNum].numBasisFunctions())
                        continue; // empty function allowed

                    IBasisFunction function = bases[basisNum].getBasisFunction(functionNum);
                    totalDegree += function.getDegree();
                    // Leaving early still fails the degree check below the loop, so the set is
                    // rejected just as in the counting pass.
                    if (totalDegree > maxAllowedDegree[siteNum])
                        break;

                    // add to allowed function set if not too large
                    functionSet = (ISiteBasisFunction[]) ArrayUtils.appendElement(functionSet, function);
                    activeBases = true;
                }

                // invalid function
                if (totalDegree > maxAllowedDegree[siteNum])
                    continue;

                // empty function not allowed
                if (!activeBases)
                    continue;

                // add allowed function set for this site
                functionSetsBySite[siteNum][stateIndex++] = functionSet;
            } while (siteIndexer.increment(functionsForBases));
        }

        // build all possible global functions in this set
        ArrayIndexer allFunctionIndexer = new ArrayIndexer(allowedStatesPerSite);
        int[] siteFunctionStateIndices = new int[numSitesPerCluster()];
        do
        {
            ISiteBasisFunction[][] keepers = new ISiteBasisFunction[siteFunctionStateIndices.length][0];
            double totalDegree = 0.0;
            boolean failedFunction = false;

            // Sites are summed from last to first, and the first site whose running total passes
            // maxRemainingDegree ends the scan.
            for (int siteNum = (siteFunctionStateIndices.length - 1); siteNum >= 0; siteNum--)
            {
                // add functions to keeper
                keepers[siteNum] = functionSetsBySite[siteNum][siteFunctionStateIndices[siteNum]];
                for (int functNum = 0; functNum < keepers[siteNum].length; functNum++)
                {
                    totalDegree += keepers[siteNum][functNum].getDegree();
                    if (totalDegree > maxRemainingDegree)
                    {
                        failedFunction = true;
                        // On overflow the indexer is handed the site that exceeded the budget
                        // before the increment in the loop condition runs.
                        allFunctionIndexer.branchEnd(siteNum, siteFunctionStateIndices);
                        break;
                    }
                }

                if (failedFunction)
                    break;
            }

            if (failedFunction)
                continue;

            // determine if function set is within previous function groups
            for (int prevGroupNum = 0; prevGroupNum < m_FunctionGroups.length; prevGroupNum++)
            {
                FunctionGroup prevGroup = m_FunctionGroups[prevGroupNum];
                // m_FunctionGroups accumulates across every global combination of this group. A
                // site function set already covered by an earlier group, with the same global
                // functions, is therefore never added again.
                if (prevGroup.containsSampleFunction(globalFunctions, keepers))
                    failedFunction = true;
            }

            // bad function set
            if (failedFunction)
                continue;

            // The group number is the index it will get if appended. An anti-symmetric group is
            // dropped, and its number is reused by the next accepted group.
            FunctionGroup newGroup = new FunctionGroup(this,
                                                       keepers,
                                                       globalFunctions,
                                                       m_FunctionGroups.length);

            if (newGroup.isAntiSymmetric())
                continue;

            // add function group to function groups
            m_FunctionGroups = (FunctionGroup[]) ArrayUtils.appendElement(m_FunctionGroups, newGroup);
        } while (allFunctionIndexer.increment(siteFunctionStateIndices));
    }

    /**
     * Stores cluster coordinates as sites and records the symmetry operations
     * mapping the first cluster onto each cluster
     */
    private Structure.Site[][] storeClusterCoords(Coordinates[][] clusterCoords)
    {
        // In this case m_SymmetryOperations and m_SymmetryMaps are not allocated.
        if (clusterCoords.length == 0)
            return new Structure.Site[0][];

        // convert to direct coordinates for this structure
        Structure primStructure = m_ClusterExpansion.getBaseStructure();
        // Cluster coordinates are converted to the base structure's lattice basis before site
        // lookup and symmetry mapping.
        AbstractBasis directBasis = primStructure.getDefiningLattice().getLatticeBasis();
        Coordinates[][] directClusterCoords = new Coordinates[clusterCoords.length][];

        for (int clustNum = 0; clustNum < clusterCoords.length; clustNum++)
            directClusterCoords[clustNum] = directBasis.getCoordinatesFrom(clusterCoords[clustNum]);

        // Get atoms in first cluster
        Coordinates[] baseCoords = directClusterCoords[0];
        // The first cluster sets the site count for every cluster of the group.
        int numSites = baseCoords.length;
        Structure.Site[][] returnArray = new Structure.Site[clusterCoords.length][numSites];

        m_SymmetryOperations = new SymmetryOperation[clusterCoords.length][0];
        m_SymmetryMaps = new int[clusterCoords.length][0][];

        SpaceGroup spaceGroup = m_ClusterExpansion.getFactoredSpaceGroup();
        for (int clustNum = 0; clustNum < clusterCoords.length; clustNum++)
        {
            returnArray[clustNum] = primStructure.getSites(directClusterCoords[clustNum]);
            // Every factored operation is applied to the first cluster, and each one that
            // translates it onto cluster clustNum is recorded with its site map. Cluster 0
            // therefore lists the operations that map it onto itself.
            for (int opNum = 0; opNum < spaceGroup.numOperations(); opNum++)
            {
                SymmetryOperation op = spaceGroup.getOperation(opNum);
                Coordinates[] oppedCoords = op.operate(baseCoords);
                Coordinates[] directCoords = directClusterCoords[clustNum];
                int[][] maps = spaceGroup.getLattice().findTranslationMaps(oppedCoords, directCoords, true);

                // no mapping found
                if (maps.length == 0)
                    continue;

                // only the first mapping is used
                int[] map = maps[0];
                m_SymmetryMaps[clustNum] = ArrayUtils.appendElement(m_SymmetryMaps[clustNum], map);
                m_SymmetryOperations[clustNum] = (SymmetryOperation[]) ArrayUtils.appendElement(m_SymmetryOperations[clustNum],
                                                                                                op);
            }
        }

        return returnArray;
    }

    /**
     * Returns the number of symmetry operations mapping the first primitive cluster onto this one
     */
    public int numSymmetryOperations(int clustNum)
    {
        return m_SymmetryOperations[clustNum].length;
    }

    /**
     * Get symmetry operation
     */
    public SymmetryOperation getSymmetryOperation(int clustNum, int opNum)
    {
        return m_SymmetryOperations[clustNum][opNum];
    }

    /**
     * Returns a copy of the site mapping of the first cluster onto this cluster under symmetry operation opNum
     */
    public int[] getSymmetryMap(int clustNum, int opNum)
    {
        return ArrayUtils.copyArray(m_SymmetryMaps[clustNum][opNum]);
    }

    /**
     * Gets the cluster expansion for this full cluster group
     */
    public FullClusterExpansion getClusterExpansion()
    {
        return m_ClusterExpansion;
    }

    /**
     * Gets number of non-equivalent of clusters in this group
     * @return Number of non-equivalent clusters in this group
     */
    @Override
    public int numPrimClusters()
    {
        return m_PrimClusterSites.length;
    }

    @Override
    public int numFunctionGroups()
    {
        return m_FunctionGroups.length;
    }

    /**
     * Gets correlation function group for this cluster: probably shouldn't be public
     * at some point
     * @return Correlation function group for this cluster
     */
    public FunctionGroup getFunctionGroup(int groupNum)
    {
        return m_FunctionGroups[groupNum];
    }

    /**
     * Number of sites in each cluster of this group
     */
    @Override
    public int numSitesPerCluster()
    {
        // This is zero when the group has no clusters; otherwise it is the site count of the first
        // cluster.
        if (m_PrimClusterSites.length == 0)
            return 0;

        return m_PrimClusterSites[0].length;
    }

    /**
     * Gets sample coordinates for this cluster group
     *
     */
    @Override
    public Coordinates[] getSampleCoords()
    {
        // null means there are no clusters, while an empty array means a zero-site cluster;
        // toString reports the two cases separately.
        if (m_PrimClusterSites.length == 0)
            return null;

        return getPrimClusterCoords(0);
    }

    /**
     * Gets coordinates of the sites in the given primitive cluster
     */
    @Override
    public Coordinates[] getPrimClusterCoords(int clustNum)
    {
        Coordinates[] returnArray = new Coordinates[m_PrimClusterSites[clustNum].length];
        for (int siteNum = 0; siteNum < returnArray.length; siteNum++)
            returnArray[siteNum] = m_PrimClusterSites[clustNum][siteNum].getCoords();
        return returnArray;
    }

    public Structure.Site[] getPrimClusterSites(int clustNum)
    {
        return (Structure.Site[]) ArrayUtils.copyArray(m_PrimClusterSites[clustNum]);
    }

    /**
     * Gets the primitive sites corresponding to this sample cluster
     *
     */
    public Structure.Site[] getSampleSites()
    {
        if (m_PrimClusterSites.length == 0)
            return null;

        return getPrimClusterSites(0);
    }

    /**
     * Gets maximum allowed degree of this function *
     */
    public double getMaxFunctionDegree()
    {
        return m_MaxFunctionDegree;
    }

    /**
     * Gets ID for this cluster group *
     */
    @Override
    public int getGroupNumber()
    {
        return m_GroupNum;
    }

    /**
     * Gets number of sub-groups of this group *
     */
    public int numSubGroups()
    {
        return m_SubGroups.length;
    }

    public FullClusterGroup getSubGroup(int index)
    {
        return m_SubGroups[index];
    }

    /**
     * Gets number of super-groups of this group *
     */
    public int numSuperGroups()
    {
        return m_SuperGroups.length;
    }

    public FullClusterGroup getSuperGroup(int index)
    {
        return m_SuperGroups[index];
    }

    /**
     * Adds a sub-group to this cluster group *
     */
    private void addSubGroup(FullClusterGroup group)
    {
        // do not add self as sub group
        if (group == this)
            return;

        // Groups are compared by reference, so each one is listed at most once.
        for (int knownGroupNum = 0; knownGroupNum < m_SubGroups.length; knownGroupNum++)
            if (m_SubGroups[knownGroupNum] == group)
                return;

        // add subgroup which hasn't been seen previously
        m_SubGroups = (FullClusterGroup[]) ArrayUtils.appendElement(m_SubGroups, group);
    }

    /**
     * Adds a super-group to this cluster group *
     */
    private void addSuperGroup(FullClusterGroup group)
    {
        for (int knownGroupNum = 0; knownGroupNum < m_SuperGroups.length; knownGroupNum++)
            if (m_SuperGroups[knownGroupNum] == group)
                return;

        // add super group which hasn't been seen previously
        m_SuperGroups = (FullClusterGroup[]) ArrayUtils.appendElement(m_SuperGroups, group);
    }

    /**
     * Determines if this group is a super group of the test group
     *
     */
    public boolean isSuperGroupOf(FullClusterGroup group)
    {
        // Only links recorded when groups were constructed count, and they are compared by
        // reference.
        for (int subGroupNum = 0; subGroupNum < m_SubGroups.length; subGroupNum++)
            if (m_SubGroups[subGroupNum] == group)
                return true;

        return false;
    }

    /**
     * Determines if this group is a sub group of the test group
     *
     */
    public boolean isSubGroupOf(FullClusterGroup group)
    {
        for (int superGroupNum = 0; superGroupNum < m_SuperGroups.length; superGroupNum++)
            if (m_SuperGroups[superGroupNum] == group)
                return true;

        return false;
    }

    @Override
    public String toString()
    {
        Coordinates[] sampleCoords = getSampleCoords();
        if (sampleCoords == null)
            return "No defined clusters\n";
        else if (sampleCoords.length == 0)
            return "Empty cluster\n";

        String returnString = "";
        for (int coordNum = 0; coordNum < sampleCoords.length; coordNum++)
        {
            returnString += sampleCoords[coordNum].getCartesianCoords();
            returnString += "\n";
        }
        return returnString;
    }
}
