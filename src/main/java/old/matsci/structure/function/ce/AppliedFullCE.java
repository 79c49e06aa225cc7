/*
 * Evaluates a cluster expansion over a supercell of the expansion's base structure. Every cluster
 * value is cached, so a change to one site or global input updates only the clusters that depend
 * on it. Inputs live in one flat list of domains: one per basis of each primitive site in each
 * primitive cell, then one per basis of each global descriptor. Activating function groups
 * registers their functions per domain, gathers the images of a domain into super domains, and
 * records which clusters each function of each super domain touches. The setters then rescale or
 * recompute the affected values, and structure-matching methods assign a given structure's sites
 * to descriptor sites before reading inputs from them.
 */
package old.matsci.structure.function.ce;

import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

import old.matsci.structure.decorate.function.FunctionGroup;
import old.matsci.structure.function.ce.clusters.FullClusterGroup;
import old.quadenor.structure.function.ce.descriptors.ICEDescriptor;
import old.quadenor.structure.function.ce.descriptors.IGlobalDescriptor;
import old.quadenor.structure.function.ce.descriptors.SiteDescriptor;
import old.quadenor.structure.function.ce.functions.IFunction;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;

/**
 * Cached outputs, cluster values and site data stay consistent with the inputs only when the
 * inputs change through the setters here, because each setter updates all three together.
 */
public class AppliedFullCE
{
	/**
	 * Supplies the descriptors, domains, cluster groups and primitive structure; it is assigned
	 * once, in the constructor.
	 */
	private FullClusterExpansion m_ClusterExpansion;
	/**
	 * Supercell whose defining sites are the "base sites" indexed throughout; its primitive cell
	 * count is also the number of images of each primitive domain.
	 */
	private SuperStructure m_BaseStructure;

	/**
	 * [globalDescriptorIndex][basisNum] gives a global domain number; these run consecutively
	 * across descriptors in index order, and adding getFirstGlobalIndex() turns one into a full
	 * domain index.
	 */
	private short[][] m_GlobalDomainIndices;
	/**
	 * Inverse of m_GlobalDomainIndices, together with m_GlobalBasisIndices: for each global domain
	 * number, the descriptor it came from.
	 */
	private short[] m_GlobalDescriptorIndices;
	private short[] m_GlobalBasisIndices;
	/**
	 * Functions registered per global domain by addGlobalDomains; a function's position here is
	 * also its position in that domain's m_OutputValues row.
	 */
	private IFunction[][] m_FunctionsByGlobalDomain;
	/**
	 * [globalDomain][functionIndex] lists the active group indices whose cluster products include
	 * that global function, so a global input change revisits only those groups.
	 */
	private short[][][] m_FunctionGroupsByGlobalDomain;
	/**
	 * Parallel to m_GlobalFunctionsByFunctionGroup: per active group, the full domain index of
	 * each of its global factors, in the order slowCalculateValue multiplies them.
	 */
	private short[][] m_GlobalDomainsByFunctionGroup;
	private short[][] m_GlobalFunctionsByFunctionGroup;

	/**
	 * Primitive cell number of each base site; combined with numDomainsPerPrimCell it locates that
	 * site's domains.
	 */
	private short[] m_PrimCellNumbers;
	/**
	 * [primSiteIndex][basisNum] gives the prim domain index; m_PrimSiteIndices and
	 * m_PrimBasisIndices hold the reverse mapping.
	 */
	private short[][] m_InnerDomainIndices;
	private short[] m_PrimSiteIndices;
	private short[] m_PrimBasisIndices;
	/**
	 * Site functions per prim domain, shared by every image of that domain, so each image's
	 * m_OutputValues row follows this order. The outer length is the number of domains per
	 * primitive cell, which several index formulas use.
	 */
	private IFunction[][] m_FunctionsByPrimDomain;

	/**
	 * [globalDescriptor][basis] holds the very array objects stored as the matching m_InputValues
	 * rows, so code that changes a global input copies into those arrays instead of replacing
	 * them.
	 */
	private double[][][] m_GlobalInputValues;
	/**
	 * Input values by full domain index, with site domains first and global domains after.
	 */
	private double[][] m_InputValues;
	/**
	 * Output of each function on its domain's current input, indexed [domain][function] in the
	 * order of that domain's function list.
	 */
	private double[][] m_OutputValues;

	/**
	 * [activeGroup][image][clustIndex] cached product for each cluster, summed by getValue and
	 * getCorrelations and updated by the setters.
	 */
	private double[][][] m_ClusterValues;

	//indices: [primDomainIndex][superImageIndex]
	private short[][] m_SuperIndexByDomainIndex;
	/**
	 * [domainIndex][entry] holds the image number of this domain within a super domain; entry i
	 * pairs with entry i of m_SuperIndexByDomainIndex for the domain's prim domain, because
	 * growSuperDomain appends one entry to each list per call.
	 */
	private short[][] m_SuperImageByDomainIndex;
	//indices: [superIndex][imageIndex]
	private int[][] m_DomainIndexBySuperDomain;
	//indices: [functionGroupIndex][superDomainIndex][functionIndex][clustIndex]
	private short[][][][] m_ClusterIndices;
	/**
	 * [activeGroup][clustIndex] holds the coefficient read back from the function group when the
	 * cluster was built; it is the starting factor of slowCalculateValue.
	 */
	private double[][] m_ClusterCoefficients;
	//[functionGroupIndex][clustNum]
	private short[][][] m_ClusterSuperIndices;
	/**
	 * Parallel to m_ClusterSuperIndices: for each site factor of a cluster, the function's
	 * position in its prim domain's function list.
	 */
	private short[][][] m_ClusterFunctionIndices;
	/**
	 * Groups in activation order; a group's position here is the activeGroupIndex used by every
	 * per-group array.
	 */
	private FunctionGroup[] m_ActiveFunctionGroups;

	/**
	 * Absolute per-component threshold at or below which isInputChangeNegligible treats a new
	 * input as no change.
	 */
	private double m_InputTolerance = 1e-7;

	//(used to save time calculating properties that change in predictable ways with decorations)
	//[baseSiteIndex][cartCoord]
	private double[][] m_CEBaseCartArrays;
	//[baseSiteIndex][index][cartCoord]
	private double[][][] m_CEOffsetCartArrays;
	//[baseSiteIndex][index]
	private Species[][] m_SiteSpecies;

	/**
	 * Wraps the expansion's base structure in the supercell given by superToDirect and builds the
	 * domain tables. No function group is active afterwards, so getValue returns 0 until groups
	 * are activated.
	 */
	public AppliedFullCE(FullClusterExpansion ce, int[][] superToDirect )
	{
		m_ClusterExpansion = ce;
		m_BaseStructure = new SuperStructure(ce.getBaseStructure(), superToDirect);
		initializeDomainArrays();
	}

	/**
	 * Builds empty per-group tables and the domain numbering, loads default inputs, and caches
	 * each base site's CE position, offsets and species. Example: if prim site 0 has two bases and
	 * prim site 1 has one, the prim domains are 0, 1 and 2, m_PrimSiteIndices is {0,0,1} and
	 * m_PrimBasisIndices is {0,1,0}. With 4 primitive cells the site domains are then 0 to 11, and
	 * the first global domain is 12.
	 */
	protected void initializeDomainArrays()
	{
		// Starting every per-group and super-domain table at length zero lets the activation code
		// append to them without special cases.
		m_DomainIndexBySuperDomain = new int[0][];

		m_ClusterIndices = new short[0][][][];
		m_ClusterCoefficients = new double[0][];
		m_ClusterSuperIndices = new short[0][][];
		m_ClusterFunctionIndices = new short[0][][];
		m_ActiveFunctionGroups = new FunctionGroup[0];
		m_ClusterValues = new double[0][][];
		m_GlobalDomainsByFunctionGroup = new short[0][];
		m_GlobalFunctionsByFunctionGroup = new short[0][];

		Structure primStructure = m_ClusterExpansion.getBaseStructure();

		m_PrimCellNumbers = new short[m_BaseStructure.numDefiningSites()];
		for ( int siteIndex = 0; siteIndex < m_BaseStructure.numDefiningSites(); siteIndex++ )
			m_PrimCellNumbers[siteIndex] = (short) ((SuperStructure.Site) m_BaseStructure.getDefiningSite(siteIndex)).getPrimCellNumber();
		m_InnerDomainIndices = new short[primStructure.numDefiningSites()][];
		m_PrimSiteIndices = new short[0];
		m_PrimBasisIndices = new short[0];
		int numSiteDomainsPerPrimCell = 0;
		for ( int primIndex = 0; primIndex < m_ClusterExpansion.getBaseStructure().numDefiningSites(); primIndex++ )
		{
			ICEDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primIndex);
			m_InnerDomainIndices[primIndex] = new short[descriptor.numBases()];
			for ( int basisNum = 0; basisNum < m_InnerDomainIndices[primIndex].length; basisNum++ )
			{
				// The post-increment numbers bases consecutively across prim sites, so a prim
				// domain index is unique within a primitive cell.
				m_InnerDomainIndices[primIndex][basisNum] = (short) (numSiteDomainsPerPrimCell++);
				m_PrimSiteIndices = ArrayUtils.appendElement(m_PrimSiteIndices, (short) primIndex);
				m_PrimBasisIndices = ArrayUtils.appendElement(m_PrimBasisIndices, (short) basisNum);
			}
		}
		// Each prim domain starts with no functions; activation appends them, and
		// m_SuperIndexByDomainIndex gains one entry per super domain grown for that domain.
		m_FunctionsByPrimDomain = new IFunction[numSiteDomainsPerPrimCell][0];
		m_SuperIndexByDomainIndex = new short[numSiteDomainsPerPrimCell][0];

		m_GlobalDescriptorIndices = new short[0];
		m_GlobalBasisIndices = new short[0];
		int numGlobalDomains = 0;
		m_GlobalDomainIndices = new short[m_ClusterExpansion.numGlobalDescriptors()][];
		for ( int descriptorIndex = 0; descriptorIndex < m_GlobalDomainIndices.length; descriptorIndex++ )
		{
			ICEDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(descriptorIndex);
			m_GlobalDomainIndices[descriptorIndex] = new short[descriptor.numBases()];
			for ( int basisNum = 0; basisNum < m_GlobalDomainIndices[descriptorIndex].length; basisNum++ )
			{
				m_GlobalDomainIndices[descriptorIndex][basisNum] = (short) (numGlobalDomains++);
				m_GlobalDescriptorIndices = ArrayUtils.appendElement(m_GlobalDescriptorIndices, (short) descriptorIndex);
				m_GlobalBasisIndices = ArrayUtils.appendElement(m_GlobalBasisIndices, (short) basisNum);
			}
		}
		m_FunctionsByGlobalDomain = new IFunction[numGlobalDomains][0];
		m_FunctionGroupsByGlobalDomain = new short[numGlobalDomains][0][];

		// Site domains of all primitive cells come first and global domains follow, matching
		// getDomainIndex, getFirstGlobalIndex and isDomainGlobal.
		int numSiteDomains = numSiteDomainsPerPrimCell * m_BaseStructure.numPrimCells();
		int numTotalDomains = numSiteDomains + numGlobalDomains;
		m_SuperImageByDomainIndex = new short[numSiteDomains][0];
		m_InputValues = new double[numTotalDomains][];
		m_OutputValues = new double[numTotalDomains][0];
		// Each domain's default values become its starting input, including the global domains at
		// the end of the list.
		for ( int domainIndex = 0; domainIndex < m_InputValues.length; domainIndex++ )
			m_InputValues[domainIndex] = getDomain(domainIndex).getDefaultValues(m_InputValues[domainIndex]);

		m_GlobalInputValues = new double[m_ClusterExpansion.numGlobalDescriptors()][][];
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_GlobalInputValues.length; globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			m_GlobalInputValues[globalDescriptorNum] = new double[descriptor.numBases()][];
			for ( int basisNum = 0; basisNum < descriptor.numBases(); basisNum++ )
			{
				int globalDomainIndex = getGlobalDomainIndex(globalDescriptorNum, basisNum);
				int domainIndex = getDomainIndex(globalDomainIndex);
				// Stores the same array object rather than a copy, which is the aliasing the
				// global setters rely on.
				m_GlobalInputValues[globalDescriptorNum][basisNum] = m_InputValues[domainIndex];
			}
		}

		//set up data for convenience
		m_CEBaseCartArrays = new double[m_BaseStructure.numDefiningSites()][];
		m_CEOffsetCartArrays = new double[m_BaseStructure.numDefiningSites()][][];
		m_SiteSpecies = new Species[m_BaseStructure.numDefiningSites()][];
		for ( int baseSiteNum = 0; baseSiteNum < m_BaseStructure.numDefiningSites(); baseSiteNum++ )
		{
			// The CE base is derived through the global descriptors, so it must be computed after
			// the global inputs above are in place.
			refreshCEBaseSite(baseSiteNum);

			SiteDescriptor descriptor = getSiteDescriptorForDomain(baseSiteNum);
			m_CEOffsetCartArrays[baseSiteNum] = new double[descriptor.numSites()][];
			m_SiteSpecies[baseSiteNum] = new Species[descriptor.numSites()];

			// Offsets and species come from the site descriptor applied to the site's current
			// inputs.
			refreshSiteOffsetsAndSpecies(baseSiteNum);
		}
	}

	/////////////////////////////////////////////////
	//
	// Function Group Activation Routines
	//
	/////////////////////////////////////////////////

	public void activateAllGroups()
	{
		// The bound is inclusive, and numbers with no group return null and are skipped.
		// activateFunctionGroup ignores groups that are already active, so calling this again adds
		// nothing.
		for ( int groupNum = 0; groupNum <= m_ClusterExpansion.getMaxGroupNumber(); groupNum++ )
		{
			FullClusterGroup group = m_ClusterExpansion.getClusterGroup(groupNum);
			if ( group != null )
				activateGroup(group);
		}
	}

	/**
	 * Activates each function group of the cluster group in order; each newly activated one takes
	 * the next activeGroupIndex.
	 */
	public void activateGroup( FullClusterGroup clusterGroup )
	{
		for ( int functGroupNum = 0; functGroupNum < clusterGroup.numFunctionGroups(); functGroupNum++ )
		{
			FunctionGroup functGroup = clusterGroup.getFunctionGroup(functGroupNum);
			activateFunctionGroup(functGroup);
		}
	}

	/**
	 * Site domains are laid out cell by cell, so the remainder modulo the domains per cell is the
	 * prim domain; with 3 per cell, domain 7 gives 1. The result is meaningful only for site
	 * domains.
	 */
	public int getPrimDomainIndex( int domainIndex )
	{
		return domainIndex % m_FunctionsByPrimDomain.length;
	}

	public int getGlobalDescriptorIndex( int domainIndex )
	{
		return m_GlobalDescriptorIndices[getGlobalDomainIndex(domainIndex)];
	}

	public IGlobalDescriptor getGlobalDescriptor( int domainIndex )
	{
		return m_ClusterExpansion.getGlobalDescriptor(getGlobalDescriptorIndex(domainIndex));
	}

	/**
	 * Converts a full index to a global domain number; the result is negative for site domains.
	 */
	public int getGlobalDomainIndex( int domainIndex )
	{
		return domainIndex - numNonGlobalDomains();
	}

	/**
	 * The first index is a global descriptor index, which is how initializeDomainArrays and the
	 * global input accessors call it.
	 */
	public int getGlobalDomainIndex( int baseSiteIndex, int basisNum )
	{
		return m_GlobalDomainIndices[baseSiteIndex][basisNum];
	}

	public int getDomainIndex( int globalDomainIndex )
	{
		return getFirstGlobalIndex() + globalDomainIndex;
	}

	/**
	 * Equals domains per cell times primitive cells, which is the count of site domains.
	 */
	public int getFirstGlobalIndex()
	{
		return m_FunctionsByPrimDomain.length * m_BaseStructure.numPrimCells();
	}

	/**
	 * Returns false for a group that is already active. Otherwise the group and its empty tables
	 * are appended first, so growSuperDomain and addNewSiteFunction, which loop over all active
	 * groups, also extend the new group's tables. Each prim cluster and cluster function is then
	 * resolved into (super domain, function) factors, creating slots or super domains when
	 * missing; the cluster is listed under each factor, and its value is computed at every image.
	 */
	private boolean activateFunctionGroup( FunctionGroup functGroup )
	{
		if ( isFunctionGroupActive(functGroup) )
			return false;

		FullClusterGroup clusterGroup = functGroup.getClusterGroup();
		int numImages = m_BaseStructure.numPrimCells();
		// Each image holds one entry per prim cluster per cluster function; for example, 4 prim
		// clusters with 3 cluster functions give 12 entries per image.
		int numNewClustersPerImage = functGroup.numClustFunctionsPerCluster() * clusterGroup.numPrimClusters();

		int activeGroupIndex = m_ActiveFunctionGroups.length;

		m_ActiveFunctionGroups = (FunctionGroup[]) ArrayUtils.appendElement(m_ActiveFunctionGroups, functGroup);
		m_ClusterValues = ArrayUtils.appendElement(m_ClusterValues, new double[numImages][0]);
		// Sized to the super domains that already exist; growSuperDomain appends rows for any
		// later ones, this group included.
		m_ClusterIndices = ArrayUtils.appendElement(m_ClusterIndices, new short[m_DomainIndexBySuperDomain.length][][]);
		m_ClusterCoefficients = ArrayUtils.appendElement(m_ClusterCoefficients, new double[numNewClustersPerImage]);
		m_ClusterSuperIndices = ArrayUtils.appendElement(m_ClusterSuperIndices, new short[numNewClustersPerImage][]);
		m_ClusterFunctionIndices = ArrayUtils.appendElement(m_ClusterFunctionIndices, new short[numNewClustersPerImage][]);
		m_GlobalDomainsByFunctionGroup = ArrayUtils.appendElement(m_GlobalDomainsByFunctionGroup, new short[0]);
		m_GlobalFunctionsByFunctionGroup = ArrayUtils.appendElement(m_GlobalFunctionsByFunctionGroup, new short[0]);

		// Global factors must be registered before any cluster value is computed, because
		// slowCalculateValue multiplies them in.
		addGlobalDomains(functGroup, activeGroupIndex);

		for ( int imageNum = 0; imageNum < numImages; imageNum++ )
			m_ClusterValues[activeGroupIndex][imageNum] = new double[numNewClustersPerImage];
		// Each existing super domain gets one empty cluster list per function already in its prim
		// domain; its image 0 domain identifies that prim domain.
		for ( int superDomainIndex = 0; superDomainIndex < m_DomainIndexBySuperDomain.length; superDomainIndex++ )
		{
			int domainIndex = m_DomainIndexBySuperDomain[superDomainIndex][0];
			int primDomainIndex = getPrimDomainIndex(domainIndex);
			int numSiteFunctions = m_FunctionsByPrimDomain[primDomainIndex].length;
			m_ClusterIndices[activeGroupIndex][superDomainIndex] = new short[numSiteFunctions][0];
		}

		int clustIndex = 0;
		for ( int clustNum = 0; clustNum < clusterGroup.numPrimClusters(); clustNum++ )
		{
			Coordinates[] clustCoords = clusterGroup.getPrimClusterCoords(clustNum);
			int[] superDefiningIndices = new int[clustCoords.length];
			for ( int siteNum = 0; siteNum < clustCoords.length; siteNum++ )
				superDefiningIndices[siteNum] = m_BaseStructure.getSiteIndex(clustCoords[siteNum]);

			for ( int clustFunctNum = 0; clustFunctNum < functGroup.numClustFunctionsPerCluster(); clustFunctNum++ )
			{
				// One-element holder passed to getFunction; whatever it holds after the site loop
				// is stored as the cluster's coefficient.
				double[] coefficient = new double[] {1};
				short[] superDomainIndices = new short[functGroup.numSiteFunctionsPerClustFunction()];
				short[] functionIndices = new short[superDomainIndices.length];
				int siteFunctNum = 0;
				for ( int siteNum = 0; siteNum < superDefiningIndices.length; siteNum++ )
				{
					int superDefiningIndex = superDefiningIndices[siteNum];
					SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(superDefiningIndex);
					int primIndex = superSite.getParentSite().getIndex();
					IFunction[][] clustFunction = functGroup.getFunction(clustNum, clustFunctNum, coefficient);
					IFunction[] functionSet = clustFunction[siteNum];
					for ( int functNum = 0; functNum < functionSet.length; functNum++ )
					{
						IFunction function = functionSet[functNum];
						// Finds which basis of the prim site owns the function's domain, then
						// turns that into a prim domain index.
						int siteDomainIndex = m_ClusterExpansion.getDomainIndex(primIndex, function.getFunctionDomain());
						int primDomainIndex = m_InnerDomainIndices[primIndex][siteDomainIndex];

						IFunction[] domainFunctions = m_FunctionsByPrimDomain[primDomainIndex];
						// A function already known in this prim domain reuses its slot. A new one
						// becomes the next slot, and addNewSiteFunction gives every image an
						// output for it and every existing super domain of the domain a cluster
						// list for it.
						int functionIndex = ArrayUtils.findIndex(domainFunctions, function);
						boolean newFunction = functionIndex < 0;
						if ( newFunction )
						{
							functionIndex = domainFunctions.length;
							addNewSiteFunction(superSite, siteDomainIndex, function);
						}

						int fullDomainIndex = getDomainIndex(superDefiningIndex, siteDomainIndex);
						// Looks for a super domain in which this domain is image 0; if there is
						// none, one is grown from this site and takes the next super domain index.
						int superImageIndex = ArrayUtils.findIndex(m_SuperImageByDomainIndex[fullDomainIndex], (short) 0);
						int superDomainIndex = (superImageIndex < 0) ? -1 : m_SuperIndexByDomainIndex[primDomainIndex][superImageIndex];
						if ( superDomainIndex < 0 )
						{
							superDomainIndex = m_DomainIndexBySuperDomain.length;
							growSuperDomain(superSite, siteDomainIndex);
						}
						// Listing the cluster under (super domain, function) lets a later input
						// change at any image of that super domain find this cluster.
						short[] clustIndices = m_ClusterIndices[activeGroupIndex][superDomainIndex][functionIndex];
						m_ClusterIndices[activeGroupIndex][superDomainIndex][functionIndex]
							= ArrayUtils.appendElement(clustIndices, (short) clustIndex);
						superDomainIndices[siteFunctNum] = (short) superDomainIndex;
						functionIndices[siteFunctNum] = (short) functionIndex;
						siteFunctNum++;
					}
				}

				m_ClusterSuperIndices[activeGroupIndex][clustIndex] = superDomainIndices;
				m_ClusterFunctionIndices[activeGroupIndex][clustIndex] = functionIndices;
				m_ClusterCoefficients[activeGroupIndex][clustIndex] = coefficient[0];

				// Computed only after all factors of the cluster are recorded, for every image, so
				// each image's value uses that image's domains.
				for ( int imageNum = 0; imageNum < numImages; imageNum++ )
					m_ClusterValues[activeGroupIndex][imageNum][clustIndex] = slowCalculateValue(activeGroupIndex, imageNum, clustIndex);

				clustIndex++;
			}
		}

		return true;
	}

	/**
	 * For each global function of the group, finds every global descriptor basis whose domain is
	 * the same object as the function's domain, compared with ==. A function new to that domain is
	 * appended together with its current output. The pairing is then recorded both ways: the group
	 * under the function, and the (domain, function) pair under the group.
	 */
	private void addGlobalDomains( FunctionGroup functGroup, int groupIndex )
	{
		for ( int globalFunctNum = 0; globalFunctNum < functGroup.numGlobalFunctions(); globalFunctNum++ )
		{
			IFunction globalFunction = functGroup.getGlobalFunction(globalFunctNum);
			for ( int descriptorIndex = 0; descriptorIndex < m_ClusterExpansion.numGlobalDescriptors(); descriptorIndex++ )
			{
				ICEDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(descriptorIndex);
				for ( int basisNum = 0; basisNum < descriptor.numBases(); basisNum++ )
				{
					IFunctionDomain domain = descriptor.getBasis(basisNum).getDomain();
					if ( globalFunction.getFunctionDomain() == domain )
					{
						int globalDomainIndex = m_GlobalDomainIndices[descriptorIndex][basisNum];
						int domainIndex = getDomainIndex(globalDomainIndex);

						int functionIndex = ArrayUtils.findIndex(m_FunctionsByGlobalDomain[globalDomainIndex], globalFunction);
						if ( functionIndex < 0 )
						{
							functionIndex = m_FunctionsByGlobalDomain[globalDomainIndex].length;

							m_FunctionsByGlobalDomain[globalDomainIndex] = (IFunction[]) ArrayUtils.appendElement(
								m_FunctionsByGlobalDomain[globalDomainIndex], globalFunction);

							// The output is appended at the end of the row, so its position
							// matches the function's new index in m_FunctionsByGlobalDomain.
							m_OutputValues[domainIndex] = ArrayUtils.appendElement(m_OutputValues[domainIndex], globalFunction.getValue(m_InputValues[domainIndex]));

							m_FunctionGroupsByGlobalDomain[globalDomainIndex] = ArrayUtils.appendElement(
								m_FunctionGroupsByGlobalDomain[globalDomainIndex], new short[0]);
						}
						m_FunctionGroupsByGlobalDomain[globalDomainIndex][functionIndex] = ArrayUtils.appendElement(
							m_FunctionGroupsByGlobalDomain[globalDomainIndex][functionIndex], (short) groupIndex);
						m_GlobalDomainsByFunctionGroup[groupIndex] = ArrayUtils.appendElement(m_GlobalDomainsByFunctionGroup[groupIndex], (short) domainIndex);
						m_GlobalFunctionsByFunctionGroup[groupIndex] = ArrayUtils.appendElement(m_GlobalFunctionsByFunctionGroup[groupIndex], (short) functionIndex);
					}
				}
			}
		}
	}

	/**
	 * Adds the function as the next slot of the prim domain. For every image of the site it
	 * appends the function's output on that image's input. Where that image domain is image 0 of a
	 * super domain, it also gives that super domain an empty cluster list for the new slot in
	 * every active group. Image sites are found by adding each cell origin of the supercell
	 * lattice to the site's own cell origin.
	 */
	private void addNewSiteFunction( SuperStructure.Site superSite, int siteDomainIndex, IFunction function )
	{
		int superSiteIndex = superSite.getIndex();
		int primSiteIndex = superSite.getParentSite().getIndex();
		int[] primOrigin = m_BaseStructure.getSuperSiteLattice().getPrimCellOrigin(m_PrimCellNumbers[superSiteIndex]);
		int numImages = m_BaseStructure.numPrimCells();
		int primDomainIndex = m_InnerDomainIndices[primSiteIndex][siteDomainIndex];
		m_FunctionsByPrimDomain[primDomainIndex] = (IFunction[]) ArrayUtils.appendElement(m_FunctionsByPrimDomain[primDomainIndex], function);
		for ( int siteImageNum = 0; siteImageNum < numImages; siteImageNum++ )
		{
			int[] imageOffset = m_BaseStructure.getSuperSiteLattice().getPrimCellOrigin(siteImageNum);
			int[] imageOrigin = MSMath.arrayAdd(primOrigin, imageOffset);
			// The image is the site with the same prim site in the cell at the shifted origin.
			int imageSiteIndex = m_BaseStructure.getSiteIndex(imageOrigin, primSiteIndex);
			int imageDomainIndex = getDomainIndex(imageSiteIndex, siteDomainIndex);

			// Only a domain that is image 0 of a super domain owns that super domain's cluster
			// lists; the other images reach them through the super domain.
			int superImageIndex = ArrayUtils.findIndex(m_SuperImageByDomainIndex[imageDomainIndex], (short) 0);
			if ( superImageIndex >= 0 )
			{
				int superDomainIndex = m_SuperIndexByDomainIndex[primDomainIndex][superImageIndex];
				for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
					m_ClusterIndices[activeGroupIndex][superDomainIndex] = ArrayUtils.appendElement(m_ClusterIndices[activeGroupIndex][superDomainIndex], new short[0]);
			}

			double[] inputValues = m_InputValues[imageDomainIndex];
			m_OutputValues[imageDomainIndex] = ArrayUtils.appendElement(m_OutputValues[imageDomainIndex], function.getValue(inputValues));
		}
	}

	/**
	 * Creates a super domain holding every image of this site's domain. It appends a row of
	 * cluster lists, one per current function, to each active group. It records each image
	 * number's domain in m_DomainIndexBySuperDomain, and appends to each image domain's image list
	 * and to the prim domain's super-index list. Each call adds one entry to every image domain's
	 * list and one to the prim domain's list, so entry i of the two lists refers to the same super
	 * domain.
	 */
	private void growSuperDomain( SuperStructure.Site superSite, int siteDomainIndex )
	{
		int primSiteIndex = superSite.getParentSite().getIndex();
		int superSiteIndex = superSite.getIndex();
		int primDomainIndex = m_InnerDomainIndices[primSiteIndex][siteDomainIndex];
		int numSiteFunctions = m_FunctionsByPrimDomain[primDomainIndex].length;
		int[] primOrigin = m_BaseStructure.getSuperSiteLattice().getPrimCellOrigin(m_PrimCellNumbers[superSiteIndex]);
		int numImages = m_BaseStructure.numPrimCells();
		for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
			m_ClusterIndices[activeGroupIndex] = ArrayUtils.appendElement(m_ClusterIndices[activeGroupIndex], new short [numSiteFunctions][0]);
		// The new super domain takes the next index, which the caller predicted before this call.
		int superDomainIndex = m_DomainIndexBySuperDomain.length;
		m_DomainIndexBySuperDomain = ArrayUtils.appendElement(m_DomainIndexBySuperDomain, new int[numImages]);
		m_SuperIndexByDomainIndex[primDomainIndex] = ArrayUtils.appendElement(m_SuperIndexByDomainIndex[primDomainIndex], (short) superDomainIndex);
		for ( int siteImageNum = 0; siteImageNum < numImages; siteImageNum++ )
		{
			int[] imageOffset = m_BaseStructure.getSuperSiteLattice().getPrimCellOrigin(siteImageNum);
			int[] imageOrigin = MSMath.arrayAdd(primOrigin, imageOffset);
			int imageSiteIndex = m_BaseStructure.getSiteIndex(imageOrigin, primSiteIndex);
			int imageDomainIndex = getDomainIndex(imageSiteIndex, siteDomainIndex);

			// The stored image number is the loop counter, which setInputValues later uses to pick
			// the image row of m_ClusterValues.
			m_SuperImageByDomainIndex[imageDomainIndex] = ArrayUtils.appendElement(m_SuperImageByDomainIndex[imageDomainIndex], (short) siteImageNum);
			m_DomainIndexBySuperDomain[superDomainIndex][siteImageNum] = imageDomainIndex;
		}
	}

	public boolean isFunctionGroupActive( FunctionGroup group )
	{
		// Identity of the group decides membership through ArrayUtils.arrayContains.
		return ArrayUtils.arrayContains(m_ActiveFunctionGroups, group);
	}

	public FunctionGroup[] getActiveFunctionGroups()
	{
		return (FunctionGroup[]) ArrayUtils.copyArray(m_ActiveFunctionGroups);
	}

	/**
	 * Sums cached cluster values times each group's ECI over all active groups, images and
	 * clusters. For example, ECI 0.5 with values 0.2 and -0.6 gives -0.2. The result is 0 when no
	 * group is active.
	 */
	public double getValue()
	{
		double value = 0;
		for ( int functGroupIndex = 0; functGroupIndex < m_ActiveFunctionGroups.length; functGroupIndex++ )
		{
			double eci = m_ActiveFunctionGroups[functGroupIndex].getECI();
			double[][] valuesForGroup = m_ClusterValues[functGroupIndex];
			for ( int imageNum = 0; imageNum < valuesForGroup.length; imageNum++ )
			{
				double[] clustValues = valuesForGroup[imageNum];
				for ( int clustIndex = 0; clustIndex < clustValues.length; clustIndex++ )
				{
					value += clustValues[clustIndex] * eci;
				}
			}
		}
		return value;
	}

	//This method returns the average per prim cell correlation for all function groups
	public double[] getCorrelations()
	{
		// Each group's sum is divided by prim clusters times primitive cells, not by the number of
		// entries. For example, 3 prim clusters, 2 cells and values summing to 1.2 give 0.2. The
		// incremental setInputGetCorrelations methods use the same scale.
		double[] returnArray = new double[m_ActiveFunctionGroups.length];
		for ( int functGroupIndex = 0; functGroupIndex < m_ActiveFunctionGroups.length; functGroupIndex++ )
		{
			double[][] valuesForGroup = m_ClusterValues[functGroupIndex];
			for ( int imageNum = 0; imageNum < valuesForGroup.length; imageNum++ )
			{
				double[] clustValues = valuesForGroup[imageNum];
				for ( int clustIndex = 0; clustIndex < clustValues.length; clustIndex++ )
				{
					returnArray[functGroupIndex] += clustValues[clustIndex];
				}
			}
		}

		int numPrimCells = m_BaseStructure.numPrimCells();
		for ( int functGroupIndex = 0; functGroupIndex < m_ActiveFunctionGroups.length; functGroupIndex++ )
		{
			FunctionGroup functGroup = m_ActiveFunctionGroups[functGroupIndex];
			FullClusterGroup clustGroup = functGroup.getClusterGroup();
			returnArray[functGroupIndex] /= (clustGroup.numPrimClusters() * numPrimCells);
		}
		return returnArray;
	}

	/**
	 * For each base site, gives one row per coordinate variable of each basis that describes
	 * position, in basis order and then variable order. Each row holds per-group derivative
	 * correlations from the overload below; bases that do not describe position contribute no
	 * rows.
	 */
	public double[][][] getDerivativeCorrelations()
	{
		double[][][] returnArray = new double[m_BaseStructure.numDefiningSites()][][];
		for ( int baseSiteNum = 0; baseSiteNum < returnArray.length; baseSiteNum++ )
		{
			SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(baseSiteNum);
			int primIndex = superSite.getParentSite().getIndex();
			SiteDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primIndex);

			returnArray[baseSiteNum] = new double[descriptor.numSiteCoordVars()][];
			int totalVarNum = 0;
			for ( int basisNum = 0; basisNum < descriptor.numBases(); basisNum++ )
			{
				if ( !descriptor.describesPosition(basisNum) )
					continue;
				int domainIndex = getDomainIndex(baseSiteNum, basisNum);
				IBasis basis = descriptor.getBasis(basisNum);
				for ( int varNum = 0; varNum < basis.getDomain().numVariables(); varNum++ )
					returnArray[baseSiteNum][totalVarNum++] = getDerivativeCorrelations(domainIndex, varNum);
			}
		}
		return returnArray;
	}

	/**
	 * Sums slowCalculateDerivative over every cluster and image of each group, then divides by the
	 * group's prim cluster count.
	 */
	public double[] getDerivativeCorrelations( int domainIndex, int varNum )
	{
		double[] returnArray = new double[m_ActiveFunctionGroups.length];
		for ( int functGroupIndex = 0; functGroupIndex < m_ActiveFunctionGroups.length; functGroupIndex++ )
		{
			double[][] valuesForGroup = m_ClusterValues[functGroupIndex];
			for ( int imageNum = 0; imageNum < valuesForGroup.length; imageNum++ )
			{
				double[] clustValues = valuesForGroup[imageNum];
				for ( int clustIndex = 0; clustIndex < clustValues.length; clustIndex++ )
				{
					returnArray[functGroupIndex] += slowCalculateDerivative(functGroupIndex, imageNum, clustIndex, domainIndex, varNum);
				}
			}
		}
		for ( int functGroupIndex = 0; functGroupIndex < m_ActiveFunctionGroups.length; functGroupIndex++ )
		{
			FunctionGroup functGroup = m_ActiveFunctionGroups[functGroupIndex];
			FullClusterGroup clustGroup = functGroup.getClusterGroup();
			returnArray[functGroupIndex] /= clustGroup.numPrimClusters();
		}
		return returnArray;
	}

	public SuperStructure getBaseStructure()
	{
		return m_BaseStructure;
	}

	/**
	 * Global domains occupy every index from numNonGlobalDomains upward.
	 */
	public boolean isDomainGlobal( int domainIndex )
	{
		if ( domainIndex >= numNonGlobalDomains() )
			return true;
		else
			return false;
	}

	/**
	 * Full site domain index is the cell number times the domains per cell, plus the prim domain.
	 * With 3 per cell, a base site in cell 2 whose basis maps to prim domain 1 gives 7.
	 */
	public int getDomainIndex( int superDefiningIndex, int basisIndex )
	{
		SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(superDefiningIndex);
		int primIndex = superSite.getParentSite().getIndex();
		int primDomainIndex = m_InnerDomainIndices[primIndex][basisIndex];
		int primCellNumber = m_PrimCellNumbers[superDefiningIndex];
		return primCellNumber * m_FunctionsByPrimDomain.length + primDomainIndex;
	}

	public int numDomainsPerPrimCell()
	{
		return m_FunctionsByPrimDomain.length;
	}

	public int numPrimCells()
	{
		return m_BaseStructure.numPrimCells();
	}

	public int numNonGlobalDomains()
	{
		return numDomainsPerPrimCell() * m_BaseStructure.numPrimCells();
	}

	/**
	 * Distance from the CE position of descriptor site siteNum (cached base plus cached offset) to
	 * targetCartArray.
	 */
	public double getCEDistance( int baseSiteNum, int siteNum, double[] targetCartArray )
	{
		double[] baseCartArray = m_CEBaseCartArrays[baseSiteNum];
		return getCEDistance(baseSiteNum, siteNum, baseCartArray, targetCartArray);
	}

	/**
	 * baseCartArray's length sets the number of dimensions; the offset and target arrays must be
	 * at least as long.
	 */
	public double getCEDistance( int baseSiteNum, int siteNum, double[] baseCartArray, double[] targetCartArray  )
	{
		double[] offsetCartArray = m_CEOffsetCartArrays[baseSiteNum][siteNum];
		double distSq = 0;
		for ( int dimNum = 0; dimNum < baseCartArray.length; dimNum++ )
		{
			double delta = baseCartArray[dimNum] + offsetCartArray[dimNum] - targetCartArray[dimNum];
			distSq += delta * delta;
		}
		return Math.sqrt(distSq);
	}

	public double[] getCECartOffset( int baseSiteNum, int siteNum )
	{
		// Returns a copy, so callers cannot alter the cached offset.
		return ArrayUtils.copyArray(m_CEOffsetCartArrays[baseSiteNum][siteNum]);
	}

	public double[] getRealCartOffset( int baseSiteNum, int siteNum )
	{
		// The conversion works in place, so it is applied to a copy to leave the cached CE offset
		// intact.
		double[] offsetCartArray = ArrayUtils.copyArray(m_CEOffsetCartArrays[baseSiteNum][siteNum]);
		ceCartOffsetToReal(offsetCartArray);
		return offsetCartArray;
	}

	public Coordinates getRealBase( int baseSiteNum )
	{
		// Converts the supercell site's coordinates to the real frame through each global
		// descriptor in turn.
		return defaultBaseToReal(m_BaseStructure.getDefiningSite(baseSiteNum).getCoords());
	}

	public Coordinates getCEBase( int baseSiteNum )
	{
		return new Coordinates(m_CEBaseCartArrays[baseSiteNum], CartesianBasis.getInstance());
	}

	/**
	 * Returns -1 for global domains. Otherwise the quotient gives the cell and the remainder the
	 * prim domain: domain 7 with 3 per cell gives cell 2 and prim domain 1, and the base site is
	 * the prim site located at that cell's origin.
	 */
	public int getBaseSiteIndex( int domainIndex )
	{
		int numDomainsPerPrimCell = numDomainsPerPrimCell();
		if ( domainIndex >= numDomainsPerPrimCell * m_BaseStructure.numPrimCells() )
			return -1;

		int primCellNumber = domainIndex / numDomainsPerPrimCell;
		int primDomainIndex = domainIndex % numDomainsPerPrimCell;
		int primSiteIndex = m_PrimSiteIndices[primDomainIndex];
		return m_BaseStructure.getSiteIndex(m_BaseStructure.getSuperSiteLattice().getPrimCellOrigin(primCellNumber),
			primSiteIndex);
	}

	public int getPrimSiteIndex( int baseSiteIndex )
	{
		SuperStructure.Site superSite = getBaseSite(baseSiteIndex);
		return superSite.getParentSite().getIndex();
	}

	/**
	 * Works for any site domain index, since only the prim domain part is used.
	 */
	public SiteDescriptor getSiteDescriptorForDomain( int domainIndex )
	{
		int primDomainIndex = getPrimDomainIndex(domainIndex);
		int primSiteIndex = m_PrimSiteIndices[primDomainIndex];
		return m_ClusterExpansion.getDescriptorForSite(primSiteIndex);
	}

	public SiteDescriptor getSiteDescriptor( int baseSiteIndex )
	{
		int primIndex = getPrimSiteIndex(baseSiteIndex);
		return m_ClusterExpansion.getDescriptorForSite(primIndex);
	}

	public SuperStructure.Site getBaseSite( int index )
	{
		return (SuperStructure.Site) m_BaseStructure.getDefiningSite(index);
	}

	public int getBasisIndex( int domainIndex )
	{
		int primDomainIndex = getPrimDomainIndex(domainIndex);
		return m_PrimBasisIndices[primDomainIndex];
	}

	/**
	 * Builds the structure in the real frame: cell vectors converted from the CE frame, plus one
	 * site per non-vacancy descriptor site at its real coordinates.
	 */
	public StructureBuilder getStructure()
	{
		StructureBuilder builder = new StructureBuilder();
		builder.setDescription(m_BaseStructure.getDescription());
		boolean[] vectorPeriodicity = m_BaseStructure.getVectorPeriodicity();
		builder.setCellVectors(ceLatticeToReal(m_BaseStructure.getCellVectors(), vectorPeriodicity));
		builder.setVectorPeriodicity(vectorPeriodicity);

		for ( int superSiteNum = 0; superSiteNum < m_BaseStructure.numDefiningSites(); superSiteNum++ )
		{
			for ( int descriptorNum = 0; descriptorNum < numSitesForBaseSite(superSiteNum); descriptorNum++ )
			{
				Species siteSpecies = getSiteSpecies(superSiteNum, descriptorNum);
				// Vacancy sites are compared by reference to Species.getVacancy() and left out of
				// the structure.
				if ( siteSpecies != Species.getVacancy() )
				{
					Coordinates siteCoords = getSiteCoordinates(superSiteNum, descriptorNum);
					builder.addSite(siteCoords, siteSpecies);
				}
			}
		}
		return builder;
	}

	/**
	 * Mean real offset over non-vacancy descriptor sites; if there are none, 0/0 makes every
	 * component NaN.
	 */
	public Vector getAverageOffset()
	{
		double[] totalCartOffset = new double[CartesianBasis.getInstance().numDimensions()];
		int numSites = 0;
		for ( int baseSiteNum = 0; baseSiteNum < m_BaseStructure.numDefiningSites(); baseSiteNum++ )
		{
			for ( int siteNum = 0; siteNum < numSitesForBaseSite(baseSiteNum); siteNum++ )
			{
				Species siteSpecies = getSiteSpecies(baseSiteNum, siteNum);
				if ( siteSpecies != Species.getVacancy() )
				{
					double[] realCartOffset = getRealCartOffset(baseSiteNum, siteNum);
					for ( int dimNum = 0; dimNum < totalCartOffset.length; dimNum++ )
						totalCartOffset[dimNum] += realCartOffset[dimNum];
					numSites++;
				}
			}
		}

		for ( int dimNum = 0; dimNum < totalCartOffset.length; dimNum++ )
			totalCartOffset[dimNum] /= numSites;

		return new Vector(totalCartOffset, CartesianBasis.getInstance());
	}

	/**
	 * Converts the structure to the CE frame with the current global inputs, collects candidate
	 * descriptor sites for every site, and narrows each site to one candidate. The result, indexed
	 * [baseSite][descriptorSite], holds an index into the given structure's defining sites, or -1
	 * where no site was matched. Throws if no consistent assignment exists.
	 */
	public int[][] getDefiningIndices( IStructureData structure )
	{
		IStructureData ceStructureData = realStructureToCE(structure);
		Structure ceStructure = new Structure(ceStructureData);
		int[][][] potentialSiteIDs = new int[ceStructure.numDefiningSites()][0][];
		double[][] distances = new double[ceStructure.numDefiningSites()][0];
		boolean[][] seenSiteIDs = new boolean[m_BaseStructure.numDefiningSites()][0];
		Structure.Site[][] siteImages = new Structure.Site[ceStructure.numDefiningSites()][0];
		mapPotentialDescriptors(siteImages, potentialSiteIDs, distances, seenSiteIDs, ceStructure);
		potentialSiteIDs = reduceSites(siteImages, potentialSiteIDs, distances, seenSiteIDs);
		if ( potentialSiteIDs == null )
			throw new RuntimeException("Failed to match descriptors to sites!");

		Structure.Site[][] mappedSites = reverseMap(potentialSiteIDs, siteImages);
		// ceStructure may order sites differently from the data it was built from, so this table
		// maps a ceStructure site index back to the data's site number by coordinate lookup.
		int[] definingIndices = new int[ceStructureData.numDefiningSites()];
		for ( int siteNum = 0; siteNum < ceStructure.numDefiningSites(); siteNum++ )
		{
			Structure.Site matchingSite = ceStructure.getSite(ceStructureData.getSiteCoords(siteNum));
			definingIndices[matchingSite.getIndex()] = siteNum;
		}
		int[][] returnArray = new int[m_BaseStructure.numDefiningSites()][];
		for ( int baseSiteNum = 0; baseSiteNum < m_BaseStructure.numDefiningSites(); baseSiteNum++ )
		{
			SiteDescriptor descriptor = getSiteDescriptor(baseSiteNum);
			returnArray[baseSiteNum] = new int[descriptor.numSites()];
			for ( int siteNum = 0; siteNum < descriptor.numSites(); siteNum++ )
			{
				Structure.Site site = mappedSites[baseSiteNum][siteNum];
				returnArray[baseSiteNum][siteNum] = (site == null) ? -1 : definingIndices[site.getIndex()];
			}
		}
		return returnArray;
	}

	//Defining indices must be found use a call to getDefiningIndices
	public void setInputValues( IStructureData structure, int[][] definingIndices, int numPrimCells )
	{
		// Global descriptors run first. Each reads its values from the structure as already
		// transformed by earlier descriptors, then transforms it further, so the site descriptors
		// see the CE frame. Values are copied into the existing arrays to keep the
		// m_GlobalInputValues aliasing, which is also why defaultBaseToCE below already uses the
		// new global values. definingIndices is expected in the form getDefiningIndices returns.
		IStructureData structureData = structure;
		double[][][] globalValues = new double[m_ClusterExpansion.numGlobalDescriptors()][][];
		for ( int globalDescriptorNum = 0; globalDescriptorNum < globalValues.length; globalDescriptorNum++ )
		{
			IGlobalDescriptor globalDescriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			globalValues[globalDescriptorNum] = globalDescriptor.getValues(m_ClusterExpansion, structureData, numPrimCells);
			for ( int basisNum = 0; basisNum < globalValues[globalDescriptorNum].length; basisNum++ )
			{
				int globalDomainIndex = m_GlobalDomainIndices[globalDescriptorNum][basisNum];
				int domainIndex = getDomainIndex(globalDomainIndex);
				System.arraycopy(globalValues[globalDescriptorNum][basisNum], 0, m_InputValues[domainIndex], 0, m_InputValues[domainIndex].length);
			}

			structureData = globalDescriptor.realStructureToCE(structureData, globalValues[globalDescriptorNum]);
		}

		Structure ceStructure = new Structure(structureData);
		int[] ceStructureIndices = new int[structureData.numDefiningSites()];
		// Maps each site number of the transformed data to its index in ceStructure, the index
		// space the descriptor works in.
		for ( int siteNum = 0; siteNum < ceStructureIndices.length; siteNum++ )
		{
			Structure.Site oppedSite = ceStructure.getSite(structureData.getSiteCoords(siteNum));
			ceStructureIndices[siteNum] = oppedSite.getIndex();
		}

		for ( int superSiteNum = 0; superSiteNum < m_BaseStructure.numDefiningSites(); superSiteNum++ )
		{
			SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(superSiteNum);
			Coordinates ceBase = defaultBaseToCE(superSite.getCoords());

			int primIndex = superSite.getParentSite().getIndex();
			SiteDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primIndex);

			int[] ceDefiningIndices = new int[descriptor.numSites()];
			for ( int siteNum = 0; siteNum < descriptor.numSites(); siteNum++ )
			{
				int definingIndex = definingIndices[superSiteNum][siteNum];
				// Unmatched descriptor sites stay -1 for the descriptor.
				ceDefiningIndices[siteNum] = (definingIndex < 0) ? -1 : ceStructureIndices[definingIndex];
			}

			// A null result means the descriptor found no match, and the exception names the prim
			// site and descriptor.
			Structure.Site[] matchingSites = descriptor.getMatchingSites(ceBase, ceStructure, ceDefiningIndices);
			if ( matchingSites == null )
				throw new RuntimeException("Couldn't find values for descriptor: " + primIndex + ", " + descriptor);
			for ( int siteNum = 0; siteNum < matchingSites.length; siteNum++ )
			{
				if ( matchingSites[siteNum] == null )
					continue;

				// Logs the offset component with the largest magnitude, keeping its sign: an
				// offset of (0.1, -0.3, 0.2) reports -0.3.
				double[] offsetArray = new Vector(ceBase, matchingSites[siteNum].getCoords()).getCartesianDirection();
				int bestValIndex = 0;
				double bestVal = Math.abs(offsetArray[0]);
				for ( int dimNum = 1; dimNum < offsetArray.length; dimNum++ )
				{
					if ( Math.abs(offsetArray[dimNum]) > bestVal )
					{
						bestValIndex = dimNum;
						bestVal = Math.abs(offsetArray[dimNum]);
					}
				}
				int subLatticeIndex = m_ClusterExpansion.getSubLattice(primIndex);
				System.out.println("Max CE Offset for descriptor " + subLatticeIndex + "." + siteNum + ": "
					+ offsetArray[bestValIndex]);
			}

			// Each site domain's input row is replaced by the array the descriptor returns for
			// that basis.
			double[][] values = descriptor.getValues(ceBase, matchingSites);
			for ( int siteDomainNum = 0; siteDomainNum < values.length; siteDomainNum++ )
			{
				int domainIndex = getDomainIndex(superSiteNum, siteDomainNum);
				m_InputValues[domainIndex] = values[siteDomainNum];
			}
		}

		// Many inputs changed at once, so outputs, cluster values and site data are all rebuilt
		// instead of updated incrementally.
		refreshAllOutputData();

	}

	/**
	 * Works like the setter that takes defining indices, but finds the site mapping itself with
	 * mapPotentialDescriptors and reduceSites. It then logs the length of the vector sum of real
	 * offsets of matched sites, divided by the number of CE sites.
	 */
	public void setFancyInputValues( IStructureData structure, int numPrimCells )
	{
		IStructureData structureData = structure;
		double[][][] globalValues = new double[m_ClusterExpansion.numGlobalDescriptors()][][];
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor globalDescriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			globalValues[globalDescriptorNum] = globalDescriptor.getValues(m_ClusterExpansion, structureData, numPrimCells);
			for ( int basisNum = 0; basisNum < globalValues[globalDescriptorNum].length; basisNum++ )
			{
				int globalDomainIndex = m_GlobalDomainIndices[globalDescriptorNum][basisNum];
				int domainIndex = getDomainIndex(globalDomainIndex);
				System.arraycopy(globalValues[globalDescriptorNum][basisNum], 0, m_InputValues[domainIndex], 0, m_InputValues[domainIndex].length);
			}

			structureData = globalDescriptor.realStructureToCE(structureData, globalValues[globalDescriptorNum]);
		}

		Structure ceStructure = new Structure(structureData);
		int[][][] potentialSiteIDs = new int[ceStructure.numDefiningSites()][0][];
		double[][] distances = new double[ceStructure.numDefiningSites()][0];
		boolean[][] seenSiteIDs = new boolean[m_BaseStructure.numDefiningSites()][0];
		Structure.Site[][] siteImages = new Structure.Site[ceStructure.numDefiningSites()][0];
		mapPotentialDescriptors(siteImages, potentialSiteIDs, distances, seenSiteIDs, ceStructure);
		potentialSiteIDs = reduceSites(siteImages, potentialSiteIDs, distances, seenSiteIDs);
		if ( potentialSiteIDs == null )
			throw new RuntimeException("Failed to match descriptors to sites!");

		Structure.Site[][] mappedSites = reverseMap(potentialSiteIDs, siteImages);

		Vector offset = Vector.getZero3DVector();
		for ( int superSiteNum = 0; superSiteNum < m_BaseStructure.numDefiningSites(); superSiteNum++ )
		{
			SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(superSiteNum);
			Coordinates ceBase = defaultBaseToCE(superSite.getCoords());

			int primIndex = superSite.getParentSite().getIndex();
			SiteDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primIndex);

			Structure.Site[] ceSites = mappedSites[superSiteNum];

			double[][] values = descriptor.getValues(ceBase, ceSites);

			double[] cartOffset = new double[ceBase.numCartesianCoords()];
			for ( int siteNum = 0; siteNum < ceSites.length; siteNum++ )
			{
				if ( ceSites[siteNum] == null )
					continue;
				for ( int dimNum = 0; dimNum < cartOffset.length; dimNum++ )
				{
					// cartOffset is overwritten for each matched site, converted to the real frame
					// in place, and then added to the running vector.
					cartOffset[dimNum] = ceSites[siteNum].getCoords().cartesianCoord(dimNum)
						- ceBase.cartesianCoord(dimNum);
				}
				ceCartOffsetToReal(cartOffset);
				Vector offsetDelta = new Vector(cartOffset, CartesianBasis.getInstance());
				offset = offset.add(offsetDelta);
			}

			for ( int siteDomainNum = 0; siteDomainNum < values.length; siteDomainNum++ )
			{
				int domainIndex = getDomainIndex(superSiteNum, siteDomainNum);
				m_InputValues[domainIndex] = values[siteDomainNum];
			}
		}

		System.out.println("Set Offset: " + offset.length() / ceStructure.numDefiningSites());

		refreshAllOutputData();
	}

	/**
	 * For each base site, asks its descriptor for every matching set in the CE structure and
	 * appends the pair (base site, descriptor site) as a candidate of each matched CE site. The
	 * distance and matched site object are appended at the same position in the parallel arrays.
	 * Candidate lists are indexed by CE site index.
	 */
	protected void mapPotentialDescriptors(Structure.Site[][] siteImages, int[][][] potentialSiteIDs,
		double[][] distanceHolder, boolean[][] seenSiteIDs, Structure ceStructure)
	{
		double totalDistance = 0;
		for ( int superSiteNum = 0; superSiteNum < m_BaseStructure.numDefiningSites(); superSiteNum++ )
		{
			SuperStructure.Site superSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(superSiteNum);
			Coordinates ceBase = defaultBaseToCE(superSite.getCoords());

			int primIndex = superSite.getParentSite().getIndex();
			SiteDescriptor descriptor = m_ClusterExpansion.getDescriptorForSite(primIndex);
			seenSiteIDs[superSiteNum] = new boolean[descriptor.numSites()];

			Structure.Site[][] ceSites = descriptor.getMatchingSites(ceBase, ceStructure);
			for ( int matchingSetNum = 0; matchingSetNum < ceSites.length; matchingSetNum++ )
			{
				Structure.Site[] matchingSet = ceSites[matchingSetNum];
				for ( int siteNum = 0; siteNum < descriptor.numSites(); siteNum++ )
				{
					int[] siteID = new int[] {superSiteNum, siteNum};
					Structure.Site ceSite = matchingSet[siteNum];
					if ( ceSite != null )
					{
						double distance = ceBase.distanceFrom(ceSite.getCoords());
						// The total distance is only logged.
						totalDistance += distance;
						potentialSiteIDs[ceSite.getIndex()] = ArrayUtils.appendElement(potentialSiteIDs[ceSite.getIndex()], siteID);
						distanceHolder[ceSite.getIndex()] = ArrayUtils.appendElement(distanceHolder[ceSite.getIndex()], distance);
						siteImages[ceSite.getIndex()] = (Structure.Site[]) ArrayUtils.appendElement(siteImages[ceSite.getIndex()], ceSite);
					}
				}
			}
		}
		System.out.println("Total Distance: " + totalDistance);
		// A CE site with exactly one candidate fixes that candidate, and an exception is thrown if
		// two such sites claim the same descriptor site. Sites with no candidate or several
		// candidates are left to reduceSites.
		for ( int siteNum = 0; siteNum < potentialSiteIDs.length; siteNum++ )
		{
			if ( potentialSiteIDs[siteNum].length == 1 )
			{
				int baseSiteNum = potentialSiteIDs[siteNum][0][0];
				int descriptorSiteNum = potentialSiteIDs[siteNum][0][1];
				if ( seenSiteIDs[baseSiteNum][descriptorSiteNum] )
				{
					throw new RuntimeException("SiteID " + baseSiteNum + "." + descriptorSiteNum + " mapped to two sites!");
				}
				seenSiteIDs[baseSiteNum][descriptorSiteNum] = true;
			}
		}
	}

	/**
	 * Gives each descriptor site the CE site whose first remaining candidate names it; descriptor
	 * sites claimed by no CE site stay null. Every row of siteIDsBySite needs at least one entry,
	 * which a non-null result from reduceSites provides.
	 */
	protected Structure.Site[][] reverseMap( int[][][] siteIDsBySite, Structure.Site[][] siteImages )
	{
		Structure.Site[][] returnArray = new Structure.Site[m_BaseStructure.numDefiningSites()][];
		for ( int baseSiteIndex = 0; baseSiteIndex < m_BaseStructure.numDefiningSites(); baseSiteIndex++ )
		{
			SiteDescriptor descriptor = getSiteDescriptor(baseSiteIndex);
			returnArray[baseSiteIndex] = new Structure.Site[descriptor.numSites()];
		}
		for ( int givenSiteNum = 0; givenSiteNum < siteIDsBySite.length; givenSiteNum++ )
		{
			int superSiteNum = siteIDsBySite[givenSiteNum][0][0];
			int siteNum = siteIDsBySite[givenSiteNum][0][1];
			returnArray[superSiteNum][siteNum] = siteImages[givenSiteNum][0];
		}
		return returnArray;
	}

	/**
	 * Drops candidates already fixed elsewhere and fixes any site left with one candidate,
	 * repeating while new ones are fixed. If ambiguity remains, it branches on the ambiguous site
	 * whose nearest candidate is farthest and tries its candidates one by one on copies,
	 * recursing. Returns null when some site runs out of candidates or every branch fails; on
	 * success every CE site keeps exactly one candidate.
	 */
	protected int[][][] reduceSites( Structure.Site[][] siteImages, int[][][] siteIDsBySite,
		double[][] allDistances, boolean[][] seenSiteIDs )
	{
		boolean newSingle = false;
		double maxMinDistance = 0;
		int maxMinSiteNum = -1;
		for ( int givenSiteNum = 0; givenSiteNum < siteIDsBySite.length; givenSiteNum++ )
		{
			int[][] siteIDsForSite = siteIDsBySite[givenSiteNum];
			double[] distances = allDistances[givenSiteNum];
			Structure.Site[] images = siteImages[givenSiteNum];
			if ( siteIDsForSite.length == 1 )
				continue;
			// Iterates backwards so removing an entry does not shift entries still to be checked.
			for ( int siteIDNum = siteIDsForSite.length - 1; siteIDNum >= 0; siteIDNum-- )
			{
				int baseSiteIndex = siteIDsForSite[siteIDNum][0];
				int siteNum = siteIDsForSite[siteIDNum][1];
				if ( seenSiteIDs[baseSiteIndex][siteNum] )
				{
					siteIDsForSite = ArrayUtils.removeElement(siteIDsForSite, siteIDNum);
					distances = ArrayUtils.removeElement(distances, siteIDNum);
					images = (Structure.Site[]) ArrayUtils.removeElement(images, siteIDNum);
				}
			}
			// A site with no candidates left, including one that had none from the start, makes
			// this assignment impossible.
			if ( siteIDsForSite.length == 0 )
				return null;
			if ( siteIDsForSite.length == 1 )
			{
				int baseSiteIndex = siteIDsForSite[0][0];
				int descriptorNum = siteIDsForSite[0][1];
				seenSiteIDs[baseSiteIndex][descriptorNum] = true;
				newSingle = true;
			}
			else
			{
				int minIndex = ArrayUtils.minElementIndex(distances);
				if ( distances[minIndex] > maxMinDistance )
				{
					maxMinDistance = distances[minIndex];
					maxMinSiteNum = givenSiteNum;
				}
			}
			allDistances[givenSiteNum] = distances;
			siteIDsBySite[givenSiteNum] = siteIDsForSite;
			siteImages[givenSiteNum] = images;
		}
		// A newly fixed candidate can eliminate candidates elsewhere, so the pass is repeated
		// until nothing new is fixed.
		if ( newSingle )
			return reduceSites(siteImages, siteIDsBySite, allDistances, seenSiteIDs);
		if ( maxMinSiteNum < 0 )
			return siteIDsBySite;// no sites have multiple possible matches

		// Branches on the site found above, trying its candidates starting from the nearest.
		int[][] maxMinSiteIDs = siteIDsBySite[maxMinSiteNum];
		double[] maxMinDistances = allDistances[maxMinSiteNum];
		double floor = Double.NEGATIVE_INFINITY;
		for ( int branchNum = 0; branchNum < maxMinSiteIDs.length; branchNum++ )
		{
			int minIndex = ArrayUtils.minElementIndex(maxMinDistances, floor);
			System.out.println("Max min distance: " + maxMinDistances[minIndex]);
			int maxMinBaseSite = maxMinSiteIDs[minIndex][0];
			int maxMinDescriptorNum = maxMinSiteIDs[minIndex][1];
			if ( !seenSiteIDs[maxMinBaseSite][maxMinDescriptorNum] )
			{
				// The outer arrays are copied shallowly, so a failed branch that replaces rows
				// leaves this level's rows untouched; the seen flags are copied because the branch
				// marks new ones.
				int[][][] trialSiteIDs = new int[siteIDsBySite.length][][];
				double[][] trialDistances = new double[allDistances.length][];
				Structure.Site[][] trialImages = new Structure.Site[siteImages.length][];
				System.arraycopy(siteIDsBySite, 0, trialSiteIDs, 0, trialSiteIDs.length);
				System.arraycopy(allDistances, 0, trialDistances, 0, trialDistances.length);
				System.arraycopy(siteImages, 0, trialImages, 0, trialImages.length);
				boolean[][] trialSeenSiteIDs = ArrayUtils.copyArray(seenSiteIDs);
				trialSiteIDs[maxMinSiteNum] = new int[][] { maxMinSiteIDs[minIndex] };
				trialDistances[maxMinSiteNum] = new double[] { maxMinDistances[minIndex] };
				trialImages[maxMinSiteNum] = new Structure.Site[] { siteImages[maxMinSiteNum][minIndex] };
				trialSeenSiteIDs[maxMinBaseSite][maxMinDescriptorNum] = true;
				trialSiteIDs = reduceSites(trialImages, trialSiteIDs, trialDistances, trialSeenSiteIDs);
				if ( trialSiteIDs != null )
				{
					// The successful branch's image choices are copied back, because the caller's
					// siteImages is what reverseMap reads.
					System.arraycopy(trialImages, 0, siteImages, 0, siteImages.length);
					return trialSiteIDs;
				}
				System.out.println((siteIDsBySite.length - branchNum - 1) + " more to go.");
			}
			// The distance just tried becomes the floor passed to minElementIndex for the next
			// branch.
			floor = maxMinDistances[minIndex];
		}
		return null;
	}

	public void setInputValues( int[] domainIndices, double[][] values )
	{
		for ( int index = 0; index < domainIndices.length; index++ )
			setInputValues(domainIndices[index], values[index]);
	}

	/**
	 * inputValues[basisNum] goes to the domain of that basis of the base site.
	 */
	public void setInputValues( int baseSiteIndex, double[][] inputValues )
	{
		for ( int basisNum = 0; basisNum < inputValues.length; basisNum++ )
		{
			int domainIndex = getDomainIndex(baseSiteIndex, basisNum);
			setInputValues(domainIndex, inputValues[basisNum]);
		}
	}

	/**
	 * Global domains go to setGlobalInputValues. For a site domain, changes within tolerance are
	 * ignored; otherwise the inputs are copied in place, site offsets and species are refreshed,
	 * and each function's output is recomputed. Every cluster listed under that function in each
	 * super domain containing the domain is updated at the domain's image number. Because a
	 * cluster value is a product of outputs, it is rescaled by new over old: 0.5 to 1.5 gives
	 * ratio 3, so 0.2 becomes 0.6.
	 */
	public void setInputValues( int domainIndex, double[] values )
	{
		if ( isDomainGlobal(domainIndex) )
		{
			setGlobalInputValues(domainIndex, values);
			return;
		}

		if ( isInputChangeNegligible(m_InputValues[domainIndex], values ) )
			return;

		int primDomainIndex = getPrimDomainIndex(domainIndex);
		System.arraycopy(values, 0, m_InputValues[domainIndex], 0, values.length);

		int baseSiteIndex = getBaseSiteIndex(domainIndex);
		refreshSiteOffsetsAndSpecies(baseSiteIndex);

		short[] superDomainImages = m_SuperImageByDomainIndex[domainIndex];
		short[] superDomainIndices = m_SuperIndexByDomainIndex[primDomainIndex];
		IFunction[] functions = m_FunctionsByPrimDomain[primDomainIndex];
		double[] outputValues = m_OutputValues[domainIndex];

		for ( int functNum = 0; functNum < functions.length; functNum++ )
		{
			double newOutput = functions[functNum].getValue(values);
			double oldOutput = outputValues[functNum];
			outputValues[functNum] = newOutput;
			// A ratio cannot be formed from a zero output, so the affected clusters are recomputed
			// from scratch.
			if ( oldOutput == 0.0 )
			{
				for ( int superImageIndex = 0; superImageIndex < superDomainImages.length; superImageIndex++ )
				{
					int imageNum = superDomainImages[superImageIndex];
					int superDomainIndex = superDomainIndices[superImageIndex];
					for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
					{
						short[] clustIndices = m_ClusterIndices[activeGroupIndex][superDomainIndex][functNum];
						for ( int clustNum = 0; clustNum < clustIndices.length; clustNum++ )
						{
							int clustIndex = clustIndices[clustNum];
							m_ClusterValues[activeGroupIndex][imageNum][clustIndex] = slowCalculateValue(activeGroupIndex, imageNum, clustIndex);
						}
					}
				}
			}
			else
			{
				double ratio = newOutput / oldOutput;

				for ( int superImageIndex = 0; superImageIndex < superDomainImages.length; superImageIndex++ )
				{
					int imageNum = superDomainImages[superImageIndex];
					int superDomainIndex = superDomainIndices[superImageIndex];
					for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
					{
						short[] clustIndices = m_ClusterIndices[activeGroupIndex][superDomainIndex][functNum];
						for ( int clustNum = 0; clustNum < clustIndices.length; clustNum++ )
						{
							int clustIndex = clustIndices[clustNum];
							m_ClusterValues[activeGroupIndex][imageNum][clustIndex] *= ratio;
						}
					}
				}
			}
		}
	}

	/**
	 * The old global values are copied before the input is overwritten, because
	 * m_GlobalInputValues aliases the input arrays and would otherwise already show the new
	 * values. The cached CE base positions are then shifted from old to new. A global function
	 * multiplies every cluster of each group that uses it, so all of those clusters at all images
	 * are rescaled or recomputed.
	 */
	protected void setGlobalInputValues( int domainIndex, double[] values )
	{
		if ( isInputChangeNegligible(m_InputValues[domainIndex], values ) )
			return;

		int globalDomainIndex = getGlobalDomainIndex(domainIndex);
		int globalDescriptorIndex = m_GlobalDescriptorIndices[globalDomainIndex];

		double[][] oldValues = ArrayUtils.copyArray(m_GlobalInputValues[globalDescriptorIndex]);

		System.arraycopy(values, 0, m_InputValues[domainIndex], 0, values.length);

		updateSiteData(globalDescriptorIndex, oldValues);

		IFunction[] functions = m_FunctionsByGlobalDomain[globalDomainIndex];
		double[] outputValues = m_OutputValues[domainIndex];
		short[][] functionGroupIndices = m_FunctionGroupsByGlobalDomain[globalDomainIndex];

		for ( int functNum = 0; functNum < functions.length; functNum++ )
		{
			double newOutput = functions[functNum].getValue(values);
			double oldOutput = outputValues[functNum];
			outputValues[functNum] = newOutput;

			short[] groupIndices = functionGroupIndices[functNum];
			if ( oldOutput == 0.0 )
			{
				for ( int groupIndex = 0; groupIndex < groupIndices.length; groupIndex++ )
				{
					int activeGroupIndex = groupIndices[groupIndex];
					double[][] clusterValuesByImage = m_ClusterValues[activeGroupIndex];
					for ( int imageNum = 0; imageNum < clusterValuesByImage.length; imageNum++ )
					{
						double[] clusterValues = clusterValuesByImage[imageNum];
						for ( int clustIndex = 0; clustIndex < clusterValues.length; clustIndex++ )
							clusterValues[clustIndex] = slowCalculateValue(activeGroupIndex, imageNum, clustIndex);
					}
				}
			}
			else
			{
				double ratio = newOutput / oldOutput;
				for ( int groupIndex = 0; groupIndex < groupIndices.length; groupIndex++ )
				{
					double[][] clusterValuesByImage = m_ClusterValues[groupIndices[groupIndex]];
					for ( int imageNum = 0; imageNum < clusterValuesByImage.length; imageNum++ )
					{
						double[] clusterValues = clusterValuesByImage[imageNum];
						for ( int clustIndex = 0; clustIndex < clusterValues.length; clustIndex++ )
							clusterValues[clustIndex] *= ratio;
					}
				}
			}
		}
	}

	/**
	 * Product of the coefficient, the group's global outputs and the cluster's site outputs at
	 * this image's domains. Example: coefficient 1, global output 2, site outputs 0.5 and -1 give
	 * -1.
	 */
	protected double slowCalculateValue( int activeGroupIndex, int imageNum, int clustIndex )
	{
		double returnValue = m_ClusterCoefficients[activeGroupIndex][clustIndex];

		short[] globalFunctionIndices = m_GlobalFunctionsByFunctionGroup[activeGroupIndex];
		short[] domainIndices = m_GlobalDomainsByFunctionGroup[activeGroupIndex];
		for ( int functNum = 0; functNum < globalFunctionIndices.length; functNum++ )
		{
			int domainIndex = domainIndices[functNum];
			int functIndex = globalFunctionIndices[functNum];
			returnValue *= m_OutputValues[domainIndex][functIndex];
		}

		short[] superDomainIndices = m_ClusterSuperIndices[activeGroupIndex][clustIndex];
		short[] functionIndices = m_ClusterFunctionIndices[activeGroupIndex][clustIndex];
		for ( int functNum = 0; functNum < superDomainIndices.length; functNum++ )
		{
			// The super domain's row gives the actual domain at this image, so one cluster
			// description serves every image.
			int domainIndex = m_DomainIndexBySuperDomain[superDomainIndices[functNum]][imageNum];
			int functionIndex = functionIndices[functNum];
			returnValue *= m_OutputValues[domainIndex][functionIndex];
		}
		return returnValue;
	}

	/**
	 * Factor positions are numbered with the cluster's site factors first and the group's global
	 * factors after. For each position whose domain is the target, one term is added: the
	 * coefficient times all factors, where each factor at the target domain is replaced by its
	 * function's derivative in targetVarNum. Returns 0 when the cluster does not touch the target
	 * domain.
	 */
	protected double slowCalculateDerivative( int activeGroupIndex, int imageNum, int clustIndex,
		int targetDomainIndex, int targetVarNum )
	{
		double initCoefficient = m_ClusterCoefficients[activeGroupIndex][clustIndex];
		double returnValue = 0;

		short[] functionIndicesForGlobal = m_GlobalFunctionsByFunctionGroup[activeGroupIndex];
		short[] domainIndicesForGlobal = m_GlobalDomainsByFunctionGroup[activeGroupIndex];
		short[] superDomainIndices = m_ClusterSuperIndices[activeGroupIndex][clustIndex];
		short[] functionIndices = m_ClusterFunctionIndices[activeGroupIndex][clustIndex];

		for ( int dFunctNum = 0; dFunctNum < domainIndicesForGlobal.length + superDomainIndices.length; dFunctNum++ )
		{
			int dDomainIndex = (dFunctNum < superDomainIndices.length) ? m_DomainIndexBySuperDomain[superDomainIndices[dFunctNum]][imageNum]
				: domainIndicesForGlobal[dFunctNum - superDomainIndices.length];
			if ( dDomainIndex == targetDomainIndex )
			{
				double increment = initCoefficient;
				for ( int functNum = 0; functNum < functionIndicesForGlobal.length; functNum++ )
				{
					int domainIndex = domainIndicesForGlobal[functNum];
					int functIndex = functionIndicesForGlobal[functNum];
					if ( domainIndex == targetDomainIndex )
					{
						int globalDomainIndex = getGlobalDomainIndex(domainIndex);
						double[] inputValues = m_InputValues[domainIndex];
						increment *= m_FunctionsByGlobalDomain[globalDomainIndex][functIndex].getDerivative(inputValues, targetVarNum);
					}
					else
					{
						increment *= m_OutputValues[domainIndex][functIndex];
					}
				}

				for ( int functNum = 0; functNum < superDomainIndices.length; functNum++ )
				{
					int domainIndex = m_DomainIndexBySuperDomain[superDomainIndices[functNum]][imageNum];
					int functionIndex = functionIndices[functNum];
					if ( domainIndex == targetDomainIndex )
					{
						int primIndex = getPrimDomainIndex(domainIndex);
						double inputValues[] = m_InputValues[domainIndex];
						increment *= m_FunctionsByPrimDomain[primIndex][functionIndex].getDerivative(inputValues, targetVarNum);
					}
					else
					{
						increment *= m_OutputValues[domainIndex][functionIndex];
					}
				}
				returnValue += increment;
			}
		}
		return returnValue;
	}

	/**
	 * Mean of every stored function output across all domains; with no outputs, 0/0 gives NaN.
	 */
	public double getOutputAverage()
	{
		double returnValue = 0;
		int numValues = 0;
		for ( int domainIndex = 0; domainIndex < m_OutputValues.length; domainIndex++ )
		{
			double[] outputValues = m_OutputValues[domainIndex];
			for ( int functNum = 0; functNum < outputValues.length; functNum++ )
			{
				returnValue += outputValues[functNum];
				numValues++;
			}
		}
		return returnValue/numValues;
	}

	/**
	 * Mean cached cluster value of one active group over all images; NaN if the group has no
	 * clusters.
	 */
	public double getClustAverage( int functGroupIndex )
	{
		double returnValue = 0;
		int numValues = 0;
		double[][] valuesForGroup = m_ClusterValues[functGroupIndex];
		for ( int imageNum = 0; imageNum < valuesForGroup.length; imageNum++ )
		{
			double[] values = valuesForGroup[imageNum];
			for ( int clustNum = 0; clustNum < values.length; clustNum++ )
			{
				returnValue += values[clustNum];
				numValues++;
			}
		}
		return returnValue/numValues;
	}

	public void decorateRandomly()
	{
		randomlyIntializeValues();
	}

	/**
	 * Each domain draws random values from its own domain object, then every cached value is
	 * rebuilt from those inputs.
	 */
	public void randomlyIntializeValues()
	{
		for ( int domainIndex = 0; domainIndex < m_InputValues.length; domainIndex++ )
			m_InputValues[domainIndex] = (getDomain(domainIndex)).getRandomValues(m_InputValues[domainIndex]);
		refreshAllOutputData();
	}

	protected void refreshAllClusterValues()
	{
		//refresh output values from input
		for ( int domainIndex = 0; domainIndex < m_OutputValues.length; domainIndex++ )
		{
			double[] inputValues = m_InputValues[domainIndex];
			IFunction[] functions = isDomainGlobal(domainIndex) ? m_FunctionsByGlobalDomain[getGlobalDomainIndex(domainIndex)]
				: m_FunctionsByPrimDomain[getPrimDomainIndex(domainIndex)];
			for ( int functNum = 0; functNum < functions.length; functNum++ )
				m_OutputValues[domainIndex][functNum] = functions[functNum].getValue(inputValues);
		}

		//refresh cluster values
		for ( int groupIndex = 0; groupIndex < m_ClusterValues.length; groupIndex++ )
		{
			double[][] clustValuesForGroup = m_ClusterValues[groupIndex];
			for ( int imageNum = 0; imageNum < clustValuesForGroup.length; imageNum++ )
			{
				double[] clustValues = clustValuesForGroup[imageNum];
				for ( int clustIndex = 0; clustIndex < clustValues.length; clustIndex++ )
					clustValues[clustIndex] = slowCalculateValue(groupIndex, imageNum, clustIndex);
			}
		}
	}

	protected void refreshAllOutputData()
	{
		// Cluster values do not depend on site data, so the two refreshes can run in this order.
		refreshAllClusterValues();
		refreshSiteData();
	}

	protected void refreshSiteData()
	{
		for ( int baseSiteNum = 0; baseSiteNum < m_BaseStructure.numDefiningSites(); baseSiteNum++ )
		{
			// The base is refreshed before the offsets so both reflect the current global inputs.
			refreshCEBaseSite(baseSiteNum);
			refreshSiteOffsetsAndSpecies(baseSiteNum);
		}
	}

	protected void refreshCEBaseSite( int baseSiteNum )
	{
		// The CE base is the supercell site's coordinates run through every global descriptor's
		// defaultBaseToCE with the current global values.
		SuperStructure.Site baseSite = (SuperStructure.Site) m_BaseStructure.getDefiningSite(baseSiteNum);

		Coordinates ceBaseSite = defaultBaseToCE(baseSite.getCoords());

		m_CEBaseCartArrays[baseSiteNum] = ceBaseSite.getCartesianArray();
	}

	protected void refreshSiteOffsetsAndSpecies( int baseSiteNum )
	{
		// The descriptor sees the live input rows, so offsets and species match the stored inputs.
		SiteDescriptor descriptor = getSiteDescriptor(baseSiteNum);
		double[][] siteInputValues = getQuickInputValuesForBaseSite(baseSiteNum);

		m_CEOffsetCartArrays[baseSiteNum] = descriptor.getCartesianOffsets(siteInputValues);
		m_SiteSpecies[baseSiteNum] = descriptor.getSiteSpecies(siteInputValues);
	}

	/**
	 * Applies the trial inputs, adding each group's correlation change into oldCorrelations, then
	 * restores the previous inputs with setInputValues, which updates cached values without
	 * touching oldCorrelations. Afterwards oldCorrelations describes the trial inputs while the
	 * stored decoration is the previous one.
	 */
	public void getCorrelations( int[] domainIndices, double[][] inputValues, double[] oldCorrelations )
	{
		// Copies are needed because the setters write into the input arrays in place.
		double[][] oldInputValues = new double[domainIndices.length][];
		for ( int index = 0; index < oldInputValues.length; index++ )
			oldInputValues[index] = ArrayUtils.copyArray(m_InputValues[domainIndices[index]]);

		setInputGetCorrelations(domainIndices, inputValues, oldCorrelations);

		setInputValues(domainIndices, oldInputValues);
	}

	public void getCorrelations( int domainIndex, double[] inputValues, double[] oldCorrelations )
	{
		// A negligible change returns at once and leaves oldCorrelations unchanged.
		if ( isInputChangeNegligible(m_InputValues[domainIndex], inputValues ) )
			return;

		double[] oldInputValues = ArrayUtils.copyArray(m_InputValues[domainIndex]);

		setInputGetCorrelations(domainIndex, inputValues, oldCorrelations);

		setInputValues(domainIndex, oldInputValues);
	}

	/**
	 * Trial inputs are applied one base site after another, so later deltas already include
	 * earlier changes; all base sites are restored only afterwards.
	 */
	public void getCorrelations( int[] baseSiteIndices, double[][][] inputValues, double[] oldCorrelations )
	{
		double[][][] oldInputValues = new double[inputValues.length][][];
		for ( int baseNum = 0; baseNum < baseSiteIndices.length; baseNum++ )
		{
			int baseSiteIndex = baseSiteIndices[baseNum];
			double[][] newInputValues = inputValues[baseNum];
			oldInputValues[baseNum] = getInputValuesForBaseSite(baseSiteIndex);
			setInputGetCorrelations(baseSiteIndex, newInputValues, oldCorrelations);
		}
		for ( int baseNum = 0; baseNum < baseSiteIndices.length; baseNum++ )
		{
			int baseSiteIndex = baseSiteIndices[baseNum];
			setInputValues(baseSiteIndex, oldInputValues[baseNum]);
		}

	}

	/**
	 * Each domain is applied in turn, with its correlation change added into oldCorrelations.
	 */
	public void setInputGetCorrelations( int[] domainIndices, double[][] inputValues, double[] oldCorrelations )
	{
		for ( int domainNum = 0; domainNum < domainIndices.length; domainNum++ )
		{
			int domainIndex = domainIndices[domainNum];
			if ( isDomainGlobal(domainIndex) )
				setGlobalInputGetCorrelations(domainIndex, inputValues[domainNum], oldCorrelations);
			else
				setSiteInputGetCorrelations(domainIndex, inputValues[domainNum], oldCorrelations);
		}
	}

	/**
	 * Each basis of the base site is applied as its own domain, in basis order.
	 */
	public void setInputGetCorrelations( int baseSiteIndex, double[][] inputValues, double[] oldCorrelations )
	{
		for ( int basisNum = 0; basisNum < inputValues.length; basisNum++ )
		{
			int domainIndex = getDomainIndex(baseSiteIndex, basisNum);
			setInputGetCorrelations(domainIndex, inputValues[basisNum], oldCorrelations);
		}
	}

	public void setInputGetCorrelations( int domainIndex, double[] inputValues, double[] oldCorrelations )
	{
		double[] returnArray = oldCorrelations;
		if ( isDomainGlobal(domainIndex) )
			setGlobalInputGetCorrelations(domainIndex, inputValues, returnArray);
		else
			setSiteInputGetCorrelations(domainIndex, inputValues, returnArray);
	}

	/**
	 * Same update as setInputValues for a site domain, except each changed cluster value also adds
	 * its change, times the getCorrelations scale, into returnArray. For example, 2 cells and 3
	 * prim clusters give a scale of 1/6, so a value rising from 0.3 to 0.9 adds 0.1.
	 */
	protected void setSiteInputGetCorrelations( int domainIndex, double[] inputValues, double[] returnArray )
	{
		if ( isInputChangeNegligible(m_InputValues[domainIndex], inputValues ) )
			return;

		System.arraycopy(inputValues, 0, m_InputValues[domainIndex], 0, inputValues.length);

		int baseSiteIndex = getBaseSiteIndex(domainIndex);
		refreshSiteOffsetsAndSpecies(baseSiteIndex);

		int primDomainIndex = getPrimDomainIndex(domainIndex);

		short[] superDomainImages = m_SuperImageByDomainIndex[domainIndex];
		short[] superDomainIndices = m_SuperIndexByDomainIndex[primDomainIndex];
		IFunction[] functions = m_FunctionsByPrimDomain[primDomainIndex];
		double[] outputValues = m_OutputValues[domainIndex];

		for ( int functNum = 0; functNum < functions.length; functNum++ )
		{
			double newOutput = functions[functNum].getValue(inputValues);
			double oldOutput = outputValues[functNum];
			outputValues[functNum] = newOutput;
			if ( oldOutput == 0.0 )
			{
				for ( int superImageIndex = 0; superImageIndex < superDomainImages.length; superImageIndex++ )
				{
					int imageNum = superDomainImages[superImageIndex];
					int superDomainIndex = superDomainIndices[superImageIndex];
					for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
					{
						double scaleFactor = 1.0 / ( m_BaseStructure.numPrimCells() * m_ActiveFunctionGroups[activeGroupIndex].getClusterGroup().numPrimClusters() );
						short[] clustIndices = m_ClusterIndices[activeGroupIndex][superDomainIndex][functNum];
						for ( int clustNum = 0; clustNum < clustIndices.length; clustNum++ )
						{
							int clustIndex = clustIndices[clustNum];
							double oldValue = m_ClusterValues[activeGroupIndex][imageNum][clustIndex];
							double newValue = slowCalculateValue(activeGroupIndex, imageNum, clustIndex);
							m_ClusterValues[activeGroupIndex][imageNum][clustIndex] = newValue;
							returnArray[activeGroupIndex] += (newValue - oldValue) * scaleFactor;
						}
					}
				}
			}
			else
			{
				double ratio = newOutput / oldOutput;
				for ( int superImageIndex = 0; superImageIndex < superDomainImages.length; superImageIndex++ )
				{
					int imageNum = superDomainImages[superImageIndex];
					int superDomainIndex = superDomainIndices[superImageIndex];
					for ( int activeGroupIndex = 0; activeGroupIndex < m_ActiveFunctionGroups.length; activeGroupIndex++ )
					{
						double scaleFactor = 1.0 / ( m_BaseStructure.numPrimCells() * m_ActiveFunctionGroups[activeGroupIndex].getClusterGroup().numPrimClusters() );
						short[] clustIndices = m_ClusterIndices[activeGroupIndex][superDomainIndex][functNum];
						for ( int clustNum = 0; clustNum < clustIndices.length; clustNum++ )
						{
							int clustIndex = clustIndices[clustNum];
							// value times (ratio - 1) is the new value minus the old one, added
							// before the value itself is rescaled.
							returnArray[activeGroupIndex] += m_ClusterValues[activeGroupIndex][imageNum][clustIndex] * (ratio - 1.0) * scaleFactor;
							m_ClusterValues[activeGroupIndex][imageNum][clustIndex] *= ratio;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves every cached CE base position from the old global values to the current ones through
	 * the descriptor, without recomputing the position from the structure.
	 */
	protected void updateSiteData( int globalDescriptorIndex, double[][] oldValues )
	{
		IGlobalDescriptor globalDescriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorIndex);
		double[][] newValues = m_GlobalInputValues[globalDescriptorIndex];

		for ( int baseSiteNum = 0; baseSiteNum < m_CEBaseCartArrays.length; baseSiteNum++ )
			globalDescriptor.changeCEBaseCart(m_CEBaseCartArrays[baseSiteNum], oldValues, newValues);
	}

	/**
	 * Same update as setGlobalInputValues, except each changed cluster value adds its scaled
	 * change into oldCorrelations, so that array tracks getCorrelations.
	 */
	protected void setGlobalInputGetCorrelations( int domainIndex, double[] inputValues, double[] oldCorrelations )
	{
		if ( isInputChangeNegligible(m_InputValues[domainIndex], inputValues ) )
			return;

		int globalDomainIndex = getGlobalDomainIndex(domainIndex);
		int globalDescriptorIndex = m_GlobalDescriptorIndices[globalDomainIndex];
		double[][] oldValues = ArrayUtils.copyArray(m_GlobalInputValues[globalDescriptorIndex]);

		System.arraycopy(inputValues, 0, m_InputValues[domainIndex], 0, inputValues.length);

		updateSiteData(globalDescriptorIndex, oldValues);

		IFunction[] functions = m_FunctionsByGlobalDomain[globalDomainIndex];
		double[] outputValues = m_OutputValues[domainIndex];
		int numImages = m_BaseStructure.numPrimCells();

		for ( int functNum = 0; functNum < functions.length; functNum++ )
		{
			double newOutput = functions[functNum].getValue(inputValues);
			double oldOutput = outputValues[functNum];
			outputValues[functNum] = newOutput;

			short[] functGroupIndices = m_FunctionGroupsByGlobalDomain[globalDomainIndex][functNum];
			if ( oldOutput == 0.0 )
			{
				for ( int groupNum = 0; groupNum < functGroupIndices.length; groupNum++ )
				{
					int activeGroupIndex = functGroupIndices[groupNum];
					double scaleFactor = 1.0 / (m_BaseStructure.numPrimCells() * m_ActiveFunctionGroups[activeGroupIndex].getClusterGroup().numPrimClusters());
					for ( int imageNum = 0; imageNum < numImages; imageNum++ )
					{
						double[] clusterValues = m_ClusterValues[activeGroupIndex][imageNum];
						for ( int clustIndex = 0; clustIndex < clusterValues.length; clustIndex++ )
						{
							double newValue = slowCalculateValue(activeGroupIndex, imageNum, clustIndex);
							double oldValue = clusterValues[clustIndex];
							clusterValues[clustIndex] = newValue;
							oldCorrelations[activeGroupIndex] += (newValue - oldValue) * scaleFactor;
						}
					}
				}
			}
			else
			{
				double ratio = newOutput / oldOutput;
				for ( int groupNum = 0; groupNum < functGroupIndices.length; groupNum++ )
				{
					int activeGroupIndex = functGroupIndices[groupNum];
					double scaleFactor = 1.0 / (m_BaseStructure.numPrimCells() * m_ActiveFunctionGroups[activeGroupIndex].getClusterGroup().numPrimClusters());
					for ( int imageNum = 0; imageNum < numImages; imageNum++ )
					{
						double[] clusterValues = m_ClusterValues[activeGroupIndex][imageNum];
						for ( int clustIndex = 0; clustIndex < clusterValues.length; clustIndex++ )
						{
							oldCorrelations[activeGroupIndex] += clusterValues[clustIndex] * (ratio - 1.0) * scaleFactor;
							clusterValues[clustIndex] *= ratio;
						}
					}
				}
			}
		}

	}

	public void setInputTolerance( double newTolerance )
	{
		// A larger tolerance makes setters skip more small changes, leaving cached values at the
		// previous input.
		m_InputTolerance = newTolerance;
	}

	public double getInputTolerance()
	{
		return m_InputTolerance;
	}

	/**
	 * Returns true when every component differs by no more than the tolerance. With 1e-7, a change
	 * of 5e-8 in each component counts as negligible, while 2e-7 in any one does not. The loop
	 * runs over oldValues' length, so newValues must be at least as long.
	 */
	public boolean isInputChangeNegligible( double[] oldValues, double[] newValues )
	{
		for ( int varNum = 0; varNum < oldValues.length; varNum++ )
		{
			if ( Math.abs(oldValues[varNum] - newValues[varNum]) > m_InputTolerance )
				return false;
		}
		return true;
	}

	/**
	 * The rows are stored by reference, so the global rows are pointed at the new arrays to
	 * restore the aliasing the global setters depend on, and then everything is rebuilt.
	 */
	public void setInputValues(double[][] inputValues )
	{
		System.arraycopy(inputValues, 0, m_InputValues, 0, inputValues.length);
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_GlobalInputValues.length; globalDescriptorNum++ )
		{
			for ( int basisNum = 0; basisNum < m_GlobalInputValues[globalDescriptorNum].length; basisNum++ )
				m_GlobalInputValues[globalDescriptorNum][basisNum] = m_InputValues[getDomainIndex(getGlobalDomainIndex(globalDescriptorNum, basisNum))];
		}
		refreshAllOutputData();
	}

	/**
	 * With a template, values are copied row by row into it, so each template row must be at least
	 * as long as the stored row; with null, a copy is returned.
	 */
	public double[][] getInputValues( double[][] template )
	{
		if ( template == null )
			return ArrayUtils.copyArray(m_InputValues);

		for ( int domainIndex = 0; domainIndex < m_InputValues.length; domainIndex++ )
			System.arraycopy(m_InputValues[domainIndex], 0, template[domainIndex], 0, m_InputValues[domainIndex].length);
		return template;
	}

	public void refreshFromHamiltonian()
	{
		// Rebuilds all cached outputs, cluster values and site data from the current inputs.
		refreshAllOutputData();
	}

	public int numActiveFunctionGroups()
	{
		return m_ActiveFunctionGroups.length;
	}

	public FunctionGroup getActiveFunctionGroup( int index )
	{
		return m_ActiveFunctionGroups[index];
	}

	public int numActiveDomains()
	{
		// Counts site domains and global domains together.
		return m_InputValues.length;
	}

	public int numSitesForBaseSite( int baseSiteNum )
	{
		return getSiteDescriptor(baseSiteNum).numSites();
	}

	public IFunctionDomain getDomain( int domainIndex )
	{
		if ( isDomainGlobal(domainIndex) )
		{
			int globalDomainIndex = getGlobalDomainIndex(domainIndex);
			int globalDescriptorIndex = m_GlobalDescriptorIndices[globalDomainIndex];
			int globalBasisIndex = m_GlobalBasisIndices[globalDomainIndex];
			// A global domain's domain object comes from its descriptor's basis; a site domain's
			// comes from the expansion by prim site and basis.
			return m_ClusterExpansion.getGlobalDescriptor(globalDescriptorIndex).getBasis(globalBasisIndex).getDomain();
		}
		else
		{
			int primDomainIndex = getPrimDomainIndex(domainIndex);
			int siteIndex = m_PrimSiteIndices[primDomainIndex];
			int basisIndex = m_PrimBasisIndices[primDomainIndex];
			return m_ClusterExpansion.getDomain(siteIndex, basisIndex);
		}
	}

	public IFunction[] getFunctions( int domainIndex )
	{
		if ( isDomainGlobal(domainIndex) )
		{
			int globalDomainIndex = getGlobalDomainIndex(domainIndex);
			// Returned as copies, so callers cannot change the registered function lists.
			return (IFunction[]) ArrayUtils.copyArray(m_FunctionsByGlobalDomain[globalDomainIndex]);
		}
		else
		{
			int primDomainIndex = getPrimDomainIndex(domainIndex);
			return (IFunction[]) ArrayUtils.copyArray(m_FunctionsByPrimDomain[primDomainIndex]);
		}

	}

	public double[][][] getGlobalInputValues()
	{
		double[][][] returnArray = new double[m_ClusterExpansion.numGlobalDescriptors()][][];
		for ( int globalDescriptorNum = 0; globalDescriptorNum < returnArray.length; globalDescriptorNum++ )
			returnArray[globalDescriptorNum] = getGlobalInputValues(globalDescriptorNum);
		return returnArray;
	}

	public double[][] getGlobalInputValues( int globalDescriptorNum )
	{
		IGlobalDescriptor globalDescriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
		double[][] returnArray = new double[globalDescriptor.numBases()][];
		for ( int basisNum = 0; basisNum < globalDescriptor.numBases(); basisNum++ )
		{
			int globalDomainIndex = getGlobalDomainIndex(globalDescriptorNum, basisNum);
			int domainIndex = getDomainIndex(globalDomainIndex);
			// Each row is copied, so callers cannot reach the live input arrays through it.
			returnArray[basisNum] = ArrayUtils.copyArray(m_InputValues[domainIndex]);
		}
		return returnArray;
	}

	public Coordinates getSiteCoordinates( int baseSiteIndex, int siteIndex )
	{
		Coordinates baseSite = getRealBase(baseSiteIndex);
		// Real site position is the real base plus the real offset of that descriptor site.
		return baseSite.translateBy(getRealCartOffset(baseSiteIndex, siteIndex), CartesianBasis.getInstance());
	}

	public Coordinates getCESiteCoordinates( int baseSiteIndex, int siteIndex )
	{
		Coordinates base = getCEBase(baseSiteIndex);
		// The offset is converted from real back to the CE frame before it is added to the cached
		// CE base.
		double[] realCartOffset = getRealCartOffset(baseSiteIndex, siteIndex);
		realCartOffsetToCE(realCartOffset);
		return base.translateBy(realCartOffset, CartesianBasis.getInstance());
	}

	public Species getSiteSpecies( int baseSiteIndex, int siteIndex )
	{
		return m_SiteSpecies[baseSiteIndex][siteIndex];
	}

	public double[][] getInputValuesForBaseSite( int baseSiteIndex )
	{
		SiteDescriptor descriptor = getSiteDescriptor(baseSiteIndex);
		double[][] returnArray = new double[descriptor.numBases()][];
		for ( int basisNum = 0; basisNum < returnArray.length; basisNum++ )
		{
			int domainIndex = getDomainIndex(baseSiteIndex, basisNum);
			// Unlike getQuickInputValuesForBaseSite, each row is copied.
			returnArray[basisNum] = ArrayUtils.copyArray(m_InputValues[domainIndex]);
		}
		return returnArray;
	}

	//Does not copy the array
	protected double[][] getQuickInputValuesForBaseSite( int baseSiteNum )
	{
		// Rows are the live input arrays, so writes through the returned rows change the stored
		// inputs.
		SiteDescriptor descriptor = getSiteDescriptor(baseSiteNum);
		double[][] returnArray = new double[descriptor.numBases()][];
		for ( int basisNum = 0; basisNum < returnArray.length; basisNum++ )
		{
			int domainIndex = getDomainIndex(baseSiteNum, basisNum);
			returnArray[basisNum] = m_InputValues[domainIndex];
		}
		return returnArray;
	}

	public double[] getInputValues( int domainIndex )
	{
		return ArrayUtils.copyArray(m_InputValues[domainIndex]);
	}

	public FullClusterExpansion getClusterExpansion()
	{
		return m_ClusterExpansion;
	}

	/////////////////////////////////////////////////
	//
	// Descriptor Translations
	//
	/////////////////////////////////////////////////

	public Coordinates defaultBaseToReal( Coordinates base )
	{
		// Applies each global descriptor in index order, each with its own current values, passing
		// on the coordinates from the previous one; the other translation methods below chain the
		// descriptors the same way.
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			base = descriptor.defaultBaseToReal(base, m_GlobalInputValues[globalDescriptorNum]);
		}
		return base;
	}

	public Coordinates defaultBaseToCE( Coordinates base )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			base = descriptor.defaultBaseToCE(base, m_GlobalInputValues[globalDescriptorNum]);
		}
		return base;
	}

	public Vector ceGradientToReal( double[] cartesianOffset, Vector gradient )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			gradient = descriptor.ceGradientToReal(cartesianOffset, gradient, m_GlobalInputValues[globalDescriptorNum]);
		}
		return gradient;
	}

	public Vector realGradientToCE( double[] cartesianOffset, Vector gradient )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			gradient = descriptor.realGradientToCE(cartesianOffset, gradient, m_GlobalInputValues[globalDescriptorNum]);
		}
		return gradient;
	}

	public Vector[] ceLatticeToReal( Vector[] latticeVectors, boolean[] isVectorPeriodic )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			latticeVectors = descriptor.ceLatticeToReal(latticeVectors, isVectorPeriodic, m_GlobalInputValues[globalDescriptorNum]);
		}
		return latticeVectors;
	}

	public Vector[] realLatticeToCE( Vector[] latticeVectors, boolean[] isVectorPeriodic )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			latticeVectors = descriptor.realLatticeToCE(latticeVectors, isVectorPeriodic, m_GlobalInputValues[globalDescriptorNum]);
		}
		return latticeVectors;
	}

	public IStructureData realStructureToCE( IStructureData structure )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			structure = descriptor.realStructureToCE(structure, m_GlobalInputValues[globalDescriptorNum]);
		}
		return structure;
	}

	public IStructureData ceStructureToReal( IStructureData structure )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			structure = descriptor.ceStructureToReal(structure, m_GlobalInputValues[globalDescriptorNum]);
		}
		return structure;
	}

	public void ceCartOffsetToReal( double[] cartOffset )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			// The offset array is modified in place by each descriptor in turn.
			descriptor.ceCartOffsetToReal(cartOffset, m_GlobalInputValues[globalDescriptorNum]);
		}
	}

	public void realCartOffsetToCE( double[] cartOffset )
	{
		for ( int globalDescriptorNum = 0; globalDescriptorNum < m_ClusterExpansion.numGlobalDescriptors(); globalDescriptorNum++ )
		{
			IGlobalDescriptor descriptor = m_ClusterExpansion.getGlobalDescriptor(globalDescriptorNum);
			// Works in place like ceCartOffsetToReal, with each descriptor applying the opposite
			// conversion.
			descriptor.realCartOffsetToCE(cartOffset, m_GlobalInputValues[globalDescriptorNum]);
		}
	}
}
