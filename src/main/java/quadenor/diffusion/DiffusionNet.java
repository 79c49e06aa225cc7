package quadenor.diffusion;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import quadenor.Species;
import quadenor.engine.IContinuousFunctionState;
import quadenor.engine.minimizer.CGMinimizer;
import quadenor.engine.minimizer.ILinearMinimizer;
import quadenor.io.app.log.Status;
import quadenor.io.app.param.ParameterParser;
import quadenor.io.app.param.Parameters;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.location.symmetry.operations.SymmetryOperation;
import quadenor.model.spline.AbstractCubicSplineFit;
import quadenor.model.spline.ClampedCubicSplineInterpolation;
import quadenor.model.spline.NaturalCubicSplineInterpolation;
import quadenor.potential.functions.IScalarField;
import quadenor.potential.functions.ScalarFieldWrapper;
import quadenor.potential.grid.GridTemplate;
import quadenor.potential.grid.GriddedScalarField;
import quadenor.potential.grid.ScalarGrid;
import quadenor.structure.BravaisLattice;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.IOUtils;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayUtils;

/**
 * This class represents a diffusion network computed from a function. It
 * supports finding minimum energy paths through the network, and calculating
 * continuous diffusion trajectories between adjacent stable sites (minima).
 * </p><p>
 * DiffusionNet can be initialized either from a gridded scalar field, or from
 * the output of a VASP NEB run.
 *
 */
public class DiffusionNet {

    private IScalarField m_Function;

    // A list of all the diffusion sites (minima) in the net
    private Site[] m_AllSites = new Site[0];

    // A list of all the hops in the network.
    private Hop[] m_Hops = new Hop[0];

    // Orbits of symmetrically equivalent diffusion sites and hops.
    private Site[][] m_SiteOrbits = new Site[0][];
    private Hop[][] m_HopOrbits = new Hop[0][];

    /**
     * Reference to the enclosing net, used by Hop.initializeHopSites to look up existing sites.
     */
    private DiffusionNet m_DiffusionNet = this;

    private Site m_MostStableSite;
    private Path m_LikelyDiffusionPath;

    private Path m_FastDiffusionPath;

    private Params m_Params;
    private double m_EnergyTolerance;
    private double m_NodeTolerance;
    private double m_InitPathStep;
    private double m_MinPathStep;
    private double m_MaxPathStep;
    private double m_SiteGradMagCutoff;

    final private SpaceGroup m_SpaceGroup;

    /**
     * Creates a hop network from a gridded scalar field. Default user
     * parameters are used.
     */
    public DiffusionNet(GriddedScalarField appliedFunction) {
        m_Function = appliedFunction.getFunction();
        // Set before building, because hop construction reads getSpaceGroup.
        m_SpaceGroup = m_Function.getSpaceGroup();
        m_Params = new Params(new Parameters(new String[0]));
        // Must run before any hop is built, since hops read the cached tolerances and step sizes.
        cacheParams();
        buildFromGridFunction(appliedFunction);
    }

    /**
     * Creates a DiffusionNet from the output of a VASP NEB run.
     */
    public DiffusionNet(String vaspNEBRootDir) {
        // With no function, ProximityHop interpolates its values linearly between the two site
        // values.
        m_Function = null;
        m_Params = new Params(new Parameters(new String[0]));
        cacheParams();

        // First create the site-independent space group.
        PRIM emptyPOSCAR = new PRIM(vaspNEBRootDir + "/empty/CONTCAR");
        Structure emptyStructure = new Structure(emptyPOSCAR);
        m_SpaceGroup = emptyStructure.getDefiningSpaceGroup();

        // Now build the sites and hops.
        try {
            buildFromVASPNEB(vaspNEBRootDir);
        } catch (IOException e) {
            throw new RuntimeException("Error building hops from VASP output.", e);
        }
    }
    
    /**
     * Same as DiffusionNet(GriddedScalarField appliedFunction) but (possibly) a 
     * different initialization params file.
     */
    public DiffusionNet(GriddedScalarField appliedFunction, Params params) {
        m_Function = appliedFunction.getFunction();
        m_SpaceGroup = m_Function.getSpaceGroup();
        m_Params = params;
        cacheParams();
        buildFromGridFunction(appliedFunction);    	
    }

    /**
     * Gets frequently used params.
     */
    protected void cacheParams() {
        m_EnergyTolerance = m_Params.getEnergyTolerance();
        m_NodeTolerance = m_Params.getStationaryPointTolerance();
        m_InitPathStep = m_Params.getInitPathStep();
        m_MinPathStep = m_Params.getMinPathStep();
        m_MaxPathStep = m_Params.getMaxPathStep();
        m_SiteGradMagCutoff = m_Params.getSiteGradMagCutoff();
    }

    /**
     * This method creates the DiffusionNet from the output of a VASP NEB run.
     * The directory structure for each hop should resemble this: hopDir/00/
     * hopDir/01/ hopDir/02/ ... hopDir/initialCONTCAR hopDir/finalCONTCAR
     */
    protected void buildFromVASPNEB(String vaspNEBRootDir) throws IOException {
        // Java leaves the listFiles order unspecified, so hop numbering follows the file system. A
        // root that is not a directory yields null.
        File[] hops = new File(vaspNEBRootDir).listFiles();
        for(int hopNum = 0; hopNum < hops.length; hopNum++) {
            File hopDir = hops[hopNum];
            if(hopDir.isDirectory()) {
                String firstStepPath = hopDir.getCanonicalPath() + "/00";
                // Only subdirectories that contain an "00" image directory are treated as hops.
                if(new File(firstStepPath).exists()) {
                    Status.detail("Adding hop " + hopNum + ".");
                    addHop(new VASPHop(hopDir.getCanonicalPath()));
                }
            }
        }
        Status.basic("Added " + m_Hops.length + " hops.");
        // Proximity hops are linked before symmetrizing, so symmetry also copies them.
        linkCloseSites();
        symmetrize();
    }

    /**
     * This method builds the diffusion net from a gridded site function.
     */
    protected void buildFromGridFunction(GriddedScalarField appliedFunction) {
        // Initialize local variables.
        GridTemplate template = appliedFunction.getTemplate();
        BravaisLattice lattice = template.getLattice();
        IScalarField function = appliedFunction.getFunction();

        // Add hops.
        int numNewSites = 0;
        for(int siteNum = 0; siteNum < appliedFunction.numSaddlePoints(); siteNum++) {

            // Construct the coordinates of candidate saddle point.
            Coordinates coords = appliedFunction.getSaddlePoint(siteNum);
            Status.detail("Adding hop " + ++numNewSites + ".");

            // Translate the coordinates to just those in the lattice
            coords = lattice.hardRemainder(coords);

            // Create a hop from the candidate saddle point.
            Hop hop = null;
            if(m_Params.useGridHop()) {
                hop = new GridHop(appliedFunction, coords);
            } else {
                hop = new GradHop(function, coords);
            }
            // A hop is rejected when its two descents meet the same minimum; the site list stays
            // unchanged.
            if(!addHop(hop)) {
                Status.detail("  Invalid barrier -- could not find diffusion hop.");
            }
        }

        // Add hops generated from symmetry and proximity
        Status.basic("Added " + m_Hops.length + " hops.");
        int numNewHops = linkCloseSites();
        numNewHops = symmetrize();
    }

    /**
     * Gets the parameter set that the net was built with.
     */
    public Params getParams() {
        return m_Params;
    }

    /**
     * Returns the site located at the specified coordinates. If no site can be
     * found at the coordinates, returns null.
     */
    public Site getSite(Coordinates coords) {
        // Get the space group.
        SpaceGroup spaceGroup = getSpaceGroup();

        // Try to find the site in the net.
        for(int siteNum = 0; siteNum < m_AllSites.length; siteNum++) {
            Site site = m_AllSites[siteNum];
            Coordinates knownCoords = site.getCoordinates();
            // The first site within m_NodeTolerance of any translational image of coords is
            // returned.
            if(spaceGroup.getLattice().areTranslationallyEquivalent(coords, knownCoords, m_NodeTolerance)) {
                return site;
            }
        }

        // If the site wasn't found, return null.
        return null;
    }

    /**
     * Returns an array containing all the hops whose barrier coordinates are
     * translationally equivalent to those passed in.
     */
    public Hop[] getHops(Coordinates barrierCoords) {
        SpaceGroup spaceGroup = getSpaceGroup();
        Hop[] returnArray = new Hop[0];
        for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
            Hop hop = m_Hops[hopNum];
            Coordinates knownCoords = hop.getBarrierCoords();
            if(spaceGroup.getLattice().areTranslationallyEquivalent(barrierCoords, knownCoords, m_NodeTolerance)) {
                returnArray = (Hop[]) ArrayUtils.appendElement(returnArray, hop);
            }
        }
        return returnArray;
    }

    /**
     * Returns the function that the net was created from.
     */
    public IScalarField getScalarField() {
        return m_Function;
    }

    /**
     * Returns the space group of the system.
     */
    public SpaceGroup getSpaceGroup() {
        return m_SpaceGroup;
    }

    /**
     * Returns the diffusion net site with this index.
     */
    public Site getSite(int siteNum) {
        return m_AllSites[siteNum];
    }

    /**
     * Return the orbit number for a specified site.
     */
    public int getOrbitForSite(int siteNum) {
        return m_AllSites[siteNum].getOrbit();
    }

    /**
     * Returns an array of all the hops in the specified orbit.
     */
    public Hop[] getHopsInOrbit(int orbitNum) {
        return (Hop[]) ArrayUtils.copyArray(m_HopOrbits[orbitNum]);
    }

    /**
     * Returns an array of all the sites in the specified orbit.
     */
    public Site[] getSitesInOrbit(int orbitNum) {
        return (Site[]) ArrayUtils.copyArray(m_SiteOrbits[orbitNum]);
    }

    /**
     * Returns a sample site in an orbit.
     */
    public Site getSampleSiteForOrbit(int orbitNum) {
        return m_SiteOrbits[orbitNum][0];
    }

    /**
     * Returns a sample hop in an orbit.
     */
    public Hop getSampleHopForOrbit(int orbitNum) {
        return m_HopOrbits[orbitNum][0];
    }

    /**
     * This method can be used to visualize the diffusion net in a structure by
     * populating sites specified by the net with (typically) dummy species.
     * Each site position and/or barrier position will be populated with
     * respective species. The entire net can be populated. The sites close to
     * barrier will be placed with <maxNetSpacing> resolution. Stride between
     * neighboring net pixel will be chosen so that distance between them will
     * not exceed <maxNetSpacing>.
     */
    public Structure populateStructure(
            IStructureData baseStructure,
            Species siteSpecies,
            Species barrierSpecies,
            Species netSpecies,
            boolean showBarrierDirection,
            double maxNetSpacing) {
        BravaisLattice lattice = getSpaceGroup().getLattice();
        StructureBuilder builder = new StructureBuilder(baseStructure);

        // Map the sites.
        if(siteSpecies != null) {
            for(int siteNum = 0; siteNum < m_AllSites.length; siteNum++) {
                Site site = m_AllSites[siteNum];
                if(!site.isBlocked()) {
                    Coordinates coords = m_AllSites[siteNum].getCoordinates();
                    coords = lattice.hardRemainder(coords);
                    builder.addSite(coords, siteSpecies);
                }
            }
        }

        // Mark the barrier positions.
        if(barrierSpecies != null) {
            for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
                Hop hop = m_Hops[hopNum];
                if(!hop.isBlocked()) {
                    Coordinates coords = hop.getBarrierCoords();
                    coords = lattice.hardRemainder(coords);
                    builder.addSite(coords, barrierSpecies);

                    // If we want to show barrier direction, add a FIRST STEP
                    // marker.
                    if(showBarrierDirection) {
                        // Both first steps get the barrier species, marking the direction of the
                        // trajectory through the barrier.
                        Coordinates forwardCoords = hop.getStep(0);
                        Coordinates endCoords = hop.getStep(1);

                        forwardCoords = lattice.hardRemainder(forwardCoords);
                        endCoords = lattice.hardRemainder(endCoords);

                        builder.addSite(forwardCoords, barrierSpecies);
                        builder.addSite(endCoords, barrierSpecies);
                    }
                }
            }
        }

        // Populate all of the net sites
        if(netSpecies != null) {
            for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
                Hop hop = m_Hops[hopNum];
                if(!hop.isBlocked()) {
                    int prevPointNum = 0;
                    // Trajectories are drawn from site 0. The starting point itself is never
                    // added; only thinned points are.
                    Coordinates lastKeeper = hop.getTrajectoryPoint(0, 0);
                    for(int pointNum = 1; pointNum < hop.numTrajectoryPoints(); pointNum++) {
                        Coordinates point = hop.getTrajectoryPoint(0, pointNum);
                        double distance = point.distanceFrom(lastKeeper);
                        if(distance > maxNetSpacing) {
                            // Same thinning as Path.getTrajectory: the point before the
                            // too-distant one is kept, so spacing stays within maxNetSpacing.
                            if(pointNum != prevPointNum + 1) {
                                pointNum--;
                            }
                            lastKeeper = hop.getTrajectoryPoint(0, pointNum);
                            prevPointNum = pointNum;
                            builder.addSite(lastKeeper, netSpecies);
                        }
                    }
                }
            }
        }

        return new Structure(builder);
    }

    /**
     * This method can also be used to visualize the diffusion net in a
     * structure by populating it with color-coded species between the value of
     * the most stable site and the specified barrier (relative to the most
     * stable site).
     */
    public Structure populateStructure(IStructureData baseStructure, double maxAllowedBarrier) {
        // Initialize the variables.
        StructureBuilder builder = new StructureBuilder(baseStructure);
        Species[] baseSpecies = new Species[0];
        for(int siteNum = 0; siteNum < builder.numDefiningSites(); siteNum++) {
            Species species = builder.getSiteSpecies(siteNum);
            if(!ArrayUtils.arrayContains(baseSpecies, species)) {
                baseSpecies = (Species[]) ArrayUtils.appendElement(baseSpecies, species);
            }
        }

        // Create a mapping of site values to species
        int numElementSteps = 25;
        Species[] energySpecMap = new Species[numElementSteps];
        // Picks 25 species by ascending atomic number, skipping any species already present in the
        // base structure, so energy markers stay distinguishable.
        int atomicNumber = 1;
        for(int energyIndex = 0; energyIndex < energySpecMap.length; energyIndex++) {
            Species species = Species.get(atomicNumber++);
            while(ArrayUtils.arrayContains(baseSpecies, species)) {
                species = Species.get(atomicNumber++);
            }
            energySpecMap[energyIndex] = species;
        }

        // Calculate the minimum and maximum energies that we populate the net
        // with.
        double minValue = getMostStableSite().getValue();
        double maxValue = Double.NEGATIVE_INFINITY;
        for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
            Hop hop = m_Hops[hopNum];
            // Hops whose barrier lies more than maxAllowedBarrier above the most stable site are
            // left out; the negated test keeps NaN barriers.
            if(!hop.isBlocked() && !(hop.getBarrierValue() - minValue > maxAllowedBarrier)) {
                maxValue = Math.max(maxValue, hop.getBarrierValue());
            }
        }
        Status.detail("Maximum barrier height for generated diffusion net is " + (maxValue - minValue) + ".");

        // Populate the structure.
        for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
            Hop hop = m_Hops[hopNum];
            if(!hop.isBlocked() && !(hop.getBarrierValue() - minValue > maxAllowedBarrier)) {
                for(int pointNum = 0; pointNum < hop.numTrajectoryPoints(); pointNum++) {
                    Coordinates point = hop.getTrajectoryPoint(0, pointNum);
                    double value = hop.getTrajectoryValue(0, pointNum);
                    // Example: min -2, max -1 and value -1.5 give ratio 0.5 and index floor(12.5)
                    // = 12. Values outside the range are clamped to 0 or 24. Equal min and max
                    // give NaN or infinity, which the cast and clamps turn into 0 or 24.
                    double ratio = (value - minValue) / (maxValue - minValue);
                    int specIndex = (int) Math.floor(ratio * numElementSteps);
                    specIndex = Math.max(specIndex, 0);
                    specIndex = Math.min(specIndex, numElementSteps - 1);

                    // Add the site.
                    builder.addSite(point, energySpecMap[specIndex]);
                }
            }

        }

        return new Structure(builder);
    }

    /**
     * Returns the number of orbits that hops in the diffusion net were
     * categorized into.
     */
    public int numHopOrbits() {
        return m_HopOrbits.length;
    }

    /**
     * Returns the number of orbits that sites in the diffusion net were
     * categorized into.
     */
    public int numSiteOrbits() {
        return m_SiteOrbits.length;
    }

    /**
     * Returns the hop with the specified index (including generated hops).
     */
    public Hop getHop(int hopNum) {
        return m_Hops[hopNum];
    }

    /**
     * Returns an array of all the hops in the net (including generated hops).
     */
    public Hop[] getAllHops() {
        return (Hop[]) ArrayUtils.copyArray(m_Hops);
    }

    /**
     * Returns the total number of unique sites in the net.
     */
    public int numSites() {
        return m_AllSites.length;
    }

    /**
     * Returns the total number of unique hops in the net (included generated
     * hops), without including reverse hops.
     */
    public int numHops() {
        return m_Hops.length;
    }

    /**
     * Adds a hop to the net.
     */
    protected boolean addHop(Hop hop) {
        // An invalid hop leaves both sites and the hop list untouched.
        if(!hop.isValid()) {
            return false;
        }
        // A site seen for the first time has index -1 and gets the next position in m_AllSites.
        // findMinPath sizes its arrays by m_AllSites.length and indexes them by getIndex, so each
        // index must equal the site's array position.
        for(int siteNum = 0; siteNum < 2; siteNum++) {
            Site site = hop.getSite(siteNum);
            // Site.addHop reads getBarrierValue, which builds the spline, so trajectory values and
            // fractions must be final before a hop is added.
            site.addHop(hop, siteNum);
            if(site.getIndex() < 0) {
                site.setIndex(m_AllSites.length);
                m_AllSites = (Site[]) ArrayUtils.appendElement(m_AllSites, site);
            }
        }
        m_Hops = (Hop[]) ArrayUtils.appendElement(m_Hops, hop);
        return true;
    }

    /**
     * This method creates hops between sites that are sufficiently close to
     * each other.
     */
    protected int linkCloseSites() {
        // Initialize the variables.
        double proximityCutoff = m_Params.getProximityToForceHop();
        Status.flow("Creating hops between sites within " + proximityCutoff + " of each other...");
        int numNewHops = 0;
        SpaceGroup spaceGroup = getSpaceGroup();

        // Link nearby sites.
        for(int siteNum = 0; siteNum < m_AllSites.length; siteNum++) {
            Site site = m_AllSites[siteNum];
            Coordinates siteCoords = site.getCoordinates();
            for(int prevSiteNum = 0; prevSiteNum < siteNum; prevSiteNum++) {
                Site prevSite = m_AllSites[prevSiteNum];
                Coordinates prevSiteCoords = prevSite.getCoordinates();
                // proximityCutoff is used as the equivalence tolerance, so sites within the cutoff
                // of any image of each other are linked. Each unordered pair is visited once.
                if(spaceGroup.getLattice().areTranslationallyEquivalent(siteCoords, prevSiteCoords, proximityCutoff)) {
                    Hop hop = new ProximityHop(site, prevSite);
                    if(addHop(hop)) {
                        numNewHops++;
                    }
                }
            }
        }

        // Return the number of new hops created.
        Status.basic("Found " + numNewHops + " hops.");
        Status.flow("Done creating hops between nearby sites.");
        return numNewHops;
    }

    /**
     * This method creates all hops between sites that are symmetrically
     * equivalent. Two site coordinates are considered symmetrically equivalent
     * if one can be transformed to the other by a symmetry operation in the
     * space group (up to translation).
     */
    protected int symmetrize() {
        Status.flow("Symmetrizing hops...");

        // Initialize the variables.
        SpaceGroup spaceGroup = getSpaceGroup();
        int numOrigHops = m_Hops.length;
        int numNewHops = 0;

        // Go through all the hops and find equivalent hops.
        for(int hopNum = 0; hopNum < numOrigHops + numNewHops; hopNum++) {
            Hop hop = m_Hops[hopNum];
            boolean badSym = false; // This is only true if we encounter hop directional problems
            for(int opNum = 0; opNum < spaceGroup.numOperations(); opNum++) {
                // Initialize the variables.
                Hop matchHop = null;
                SymmetryOperation operation = spaceGroup.getOperation(opNum);

                // Locate the barrier resulting from the hop.
                Coordinates oppedBarrier = operation.operate(hop.getBarrierCoords());

                // Now find a hop with a barrier at this location.
                double maximumDifference = 0.0;
                double minimumDifference = Double.POSITIVE_INFINITY;
                for(int hopNum2 = 0; hopNum2 < m_Hops.length; hopNum2++) {
                    Hop knownHop = m_Hops[hopNum2];
                    if(spaceGroup.getLattice().areTranslationallyEquivalent(oppedBarrier, knownHop.getBarrierCoords(), m_NodeTolerance)) {
                        Vector oppedVector = operation.operate(hop.getHopVector(0));
                        Vector knownVector = knownHop.getHopVector(0);
                        // Taking the smaller of the sum and difference accepts a matching hop that
                        // runs in the reverse direction. Known (1,0,0) and opped (-1,0,0) give
                        // delta 0.
                        double delta = Math.min(knownVector.add(oppedVector).length(), knownVector.subtract(oppedVector).length());

                        // For reporting after the loops below are over.
                        maximumDifference = Math.max(maximumDifference, delta);
                        minimumDifference = Math.min(minimumDifference, delta);

                        // Test if this is a hop that is from the symmetry
                        // operation.
                        if(delta < m_NodeTolerance * 2.0) {
                            // Now we have the corresponding hop
                            // that arises as a result of the
                            // symmetry operation.
                            if(hop.getOrbitNum() < 0) {
                                // The first match supplies the orbit. Under the identity operation
                                // a hop matches itself, which leaves -1 in place until the
                                // new-orbit step below.
                                hop.setOrbitNum(knownHop.getOrbitNum());
                            }
                            matchHop = knownHop;
                        }
                    }
                }

                // If we didn't find a hop corresponding to the symmetry opped
                // hop, add it.
                if(matchHop == null) {
                    // If we get here, it means we've run into symmetry problems.
                    if(maximumDifference > m_NodeTolerance * 2.) {
                        Status.warning("Symmetrically equivalent saddle points did not yield symmetrically equivalent trajectories!  "
                                + "Adding multiple hops for single barrier.  "
                                + "Maximum endpoint difference = " + maximumDifference
                                + ", minimum: " + minimumDifference
                                + ".");
                    }

                    // Applying symmetry operations to a symmetry-generated
                    // hop could yield a new hop, which can cause a lot of
                    // problems. If we arrive at this situation, remember it
                    // and stop symmetrizing any more hops.
                    if(hopNum >= numOrigHops) {
                        Status.warning("Applying symmetry operations to symmetry-generated hop yielded a new hop.  "
                                + "No more hops will be generated by symmetry due to "
                                + "inconsistent symmetry operations.");
                        badSym = true;
                        break;
                    }

                    // Add the new hop ...
                    matchHop = new SymmetryHop(hop, operation);
                    if(addHop(matchHop)) {
                        numNewHops++;
                    }
                }
            }
            if(badSym) {
                break;
            }
            // A hop that matched no earlier orbit starts a new one. The orbit's member array
            // starts empty and is filled in the pass below.
            if(hop.getOrbitNum() < 0) {
                hop.setOrbitNum(m_HopOrbits.length);
                m_HopOrbits = (Hop[][]) ArrayUtils.appendElement(m_HopOrbits, new Hop[0]);
            }
        }

        // Now organize all the hops based on orbit
        for(int hopNum = 0; hopNum < m_Hops.length; hopNum++) {
            Hop hop = m_Hops[hopNum];
            int orbitNum = hop.getOrbitNum();
            // Membership lists are built only after every orbit number is known. A SymmetryHop
            // reports its base hop's orbit.
            m_HopOrbits[orbitNum] = (Hop[]) ArrayUtils.appendElement(m_HopOrbits[orbitNum], hop);
        }


        // Finally, assign orbit numbers to all the sites.
        for(int siteNum = 0; siteNum < m_AllSites.length; siteNum++) {
            Site site = m_AllSites[siteNum];
            Coordinates siteCoords = site.getCoordinates();
            boolean match = false;
            for(int orbitNum = 0; orbitNum < m_SiteOrbits.length; orbitNum++) {
                // The first site in each orbit is its representative. Sites are compared under any
                // space-group operation, not only translations.
                Site knownSite = m_SiteOrbits[orbitNum][0];
                if(spaceGroup.areSymmetricallyEquivalent(siteCoords, knownSite.getCoordinates(), m_NodeTolerance)) {
                    m_SiteOrbits[orbitNum] = (Site[]) ArrayUtils.appendElement(m_SiteOrbits[orbitNum], site);
                    site.setOrbit(orbitNum);
                    match = true;
                    break;
                }
            }

            if(!match) {
                site.setOrbit(m_SiteOrbits.length);
                m_SiteOrbits = (Site[][]) ArrayUtils.appendElement(m_SiteOrbits, new Site[]{site});
            }
        }

        // Return the number of new hops created
        Status.basic("Found " + numNewHops + " hops.");
        Status.flow("Done symmetrizing hops.");
        return numNewHops;
    }

    /**
     * Returns the most stable unblocked site in the net, or null if there are
     * no such sites.
     */
    public Site getMostStableSite() {
        // Cached on first call. Blocking or unblocking sites afterwards does not refresh it.
        if(m_MostStableSite == null) {
            double minValue = Double.POSITIVE_INFINITY;
            for(int siteNum = 0; siteNum < m_AllSites.length; siteNum++) {
                Site site = m_AllSites[siteNum];
                if(!site.isBlocked() && site.getValue() < minValue) {
                    minValue = site.getValue();
                    m_MostStableSite = site;
                }
            }
        }
        return m_MostStableSite;
    }

    /**
     * Returns the path that has lower barriers than any other path on the net.
     */
    public Path getFastDiffusionPath() {
        // Only a non-null result is cached, so a failed search is repeated on the next call.
        if(m_FastDiffusionPath == null) {
            // Go through all the orbits to find the one with the lowest barrier
            // height.
            double minBarrier = Double.POSITIVE_INFINITY;
            for(int orbitNum = 0; orbitNum < numSiteOrbits(); orbitNum++) {
                // Get a representative site in the orbit
                Site site = getSampleSiteForOrbit(orbitNum);

                // Remember to error check!
                if(site == null) {
                    Status.error("No stable sites were found in diffusion net! "
                            + m_Hops.length + " hops were found.");
                    return null;
                }

                // Now find the minimum path through this site.
                Path path = getMinEnergyPath(site);
                if(path == null) {
                    Status.warning("No diffusion path was found from site at Cartesian coordinates: "
                            + site.getCoordinates().toCartesianString());
                } else {
                    double barrier = path.getMaxValue() - path.getMinValue();
                    if(barrier < minBarrier) {
                        m_FastDiffusionPath = path;
                        minBarrier = barrier;
                    }
                }
            }
        }

        return m_FastDiffusionPath;
    }

    /**
     * Returns a 'likely path' through the site network. This path is generated
     * by finding the path that has lowest barriers if you start at the most
     * stable site (i.e. there may be paths that start at saddle points that are
     * lower, but none start at sites that are more stable, giving rise to the
     * term 'likely path').
     */
    public Path getLikelyDiffusionPath() {
        if(m_LikelyDiffusionPath == null) {
            Site stableSite = getMostStableSite();
            if(stableSite == null) {
                Status.error("No stable sites were found in diffusion net! "
                        + m_Hops.length + " hops were found.");
                return null;
            }

            m_LikelyDiffusionPath = getMinEnergyPath(stableSite);
        }
        return m_LikelyDiffusionPath;
    }

    /**
     * Returns the minimum energy path that is found starting from this site.
     * This path may not be optimal because it does not consider paths that
     * start at sites that are less stable than this.
     */
    public Path getMinEnergyPath(Site endPoint) {
        // Initialize the path exploration local variables.
        int[] seenSites = new int[m_AllSites.length];
        Arrays.fill(seenSites, -1);
        // Marks the starting site as reached at node 0, matching findMinPath's numbering, where
        // the first hop is node 1.
        seenSites[endPoint.getIndex()] = 0;
        ArrayList[] exploredSites = new ArrayList[m_AllSites.length];
        ArrayList[] exploredPathLengths = new ArrayList[m_AllSites.length];
        for(int siteNum = 0; siteNum < exploredSites.length; siteNum++) {
            exploredSites[siteNum] = new ArrayList<Coordinates>();
            exploredPathLengths[siteNum] = new ArrayList<Integer>();
        }

        // Initialize the minimum path variables.
        Path minPath = null;

        // Go through all the hops from this site to find the minimum energy
        // path.
        for(int hopNum = 0; hopNum < endPoint.numHops(); hopNum++) {
            PathNode nextNode = new PathNode(endPoint, hopNum, null);
            // Hops are sorted by barrier, and a hop whose barrier already exceeds the best path's
            // maximum cannot lead to a lower path. The negated comparison also lets a NaN barrier
            // through.
            if(minPath == null || !(minPath.getMaxValue() < nextNode.getHop().getBarrierValue())) {
                minPath = findMinPath(nextNode, seenSites,
                        exploredSites, exploredPathLengths,
                        minPath,
                        nextNode.getHop().getBarrierValue());
            }
        }

        // Set path parameters and return it.
        return minPath;
    }

    /**
     * A recursive function used to find a minimum energy path through the site
     * network. The function is normally called from getMinEnergyPath(site).
     * Note that the minimum energy path may not be optimal because it does not
     * explore paths that start at sites that are less stable than this site.
     */
    protected Path findMinPath(PathNode lastNode, int[] seenInThisPath, ArrayList<Coordinates>[] exploredSites,
            ArrayList<Integer>[] exploredPathLengths, Path minPath, double maxValueSoFar) {
        // Initialize some common local variables.
        Site thisSite = lastNode.getNextSite();
        int thisSiteIndex = thisSite.getIndex();

        // If we've already visited this site, then we've found a loop and we
        // should head home. We use special logic for the loops, as we want to
        // trim down the loop up and get the shortest path in order to find the
        // lowest-energy path through the loop.
        if(seenInThisPath[thisSiteIndex] >= 0) {
            // Initialize some return variables.
            PathNode headNode = lastNode.getHeadNode();
            Site headSite = headNode.getInitialSite();

            // Now figure out where we need to back up to.
            int postBranchNodeNum = seenInThisPath[thisSiteIndex] + 1;
            PathNode postBranchNode = lastNode;
            PathNode preBranchNode = lastNode.getPrevNode();
            while(postBranchNode.getNodeNum() != postBranchNodeNum) {
                postBranchNode = preBranchNode;
                preBranchNode = preBranchNode.getPrevNode();
            }

            // Remember that postBranchNode is stepping out of the branch (the
            // same site before and after), and preBranchNode has a total vector
            // that represents entry into the branch.
            Vector branchVector = preBranchNode == null ? Vector.getZero3DVector() : preBranchNode.getTotalVector();
            Vector totalVector = lastNode.getTotalVector();
            totalVector = totalVector.subtract(branchVector);

            // If there's no loop to remove, then quit gracefully.
            if(totalVector.length() > CartesianBasis.getPrecision()) {
                // If there's already a minimum path, then we should check to
                // see if we're going to end up stepping into the branch that we
                // just exited. Recall that this is a real possibility,
                // especially if the site where we came into the loop is more
                // stable than the site where we exited, and the barrier
                // connecting the exit site to the rest of the pathway forces us
                // to re-enter the loop.
                if(minPath != null) {
                    // First check to see if the path that we're returning will
                    // quickly enter this loop again.
                    Hop lastHop = lastNode.getHop();
                    // Only hops sorted before the one the loop left by are checked, since those
                    // were already tried from this site. If the closing hop is one of them, the
                    // loop re-enters through an explored route and the current best path is
                    // returned instead.
                    for(int hopNum = 0; hopNum < postBranchNode.getHopNumForInitialSite(); hopNum++) {
                        // If the path that we're thinking of returning involves
                        // stepping out of the loop, then immediately stepping
                        // back into the loop, then don't return it. This
                        // indicates that we should continue along the path
                        // instead.
                        if(lastHop == thisSite.getHop(hopNum)) {
                            return minPath;
                        }
                    }
                }

                // The exclusion of re-entering paths is automatic when we apply
                // our criteria for path selection. That is, now we determine if
                // we will return the path that we just traversed, or if we will
                // return a previously identified lower-energy path. In order to
                // fairly compare the path energies, we must follow the rules
                // listed here:
                // 1) If the max barrier of the current path is the same as the
                // minPath and the current path is shorter, return the current
                // path.
                // 2) If the max barrier of the current path is less than
                // minPath, return the current path.
                Hop pathHops[] = lastNode.getPath();
                Hop branchHops[] = preBranchNode == null ? new Hop[0] : preBranchNode.getPath();
                int totalHops = pathHops.length + branchHops.length;
                // The earlier path wins unless the new one is lower by more than
                // m_EnergyTolerance, or lies within the tolerance and has strictly fewer hops.
                // Example with tolerance 1E-3: a best max of -0.500 against a new max of -0.5005
                // with the same hop count keeps the best path.
                if(minPath != null
                        && maxValueSoFar > minPath.getMaxValue() - m_EnergyTolerance
                        && minPath.numHops() <= totalHops) {
                    return minPath;
                }

                // If we get to here, it means we have decided to return the
                // path that we just explored.
                Hop allPathHops[] = new Hop[pathHops.length + branchHops.length];
                // getPath lists hops newest first. The branch hops are reversed into the front of
                // the array, and the pathHops entries follow behind them in the order getPath
                // gives.
                System.arraycopy(pathHops, 0, allPathHops, branchHops.length, pathHops.length);
                for(int hopNum = 0; hopNum < branchHops.length; hopNum++) {
                    allPathHops[branchHops.length - hopNum - 1] = branchHops[hopNum];
                }
                minPath = new Path(headSite, allPathHops);
                return minPath;
            } else {
                return minPath;
            }
        }

        // Check to see if this exact path has come close to any of these sites
        // before and whether it took fewer steps to do so.
        Coordinates head = lastNode.getTotalVector().getHead();
        int length = lastNode.getNodeNum();
        ArrayList<Coordinates> exploredImages = exploredSites[thisSiteIndex];
        ArrayList<Integer> pathLengths = exploredPathLengths[thisSiteIndex];
        for(int siteNum = 0; siteNum < exploredImages.size(); siteNum++) {
            Coordinates image = exploredImages.get(siteNum);
            int pathLength = pathLengths.get(siteNum).intValue();
            // exploredSites and exploredPathLengths are shared by every top-level call from
            // getMinEnergyPath. A site image already reached in at most as many hops is therefore
            // never expanded again, even from a different first hop. The head of the total vector
            // identifies which lattice image of the site this path reached.
            if(image.isCloseEnoughTo(head) && pathLength <= length) {
                return minPath;
            }
        }
        exploredImages.add(head);
        pathLengths.add(new Integer(length));
        // Marks this site as on the current path, using the node number that reached it. The loop
        // check above reads this marker to find where a loop starts.
        seenInThisPath[thisSiteIndex] = lastNode.getNodeNum();

        // Go through all of the hops available from this site.
        double maxMinPathValue = Double.POSITIVE_INFINITY;
        int numMinPathHops = Integer.MAX_VALUE;
        for(int hopNum = 0; hopNum < thisSite.numHops(); hopNum++) {
            // If we have encountered a new minPath, then update our barrier
            // comparison value.
            if(minPath != null) {
                maxMinPathValue = minPath.getMaxValue();
                numMinPathHops = minPath.numHops();
            }

            // Create the next node in the path and test its viability.
            PathNode nextNode = new PathNode(thisSite, hopNum, lastNode);
            if(!nextNode.getHop().isBlocked() && !nextNode.getNextSite().isBlocked()) {
                double nextMaxValue = Math.max(maxValueSoFar, nextNode.getHop().getBarrierValue());
                // Site.addHop keeps each site's hops in ascending barrier order, so nextMaxValue
                // never decreases along this loop. Once one hop exceeds the best path's barrier by
                // more than m_EnergyTolerance, every later hop does too, and breaking is the same
                // as skipping them all.
                if(nextMaxValue > maxMinPathValue + m_EnergyTolerance) {
                    break;
                } else if(nextMaxValue > maxMinPathValue - m_EnergyTolerance && numMinPathHops <= nextNode.getNodeNum()) {
                    break;
                }

                // Now check out this potential path.
                minPath = findMinPath(nextNode, seenInThisPath,
                        exploredSites, exploredPathLengths,
                        minPath, nextMaxValue);
            }
        }

        // Clears the marker on the way back so sibling branches may pass through this site again.
        // The explored-image lists are deliberately not reset.
        seenInThisPath[thisSiteIndex] = -1;
        return minPath;
    }

    /**
     * This class represents a node within a potential minimum energy path. The
     * nodes can be linked to gradually build a path. Multiple nodes can be
     * linked to the same antecedent node.
     *
     */
    protected class PathNode {

        private PathNode m_PrevNode;
        protected PathNode m_HeadNode;
        protected Hop m_Hop;
        protected int m_InitialSiteNum;
        protected int m_InitialHopNum;
        protected Vector m_TotalVector;
        protected int m_NodeNum;

        public PathNode(Site site, int hopNum, PathNode prevNode) {
            m_PrevNode = prevNode;
            m_Hop = site.getHop(hopNum);
            m_InitialSiteNum = m_Hop.getSiteNum(site);
            m_InitialHopNum = hopNum;
            if(prevNode != null) {
                // The total vector is the sum of hop vectors from the head's starting site, which
                // identifies which lattice image of a site the path has reached.
                m_TotalVector = prevNode.getTotalVector().add(m_Hop.getHopVector(m_InitialSiteNum));
                m_HeadNode = prevNode.getHeadNode();
                m_NodeNum = prevNode.getNodeNum() + 1;
            } else {
                m_TotalVector = m_Hop.getHopVector(m_InitialSiteNum);
                m_HeadNode = this;
                m_NodeNum = 1;
            }
        }

        public int getHopNumForInitialSite() {
            return m_InitialHopNum;
        }

        public Hop getHop() {
            return m_Hop;
        }

        public Vector getTotalVector() {
            return m_TotalVector;
        }

        public Site getNextSite() {
            return m_Hop.getSite(1 - m_InitialSiteNum);
        }

        public Site getInitialSite() {
            return m_Hop.getSite(m_InitialSiteNum);
        }

        public int getInitialSiteNum() {
            return m_InitialSiteNum;
        }

        public PathNode getHeadNode() {
            return m_HeadNode;
        }

        public int getNodeNum() {
            return m_NodeNum;
        }

        public PathNode getPrevNode() {
            return m_PrevNode;
        }

        /**
         * Hops come out newest first: index 0 is this node's hop and the last index is the head
         * node's hop.
         */
        public Hop[] getPath() {
            Hop[] returnArray = new Hop[m_NodeNum];
            PathNode node = this;
            for(int nodeNum = 0; nodeNum < m_NodeNum; nodeNum++) {
                returnArray[nodeNum] = node.getHop();
                node = node.getPrevNode();
            }
            return returnArray;
        }
    }

    /**
     * Represents a minimum of the function, or (for grid-based fucntions) a
     * well in the potential energy surface.
     */
    public class Site {

        private Coordinates m_PrimCoords;
        private double m_Value;
        private int m_Index;
        private int m_Orbit;
        private Hop[] m_Hops = new Hop[0];
        private int[] m_SiteIndices = new int[0];
        // If this site is blocked.
        public boolean m_IsBlocked = false;

        /**
         * Block this site.
         */
        public void block() {
            m_IsBlocked = true;
        }

        /**
         * Unblock this site.
         */
        public void unBlock() {
            m_IsBlocked = false;
        }

        /**
         * Returns true if this site is blocked.
         */
        public boolean isBlocked() {
            return m_IsBlocked;
        }

        /**
         * Creates a new site at the specified coordinates.
         */
        protected Site(Coordinates coords, double value, int index) {
            m_PrimCoords = coords;
            m_Value = value;
            m_Index = index;
        }

        /**
         * Returns the coordinates of this site.
         */
        public Coordinates getCoordinates() {
            return m_PrimCoords;
        }

        /**
         * Returns the function value at the center of this site.
         */
        public double getValue() {
            return m_Value;
        }

        /**
         * Sets the index for this site.
         */
        protected void setIndex(int value) {
            m_Index = value;
        }

        /**
         * Returns the index for this site.
         */
        public int getIndex() {
            return m_Index;
        }

        /**
         * Sets the orbit for this site.
         */
        protected void setOrbit(int value) {
            m_Orbit = value;
        }

        /**
         * Returns the orbit that this site belongs to.
         */
        public int getOrbit() {
            return m_Orbit;
        }

        /**
         * Returns the number of hops that touch this site.
         */
        public int numHops() {
            return m_Hops.length;
        }

        /**
         * Returns the specified hop, originating from this site.
         */
        public Hop getHop(int hopNum) {
            return m_Hops[hopNum];
        }

        /**
         * Returns the index of this site within the specified hop.
         */
        public int getSiteIndex(int hopNum) {
            return m_SiteIndices[hopNum];
        }

        /**
         * Adds a hop to this site. The hops are sorted in order of ascending
         * barrier height.
         */
        protected void addHop(Hop hop, int siteIndex) {
            // Initialize the variable.
            int insertionIndex = 0;
            double barrierValue = hop.getBarrierValue();

            // Find the insertion point for the hop.
            for(insertionIndex = 0; insertionIndex < m_Hops.length && !(barrierValue < m_Hops[insertionIndex].getBarrierValue()); insertionIndex++);

            // Now add the hop.
            m_Hops = (Hop[]) ArrayUtils.insertElement(m_Hops, insertionIndex, hop);
            // Kept parallel to m_Hops: entry i is this site's position (0 or 1) within hop i.
            m_SiteIndices = ArrayUtils.insertElement(m_SiteIndices, insertionIndex, siteIndex);
        }
    }

    public class Path {

        private Hop[] m_PathHops;
        private int[] m_InitialSiteNums;
        private Vector[] m_HopOffsets;
        private Site m_InitialSite;
        private Vector[] m_PathVectors = new Vector[2];
        private double m_MaxValue;
        private double m_MinValue;

        protected Path(Site initialSite, Hop[] hops) {
            m_PathHops = (Hop[]) ArrayUtils.copyArray(hops);
            m_InitialSiteNums = new int[hops.length];
            m_HopOffsets = new Vector[hops.length];
            m_InitialSite = initialSite;
            Vector pathVector = Vector.getZero3DVector();
            for(int hopNum = 0; hopNum < hops.length; hopNum++) {
                Hop hop = hops[hopNum];
                int initialSiteNum = hop.getSiteNum(initialSite);
                m_InitialSiteNums[hopNum] = initialSiteNum;
                if(hopNum == 0) {
                    m_HopOffsets[hopNum] = Vector.getZero3DVector();
                } else {
                    Hop prevHop = hops[hopNum - 1];
                    int prevEndSiteNum = 1 - m_InitialSiteNums[hopNum - 1];
                    Coordinates prevEndCoords = prevHop.getEndPoint(prevEndSiteNum);
                    Vector prevOffset = m_HopOffsets[hopNum - 1];
                    // Each hop's trajectory lies near its own image of the shared site. The
                    // increment translates this hop's starting endpoint onto the previous hop's
                    // end point, so the path is continuous in space. Offsets accumulate from zero
                    // at the first hop.
                    Vector offsetIncrement = new Vector(hop.getEndPoint(initialSiteNum), prevEndCoords);
                    m_HopOffsets[hopNum] = prevOffset.add(offsetIncrement);
                }
                pathVector = pathVector.add(hop.getHopVector(initialSiteNum));
                initialSite = hop.getSite(1 - initialSiteNum);
            }
            m_PathVectors[0] = pathVector;
            m_PathVectors[1] = pathVector.reverse();

            // Calculate the maximum and minimum values of the path.
            m_MaxValue = Double.NEGATIVE_INFINITY;
            m_MinValue = Double.POSITIVE_INFINITY;
            for(int hopNum = 0; hopNum < m_PathHops.length; hopNum++) {
                Hop hop = m_PathHops[hopNum];
                int initialSiteNum = m_InitialSiteNums[hopNum];
                // The minimum uses only the site each hop starts from, so the final site's value
                // is not included. The maximum comes from the spline barriers.
                m_MinValue = Math.min(m_MinValue, hop.getSite(initialSiteNum).getValue());
                m_MaxValue = Math.max(m_MaxValue, hop.getBarrierValue());
            }
        }

        public Coordinates getEndPoint(int endPointNum) {
            if(endPointNum == 0) {
                return m_PathHops[0].getEndPoint(m_InitialSiteNums[0]);
            }
            int lastHopIndex = m_PathHops.length - 1;
            int lastSiteIndex = 1 - m_InitialSiteNums[lastHopIndex];
            return (m_PathHops[lastHopIndex].getEndPoint(lastSiteIndex)).translateBy(m_HopOffsets[lastHopIndex]);
        }

        public Vector getPathVector(int endPointNum) {
            return m_PathVectors[endPointNum];
        }

        /**
         * Example: hops of 5 and 7 points give 5 + 7 - 1 = 11.
         */
        public int numTrajectoryPoints() {
            int numPoints = 0;
            for(int hopNum = 0; hopNum < m_PathHops.length; hopNum++) {
                numPoints += m_PathHops[hopNum].numTrajectoryPoints();
            }
            numPoints -= m_PathHops.length - 1; // Because the final end point of one step is the initial point of the next.
            return numPoints;
        }

        /**
         * Returns the first site on the path (the site from which pathNum = 0
         * is calculated)
         */
        public Site getInitialSite() {
            return m_InitialSite;
        }

        public Coordinates getTrajectoryPoint(int pointNum) {
            // Handle the 1st point specially.
            if(pointNum == 0) {
                // Point 0 is the first hop's snapped endpoint rather than the site's own
                // coordinates.
                return getEndPoint(0);
            }

            for(int hopNum = 0; hopNum < m_PathHops.length; hopNum++) {
                Hop hop = m_PathHops[hopNum];
                if(pointNum < hop.numTrajectoryPoints()) {
                    int initialSiteNum = m_InitialSiteNums[hopNum];
                    Coordinates coords = hop.getTrajectoryPoint(initialSiteNum, pointNum);
                    return coords.translateBy(m_HopOffsets[hopNum]);
                } else {
                    // Each later hop's point 0 is the previous hop's last point, so only n-1 of
                    // its points are consumed. With a 5-point first hop, path point 5 is point 1
                    // of the second hop. Past the end, null is returned.
                    pointNum -= hop.numTrajectoryPoints() - 1;
                }
            }

            return null;
        }

        /**
         * Returns the minimum value along the hop path.
         */
        public double getMinValue() {
            return m_MinValue;
        }

        /**
         * Returns the maximum value along the hop path.
         */
        public double getMaxValue() {
            return m_MaxValue;
        }

        public double getValueSpan() {
            return m_MaxValue - m_MinValue;
        }

        /**
         * Returns a shorter path that does not enter the same site more than
         * once.
         */
        public Path getShortCutPath() {
            for(int hopNum = 0; hopNum < m_PathHops.length; hopNum++) {
                // Get the final site.
                int finalSiteNum = 1 - m_InitialSiteNums[hopNum];
                Site finalSite = m_PathHops[hopNum].getSite(finalSiteNum);

                // Check if the final site was arrived at before
                for(int prevHopNum = 0; prevHopNum <= hopNum; prevHopNum++) {
                    Site prevSite = m_PathHops[prevHopNum].getSite(m_InitialSiteNums[prevHopNum]);
                    if(prevSite == finalSite) {
                        // If so, then create a new hop array based on where we
                        // got to the site and the end of this path.
                        Hop[] pathHops = new Hop[hopNum + 1 - prevHopNum];
                        for(int pathHopNum = 0; pathHopNum < pathHops.length; pathHopNum++) {
                            pathHops[pathHopNum] = m_PathHops[prevHopNum + pathHopNum];
                        }

                        // Now create the shortened path.
                        return new Path(prevSite, pathHops);
                    }

                }
            }

            // If we get to this point, then the path never looped back on
            // itself, so return null.
            return null;
        }

        public int numHops() {
            return m_PathHops.length;
        }

        public Hop[] getHops() {
            return (Hop[]) ArrayUtils.copyArray(m_PathHops);
        }

        public Hop getHop(int hopNum) {
            return m_PathHops[hopNum];
        }

        public int getInitialSiteNum(int hopNum) {
            return m_InitialSiteNums[hopNum];
        }

        /**
         * Returns the trajectory to follow when traversing the path, with
         * roughly the specified maximum step size between trajectory points.
         * The points at the ends of the steps will be included in the
         * trajectory.
         */
        public Coordinates[] getTrajectory(double maxAllowedStep) {
            // Initialize the points array.
            Coordinates[] returnArray = new Coordinates[numTrajectoryPoints(maxAllowedStep)];
            returnArray[0] = getEndPoint(0);
            returnArray[returnArray.length - 1] = getEndPoint(1);
            int returnIndex = 1;

            // Populate the points array.
            Coordinates lastKeeper = returnArray[0];
            int prevPointNum = 0;
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(pointNum);
                double distance = point.distanceFrom(lastKeeper);
                if(distance > maxAllowedStep) {
                    // When a point lies too far from the last kept one, the point before it is
                    // kept instead, so gaps stay within maxAllowedStep, and the loop increment
                    // then re-tests the far point from the new keeper. Only when the far point
                    // directly follows the keeper is it kept itself. With spacing 1.0, points 0,
                    // 0.4, 0.8, 1.2 keep 0.8, and 1.2 is then measured from it.
                    if(pointNum != prevPointNum + 1) {
                        pointNum--;
                    }
                    lastKeeper = getTrajectoryPoint(pointNum);
                    prevPointNum = pointNum;
                    returnArray[returnIndex++] = lastKeeper;
                }
            }

            // Return the points array
            return returnArray;
        }

        /**
         * Returns the trajectory to follow when traversing the path, with at
         * most the specified number of trajectory points. The points at the
         * ends of the path calculations will be included in the trajectory.
         */
        public Coordinates[] getTrajectory(int maxNumPoints) {
            // Calculate the total path length.
            Coordinates lastPoint = getEndPoint(0);
            double totalDistance = 0.0;
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(pointNum);
                totalDistance += point.distanceFrom(lastPoint);
                lastPoint = point;
            }

            // Use successive approximation to determine step size.
            double stepIncrement = 0.05;
            // Starts at the average spacing and widens by 0.05 until the count fits. A length of
            // 3.0 and 10 points start at 0.3. The count never drops below 2, so a maxNumPoints
            // below 2 never leaves the loop.
            double maxAllowedStep = totalDistance / maxNumPoints;
            maxAllowedStep -= stepIncrement;
            int numTotalPoints = 0;
            do {
                maxAllowedStep += stepIncrement;
                numTotalPoints = numTrajectoryPoints(maxAllowedStep);
            } while (numTotalPoints > maxNumPoints);

            return getTrajectory(maxAllowedStep);
        }

        /**
         * Returns the number of points in the trajectory.
         */
        protected int numTrajectoryPoints(double maxAllowedStep) {
            Coordinates lastKeeper = getEndPoint(0);
            int numTotalPoints = 2; // We'll always have the start and end coordinates.
            int prevPointNum = 0;
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(pointNum);
                double distance = point.distanceFrom(lastKeeper);
                if(distance > maxAllowedStep) {
                    numTotalPoints++;
                    if(pointNum != prevPointNum + 1) {
                        pointNum--;
                    }
                    lastKeeper = getTrajectoryPoint(pointNum);
                    prevPointNum = pointNum;
                }
            }

            return numTotalPoints;
        }
    }

    /**
     * Represents a hop between two sites.
     */
    public abstract class Hop {

        /**
         * Index 0 is site 0's endpoint and the last index is site 1's endpoint. m_TrajectoryValues
         * and m_TrajectoryFractions run parallel to this array.
         */
        protected Coordinates[] m_Trajectory = new Coordinates[0];
        protected double[] m_TrajectoryValues = new double[0];
        protected double[] m_TrajectoryFractions;
        protected Site[] m_HopSites = new Site[2];
        protected Coordinates[] m_FirstSteps = new Coordinates[2];
        protected Coordinates m_BarrierCoords;
        protected double m_HighestTrajectoryPointValue;
        protected AbstractCubicSplineFit m_SplineFit;
        protected Vector[] m_HopVectors = new Vector[2];
        protected boolean m_IsValid = false;
        protected int m_OrbitNum = -1;  // -1 means not set
        protected String m_Description = "General hop";
        // If this hop is blocked.
        public boolean m_IsBlocked = false;

        /**
         * Block this hop.
         */
        public void block() {
            m_IsBlocked = true;
        }

        /**
         * Unblock this hop.
         */
        public void unBlock() {
            m_IsBlocked = false;
        }

        /**
         * Returns true if this hop is blocked.
         */
        public boolean isBlocked() {
            return m_IsBlocked;
        }

        /**
         * Returns the barrier height from the specified endpoint.
         */
        public double getActivationBarrier(int siteNum) {
            double barrierValue = getBarrierValue();
            double siteValue = getSite(siteNum).getValue();
            return barrierValue - siteValue;
        }

        /**
         * Returns the barrier value for this hop.
         */
        public double getBarrierValue() {
            AbstractCubicSplineFit fit = getSplineFit();
            // The barrier is the peak of the spline through the values over the fractions, so it
            // can differ from the highest sampled point.
            return fit.getValue(fit.getGlobalMaximumPoint());
        }

        /**
         * Returns the minimum value along this hop.
         */
        public double getMinimumValue() {
            AbstractCubicSplineFit fit = getSplineFit();
            return fit.getValue(fit.getGlobalMinimumPoint());
        }

        /**
         * This method returns the coordinates of the saddle point (barrier)
         * that this hop goes over. If they are not yet known, the trajectory
         * point with the highest value is used.
         */
        public Coordinates getBarrierCoords() {
            if(m_BarrierCoords == null) {
                int barrierIndex = ArrayUtils.maxElementIndex(m_TrajectoryValues);
                m_BarrierCoords = m_Trajectory[barrierIndex];
            }
            return m_BarrierCoords;
        }

        /**
         * Returns the first step on the way to the saddle point, starting at
         * the specified site.
         */
        public Coordinates getStep(int siteNum) {
            return m_FirstSteps[siteNum];
        }

        /**
         * Returns the coordinates of the specified endpoint of the hop.
         */
        public Coordinates getEndPoint(int siteNum) {
            // Site 0 is the first trajectory point and site 1 is the last.
            int length = m_Trajectory.length;
            // This gives index 0 for siteNum 0 and length - 1 for siteNum 1. With 5 points,
            // (5-0)%5 = 0 and (5-1)%5 = 4. An empty trajectory makes the integer modulo throw
            // ArithmeticException, so there must be at least one point.
            int index = (length - siteNum) % length;
            return m_Trajectory[index];
        }

        /**
         * Returns the site at the specified hop location.
         */
        public Site getSite(int siteNum) {
            return m_HopSites[siteNum];
        }

        /**
         * Returns the hop index of the specified site.
         */
        public int getSiteNum(Site site) {
            return ArrayUtils.findIndex(m_HopSites, site);
        }

        /**
         * Returns the number of points in the trajectory.
         */
        public int numTrajectoryPoints() {
            return m_Trajectory.length;
        }

        /**
         * Returns the coordinates of the trajectory, starting at the specified
         * initial site.
         */
        public Coordinates getTrajectoryPoint(int initialSiteNum, int pointNum) {
            // Reverse the trajectory if starting from site 1.
            if(initialSiteNum == 0) {
                return m_Trajectory[pointNum];
            } else {
                return m_Trajectory[m_Trajectory.length - pointNum - 1];
            }
        }

        /**
         * Returns the function value at the specified trajectory point,
         * starting at the specified site.
         */
        public double getTrajectoryValue(int initialSiteNum, int pointNum) {
            // Reverse the trajectory if starting from site 1.
            if(initialSiteNum == 0) {
                return m_TrajectoryValues[pointNum];
            } else {
                return m_TrajectoryValues[m_Trajectory.length - pointNum - 1];
            }
        }

        /**
         * Returns the trajectory to follow when traversing the hop from the
         * specified initial site towards the other site, with roughly the
         * specified maximum step size between trajectory points. The points at
         * the ends of the steps will be included in the trajectory.
         */
        public Coordinates[] getTrajectory(int initialSiteNum, double maxAllowedStep) {
            // Initialize the points array.
            Coordinates[] returnArray = new Coordinates[numTrajectoryPoints(initialSiteNum, maxAllowedStep)];
            returnArray[0] = getEndPoint(initialSiteNum);
            returnArray[returnArray.length - 1] = getEndPoint(1 - initialSiteNum);
            int returnIndex = 1;

            // Populate the points array.
            Coordinates lastKeeper = returnArray[0];
            int prevPointNum = 0;
            boolean seenBarrier = false;
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(initialSiteNum, pointNum);
                // The barrier point is kept once, when reached within one step of the last kept
                // point, so it appears in the output even where thinning would skip it.
                if(!seenBarrier && point.isCloseEnoughTo(m_BarrierCoords) && m_BarrierCoords.distanceFrom(lastKeeper) < maxAllowedStep) {
                    lastKeeper = point;
                    prevPointNum = pointNum;
                    returnArray[returnIndex++] = lastKeeper;
                    seenBarrier = true;
                } else {
                    double distance = point.distanceFrom(lastKeeper);
                    if(distance > maxAllowedStep) {
                        if(pointNum != prevPointNum + 1) {
                            pointNum--;
                        }
                        lastKeeper = getTrajectoryPoint(initialSiteNum, pointNum);
                        prevPointNum = pointNum;
                        returnArray[returnIndex++] = lastKeeper;
                    }
                }
            }

            // Return the points array
            return returnArray;
        }

        /**
         * Returns the trajectory to follow when traversing the hop from the
         * specified initial site towards the other site, with at most the
         * specified number of trajectory points. The points at the ends of the
         * hop calculations will be included in the trajectory.
         */
        public Coordinates[] getTrajectory(int initialSiteNum, int numPoints, boolean isNumPointsFloor) {
            // Calculate the total hop length.
            Coordinates lastPoint = getEndPoint(initialSiteNum);
            double totalDistance = 0.0;
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(initialSiteNum, pointNum);
                totalDistance += point.distanceFrom(lastPoint);
                lastPoint = point;
            }

            // Use successive approximation to determine step size.
            double stepIncrement = 0.05;
            double maxAllowedStep = totalDistance / numPoints;
            maxAllowedStep -= stepIncrement;
            int numTotalPoints = 0;
            do {
                maxAllowedStep += stepIncrement;
                numTotalPoints = numTrajectoryPoints(initialSiteNum, maxAllowedStep);
            } while (numTotalPoints > numPoints);
            // Backing off one increment returns to a step size whose count was too large, so with
            // isNumPointsFloor the result can have more than numPoints points.
            if (isNumPointsFloor){
	            maxAllowedStep -= stepIncrement;
            }

            // Now add points
            return getTrajectory(initialSiteNum, maxAllowedStep);
        }

        /**
         * Returns the spline interpolation fit to the trajectory points.
         */
        public AbstractCubicSplineFit getSplineFit() {
            if(m_SplineFit == null) {
                // The spline is built once, on first use. The fractions must be set by then, and
                // later changes to values or fractions are not reflected.
                m_SplineFit = new ClampedCubicSplineInterpolation(m_TrajectoryFractions, m_TrajectoryValues);
            }

            return m_SplineFit;
        }

        /**
         * Returns the number of points in the trajectory starting at the
         * specified site.
         */
        protected int numTrajectoryPoints(int initialSiteNum, double maxAllowedStep) {
            Coordinates lastKeeper = getEndPoint(initialSiteNum);
            int numTotalPoints = 2; // We'll always have the start and end coordinates.
            int prevPointNum = 0;
            boolean seenBarrier = false;
            // Must mirror the loop in getTrajectory(int, double), which fills an array of exactly
            // this size.
            for(int pointNum = 1; pointNum < numTrajectoryPoints(); pointNum++) {
                Coordinates point = getTrajectoryPoint(initialSiteNum, pointNum);
                double distance = point.distanceFrom(lastKeeper);

                if(!seenBarrier && point.isCloseEnoughTo(m_BarrierCoords) && m_BarrierCoords.distanceFrom(lastKeeper) < maxAllowedStep) {
                    lastKeeper = point;
                    prevPointNum = pointNum;
                    seenBarrier = true;
                    numTotalPoints++;
                } else if(distance > maxAllowedStep) {
                    numTotalPoints++;
                    if(pointNum != prevPointNum + 1) {
                        pointNum--;
                    }
                    lastKeeper = getTrajectoryPoint(initialSiteNum, pointNum);
                    prevPointNum = pointNum;
                }
            }

            return numTotalPoints;
        }

        /**
         * Initializes the trajectory fractional positions. This method assumes
         * that the trajectory values are already calculated.
         */
        protected void initializeTrajectoryFractions() {
            // Recall that trajectory fractions are just scaled path distances.
            m_TrajectoryFractions = new double[m_Trajectory.length];
            double totalLength = 0.0;
            Coordinates lastStep = m_Trajectory[0];
            // The fraction is cumulative arc length. Segment lengths 1, 1, 2 give 0, 0.25, 0.5, 1
            // after scaling. Only coordinates are read, and a zero total length yields NaN
            // fractions.
            for(int stepNum = 1; stepNum < m_Trajectory.length; stepNum++) {
                Coordinates step = m_Trajectory[stepNum];
                double length = lastStep.distanceFrom(step);
                totalLength += length;
                m_TrajectoryFractions[stepNum] = totalLength;
                lastStep = step;
            }

            // Now scale the lengths.
            for(int stepNum = 1; stepNum < m_Trajectory.length; stepNum++) {
                m_TrajectoryFractions[stepNum] /= totalLength;
            }
        }

        /**
         * This method initializes the hop site endpoints to the two endpoints
         * of the hop trajectory. In order to fit the hop to the net, the
         * endpoints are moved to the closest translationally equivalent image
         * of the matching site.
         */
        protected void initializeHopSites() {
            // Initialize useful local variables.
            SpaceGroup spaceGroup = getSpaceGroup();
            AbstractBasis latticeBasis = spaceGroup.getLattice().getLatticeBasis();
            Coordinates[] endPoints = new Coordinates[2];

            // Find the closest site.
            for(int siteNum = 0; siteNum < 2; siteNum++) {
                // Get the site coordinates for this site in the trajectory.
                Coordinates siteCoords = getEndPoint(siteNum);

                // See if the site is in the net.
                Site site = m_DiffusionNet.getSite(siteCoords);
                // A site made for endpoint 0 just above still has index -1 and is not in
                // m_AllSites yet, so getSite cannot find it. This check lets both ends of a hop
                // share one Site object when they are translational images of each other.
                if(site == null && siteNum == 1) {
                    // Handle the case where two sites in the same hop are close
                    // to each other.
                    Coordinates prevCoords = endPoints[0];
                    if(spaceGroup.getLattice().areTranslationallyEquivalent(siteCoords, prevCoords, m_NodeTolerance)) {
                        site = m_HopSites[0];
                    }
                }

                // Handle the case where the site did not exist in the net ...
                int trajectoryIndex = (m_Trajectory.length - siteNum) % m_Trajectory.length;
                if(site == null) {
                    double value = m_TrajectoryValues[trajectoryIndex];
                    // An endpoint with no known site gets a new Site with the endpoint's value and
                    // index -1; addHop registers it later.
                    site = new Site(siteCoords, value, -1);
                }
                m_HopSites[siteNum] = site;

                // Now set the endpoint. Note that we want the image of the
                // site nearest to the endpoint.
                double[] endPointArray = siteCoords.getCoordArray(latticeBasis);
                double[] siteArray = site.getCoordinates().getCoordArray(latticeBasis);

                String endPointCoordString = "";
                String siteCoordString = "";
                for(int dimNum = 0; dimNum < siteArray.length; dimNum++) {
                    // Shifts the site by whole lattice vectors to the image closest to the
                    // endpoint. A site at fractional 0.1 and an endpoint at 2.05 give round(1.95)
                    // = 2 and a snapped coordinate of 2.1. The endpoint then sits exactly on that
                    // image, so the trajectories of different hops meet at identical site
                    // positions.
                    siteArray[dimNum] += Math.round(endPointArray[dimNum] - siteArray[dimNum]);

                    endPointCoordString += endPointArray[dimNum] + ", ";
                    siteCoordString += siteArray[dimNum] + ", ";
                }
                Status.detail("  Snapping hop endpoint {" + endPointCoordString + "} to site {" + siteCoordString + "}.");

                // Now finalize the coordinates.
                Coordinates newSiteCoords = new Coordinates(siteArray, latticeBasis);
                double value = site.getValue();
                // Replaces the endpoint with the snapped site image and its value, so every hop
                // ending at a site carries that site's value.
                m_Trajectory[trajectoryIndex] = newSiteCoords;
                m_TrajectoryValues[trajectoryIndex] = value;
                endPoints[siteNum] = newSiteCoords;
            }

            // Initialize hop vectors.
            m_HopVectors[0] = new Vector(endPoints[0], endPoints[1]);
            m_HopVectors[1] = m_HopVectors[0].reverse();
        }

        /**
         * Sets the hop orbit number.
         */
        protected void setOrbitNum(int orbitNum) {
            m_OrbitNum = orbitNum;
        }

        /**
         * Returns the orbit of this hop.
         */
        public int getOrbitNum() {
            return m_OrbitNum;
        }

        /**
         * Returns the vector from the specified site to the other site over
         * this hop.
         */
        public Vector getHopVector(int initialSiteNum) {
            return m_HopVectors[initialSiteNum];
        }

        /**
         * Returns true if this hop has a valid barrier and endpoints.
         */
        protected boolean isValid() {
            return m_IsValid;
        }

        /**
         * Returns this hop's description
         */
        public String getDescription() {
            return m_Description;
        }

        @Override
        public String toString() {
            return m_Description;
        }
    }

    /**
     * Represents a hop between sites that are close to each other.
     */
    protected class ProximityHop extends Hop {
        /**
         * Creates a new proximity hop.
         */
        protected ProximityHop(Site site1, Site site2) {
            // Initialize the variables.
            m_IsValid = initialize(site1, site2);
            m_Description = "Proximity hop";
        }

        /**
         * This method initializes the hop from the site endpoints linearly.
         */
        protected boolean initialize(Site site1, Site site2) {
            // Get useful class variables.
            int numProximityPathSteps = m_Params.numProximityPathSteps();
            SpaceGroup spaceGroup = getSpaceGroup();
            IScalarField function = m_Function;
            BravaisLattice lattice = spaceGroup.getLattice();
            AbstractBasis latticeBasis = lattice.getLatticeBasis();

            // Recalculate the second site to be its nearest image.
            Coordinates site1Coords = site1.getCoordinates();
            double[] site1Array = site1Coords.getCoordArray(latticeBasis);
            double[] site2Array = site2.getCoordinates().getCoordArray(latticeBasis);
            for(int dimNum = 0; dimNum < site1Array.length; dimNum++) {
                // Moves site2 to the image nearest site1. Site1 at 0.9 and site2 at 0.1 give
                // round(-0.8) = -1, putting site2 at 1.1, a distance of 0.2 instead of 0.8.
                site2Array[dimNum] -= Math.round(site2Array[dimNum] - site1Array[dimNum]);
            }
            Coordinates site2Coords = new Coordinates(site2Array, latticeBasis);

            // Make sure there isn't already a hop there.
            for(int hopNum = 0; hopNum < site1.numHops(); hopNum++) {
                Hop hop = site1.getHop(hopNum);
                int site1Index = site1.getSiteIndex(hopNum);
                int site2Index = 1 - site1Index;
                if(hop.getSite(site2Index) == site2) {
                    // If we already have a hop, just double-check to make sure
                    // it's between the same sites.
                    Coordinates targetCoords = site1Coords.translateBy(hop.getHopVector(site1Index));
                    // An existing hop counts as a duplicate only if it reaches the same image of
                    // site2. A hop to a different image of site2 still lets this proximity hop be
                    // built. Because of this check, calling linkCloseSites again adds no
                    // duplicates.
                    if(site2Coords.distanceFrom(targetCoords) < m_NodeTolerance) {
                        return false;
                    }
                }
            }

            // Initialize the hop trajectory.
            Vector hopVector = new Vector(site1Coords, site2Coords);
            Vector stepVector = hopVector.multiply(1.0 / (double) numProximityPathSteps);
            Vector reverseStepVector = stepVector.multiply(-1.0);
            // numProximityPathSteps + 1 points, so the default of 12 gives 13. The step count must
            // be at least 1.
            m_Trajectory = new Coordinates[numProximityPathSteps + 1];
            m_TrajectoryValues = new double[m_Trajectory.length];

            // Find the specific points to be added to the trajectory.
            m_Trajectory[0] = site1Coords;
            Coordinates stepCoords = site1Coords;
            double maxValue = Double.NEGATIVE_INFINITY;
            for(int stepNum = 0; stepNum < m_Trajectory.length; stepNum++) {
                m_Trajectory[stepNum] = stepCoords;

                // The energy may be calculated from the function, or
                // interpolated linearly between the two site values.
                double fraction = (double) stepNum / (m_Trajectory.length - 1);
                // Without a function, the value is linear between the two site values. At fraction
                // 0.25 with site values -1 and -2, this gives 0.25 × -2 + 0.75 × -1 = -1.25.
                double value = function == null ? fraction * site2.getValue() + (1.0 - fraction) * site1.getValue() : function.getValue(stepCoords);
                m_TrajectoryValues[stepNum] = value;
                if(value > maxValue) {
                    maxValue = value;
                    m_BarrierCoords = stepCoords;
                    m_HighestTrajectoryPointValue = value;
                    // The first steps are the neighbours of the highest point. At either end of
                    // the trajectory, the barrier point itself is used.
                    m_FirstSteps[0] = (stepNum == 0 ? m_BarrierCoords : m_BarrierCoords.translateBy(reverseStepVector));
                    m_FirstSteps[1] = (stepNum == numProximityPathSteps ? m_BarrierCoords : m_BarrierCoords.translateBy(stepVector));
                }

                stepCoords = stepCoords.translateBy(stepVector);
            }
            // Hop sites are snapped before the fractions are computed, because snapping moves the
            // endpoints and so changes the arc length.
            initializeHopSites();
            initializeTrajectoryFractions();
            return true;
        }
    }

    /**
     * Represents a hop calculated from another hop by a symmetry operation.
     */
    protected class SymmetryHop extends Hop {

        private Hop m_BaseHop;
        private SymmetryOperation m_Operation;

        /**
         * This method creates a new symmetry hop, but does not add it to the
         * network.
         */
        protected SymmetryHop(Hop hop, SymmetryOperation operation) {
            m_BaseHop = hop;
            m_Operation = operation;
            m_Description = "Symmetry hop from " + m_BaseHop;
            m_IsValid = intialize();
        }

        /**
         * This method initializes the symmetry hop from the base hop's
         * parameters.
         */
        protected boolean intialize() {
            // Initialize the hop trajectory.
            m_BarrierCoords = m_Operation.operate(m_BaseHop.m_BarrierCoords);
            m_HighestTrajectoryPointValue = m_BaseHop.m_HighestTrajectoryPointValue;
            m_FirstSteps[0] = m_Operation.operate(m_BaseHop.m_FirstSteps[0]);
            m_FirstSteps[1] = m_Operation.operate(m_BaseHop.m_FirstSteps[1]);
            m_Trajectory = new Coordinates[m_BaseHop.numTrajectoryPoints()];
            m_TrajectoryValues = new double[m_Trajectory.length];
            m_TrajectoryFractions = new double[m_Trajectory.length];

            for(int pointNum = 0; pointNum < m_Trajectory.length; pointNum++) {
                m_Trajectory[pointNum] = m_Operation.operate(m_BaseHop.m_Trajectory[pointNum]);
                m_TrajectoryValues[pointNum] = m_BaseHop.m_TrajectoryValues[pointNum];
            }

            // The transformed endpoints may match no existing site, in which case new Site objects
            // are made and registered when the hop is added.
            initializeHopSites();
            initializeTrajectoryFractions();
            return true;
        }

        /**
         * Handles returning symmetry-generated orbit numbers.
         */
        @Override
        public int getOrbitNum() {
            // Delegates to the base hop, so calling setOrbitNum on a SymmetryHop does not change
            // what it reports.
            return m_BaseHop.getOrbitNum();
        }
    }

    /**
     * Represents a hop between a saddle point and the two sites that it links.
     * Gradient descent is used to locate the sites.
     */
    protected class GradHop extends Hop {

        private IScalarField m_Function;

        /**
         * Creates a new gradient hop and adds it to the net.
         */
        public GradHop(IScalarField function, Coordinates barrierCoords) {
            m_Function = function;
            m_BarrierCoords = barrierCoords;
            m_Description = "Gradient hop";

            // Now add the initialized hop to the net.
            m_IsValid = addToNet();
        }

        /**
         * This helper method builds the hop trajectory by descending from the
         * barrier to the sites on either side of it. Returns false if both
         * directions lead to the same point.
         */
        protected boolean addToNet() {
            m_HighestTrajectoryPointValue = m_Function.getValue(m_BarrierCoords);

            // First, set up the site trajectory.
            CGMinimizer minimizer = new CGMinimizer();
            minimizer.setMinAllowedStep(m_MinPathStep);
            minimizer.setMaxAllowedStep(m_MaxPathStep);
            minimizer.setGradMagConvergence(m_SiteGradMagCutoff);
            // Step recording must be on for getSteps to return the descent path that becomes the
            // trajectory.
            minimizer.recordSteps(true);

            // Now find the eigenvalues and corresponding eigenvectors of the Hessian.
            double[][] hessianArray = m_Function.getHessian(m_BarrierCoords);
            DoubleMatrix2D hessian = DoubleFactory2D.dense.make(hessianArray);
            EigenvalueDecomposition eig = new EigenvalueDecomposition(hessian);
            DoubleMatrix1D values = eig.getRealEigenvalues();
            DoubleMatrix2D vectors = eig.getV();

            // Now find the most negative eigenvalue.
            double[] vectorArray = new double[values.size()];
            double minValue = Double.POSITIVE_INFINITY;
            for(int valNum = 0; valNum < values.size(); valNum++) {
                double eigenValue = values.getQuick(valNum);
                if(eigenValue < minValue) {
                    minValue = eigenValue;
                    for(int dimNum = 0; dimNum < vectorArray.length; dimNum++) {
                        vectorArray[dimNum] = vectors.getQuick(dimNum, valNum);
                    }
                }
            }
            Vector throughVector = new Vector(vectorArray, CartesianBasis.getInstance());

            // Now we know that the hop lies through the saddle point along the
            // direction with the most negative energy. Find both sites.
            for(int siteNum = 0; siteNum < 2; siteNum++) {
                // Start from the specified site.
                Vector direction = throughVector.multiply(siteNum * 2 - 1);

                // Now perform an adaptive loop -- find the site, then try again
                // from the site until we reach a saddle point. Start with blank
                // arrays of site coordinates (used to detect cycles) and
                // minimization steps used.
                IContinuousFunctionState[] steps = new IContinuousFunctionState[0];
                Coordinates saddle = m_BarrierCoords;
                Coordinates[] oldSaddles = new Coordinates[0];
                // Negative curvature at the landing point means the descent stopped on another
                // saddle rather than a minimum. Descent then restarts from there along that
                // point's most negative direction, until a point with no negative eigenvalue, or a
                // point seen before, is reached. If the Hessian at the barrier has no negative
                // eigenvalue, the loop never runs, steps stays empty, and steps[0] below throws.
                while (minValue < 0.0) {
                    oldSaddles = (Coordinates[]) ArrayUtils.appendElement(oldSaddles, saddle);

                    // Step along this route.
                    Coordinates firstStep = saddle.translateBy(direction.resize(m_InitPathStep));
                    minimizer.setInitialStep(m_InitPathStep);
                    ILinearMinimizer linMinimizer = minimizer.getLinearMinimizer();
                    // The trial point already lies m_InitPathStep from the saddle, so the line
                    // search is limited to the remainder, keeping the whole first move within
                    // m_MaxPathStep. With the defaults this is 0.25 - 0.1 = 0.15. The full limit
                    // is restored before the conjugate-gradient run.
                    linMinimizer.setMaxAllowedStep(m_MaxPathStep - m_InitPathStep);
                    ScalarFieldWrapper wrapper = new ScalarFieldWrapper(m_Function, firstStep);
                    linMinimizer.minimize(wrapper);
                    linMinimizer.setMaxAllowedStep(m_MaxPathStep);
                    ScalarFieldWrapper minWrapper = (ScalarFieldWrapper) linMinimizer.getMinimumState();
                    minimizer.minimize(minWrapper);

                    // Get the minimization minWrapper
                    steps = (IContinuousFunctionState[]) ArrayUtils.appendArray(steps, minimizer.getSteps());
                    minWrapper = (ScalarFieldWrapper) minimizer.getMinimumState();
                    Coordinates siteCoords = minWrapper.getCurrentCoords();

                    // Test the curvature of the Hessian.
                    hessianArray = m_Function.getHessian(siteCoords);

                    // Test if we've hit a cycle
                    boolean seenBefore = false;
                    for(int saddleNum = 0; saddleNum < oldSaddles.length; saddleNum++) {
                        Coordinates oldSaddle = oldSaddles[saddleNum];
                        if(siteCoords.isCloseEnoughTo(oldSaddle)) {
                            seenBefore = true;
                            break;
                        }
                    }
                    if(seenBefore) {
                        break;
                    }

                    // Now find the eigenvalues and corresponding eigenvectors of the Hessian.
                    hessian = DoubleFactory2D.dense.make(hessianArray);
                    eig = new EigenvalueDecomposition(hessian);
                    values = eig.getRealEigenvalues();
                    vectors = eig.getV();

                    // Now find the most negative eigenvalue.
                    vectorArray = new double[values.size()];
                    minValue = Double.POSITIVE_INFINITY;
                    for(int valNum = 0; valNum < values.size(); valNum++) {
                        double eigenValue = values.getQuick(valNum);
                        if(eigenValue < minValue) {
                            minValue = eigenValue;
                            for(int dimNum = 0; dimNum < vectorArray.length; dimNum++) {
                                vectorArray[dimNum] = vectors.getQuick(dimNum, valNum);
                            }
                        }
                    }

                    // Now we know that the hop lies through the saddle point along the
                    // direction with the most negative energy.
                    direction = new Vector(vectorArray, CartesianBasis.getInstance());
                    saddle = siteCoords;
                }

                // Now add the trajectory points.
                m_FirstSteps[siteNum] = ((ScalarFieldWrapper) steps[0]).getCurrentCoords();
                // Resets the curvature marker to a negative value so the descent loop runs again
                // for the second direction.
                minValue = -1.0;
                if(siteNum == 0) {
                    // Site 0's steps are stored backwards in front of the barrier, so the
                    // trajectory runs from site 0 to the barrier. For example, 3 steps give a
                    // 4-point array with the barrier at index 3. Site 1's steps are appended after
                    // the barrier on the second pass.
                    m_Trajectory = new Coordinates[steps.length + 1];
                    m_TrajectoryValues = new double[m_Trajectory.length];
                    m_Trajectory[m_Trajectory.length - 1] = m_BarrierCoords;
                    m_TrajectoryValues[m_Trajectory.length - 1] = m_HighestTrajectoryPointValue;
                    for(int pointNum = 0; pointNum < steps.length; pointNum++) {
                        ScalarFieldWrapper step = (ScalarFieldWrapper) steps[pointNum];
                        m_Trajectory[steps.length - pointNum - 1] = step.getCurrentCoords();
                        m_TrajectoryValues[steps.length - pointNum - 1] = step.getValue();
                    }
                } else {
                    // Now make sure that the endpoint of the hop isn't the
                    // coordinates where we started.
                    if(saddle.isCloseEnoughTo(m_Trajectory[0])) {
                        return false;
                    }

                    Coordinates[] trajectory2 = new Coordinates[steps.length];
                    double[] trajectoryValues2 = new double[trajectory2.length];
                    for(int pointNum = 0; pointNum < trajectory2.length; pointNum++) {
                        ScalarFieldWrapper step = (ScalarFieldWrapper) steps[pointNum];
                        trajectory2[pointNum] = step.getCurrentCoords();
                        trajectoryValues2[pointNum] = step.getValue();
                    }
                    m_Trajectory = (Coordinates[]) ArrayUtils.appendArray(m_Trajectory, trajectory2);
                    m_TrajectoryValues = ArrayUtils.appendArray(m_TrajectoryValues, trajectoryValues2);
                }


            }
            initializeHopSites();
            initializeTrajectoryFractions();
            return true;
        }
    }

    /**
     * Represents a hop created from a VASP NEB simulation.
     */
    protected class VASPHop extends Hop {

        private Species m_MobileSpecies;
        private int m_MobileSpeciesIndex;
        private Structure[] m_POSCARS;
        private Structure[] m_CONTCARS;

        /**
         * Creates a new VASP hop from the specified hop directory.
         */
        public VASPHop(String hopDirName) throws IOException {
            // Initialize the class variables.
            m_Description = "VASP hop from " + hopDirName;
            File hopDir = new File(hopDirName);
            if(!hopDir.exists()) {
                throw new RuntimeException("Could not locate hop directory: " + hopDirName);
            }

            // Read the first two position files in the directory to find the
            // site that was moved.
            PRIM initialPOSCAR = new PRIM(hopDirName + "/00/POSCAR.nopert.neb");
            PRIM nextPOSCAR = new PRIM(hopDirName + "/01/POSCAR.nopert.neb");
            m_MobileSpeciesIndex = -1;
            double maxDistance = Double.NEGATIVE_INFINITY;
            // The mobile atom is the one that moved furthest between the first two unrelaxed
            // images. Atoms are matched by index, so both files need the same site order.
            for(int siteNum = 0; siteNum < initialPOSCAR.numDefiningSites(); siteNum++) {
                Coordinates initialSiteCoords = initialPOSCAR.getSiteCoords(siteNum);
                Coordinates nextSiteCoords = nextPOSCAR.getSiteCoords(siteNum);
                double distance = initialSiteCoords.distanceFrom(nextSiteCoords);
                if(distance > maxDistance) {
                    m_MobileSpeciesIndex = siteNum;
                    maxDistance = distance;
                }
            }
            m_MobileSpecies = initialPOSCAR.getSiteSpecies(m_MobileSpeciesIndex);

            // Count the number of steps between end points.
            File[] subDirs = hopDir.listFiles();
            int numSteps = 0;
            for(int subDirNum = 0; subDirNum < subDirs.length; subDirNum++) {
                File subDir = subDirs[subDirNum];
                // Any two-character subdirectory counts as an image here, while the parse below
                // skips non-numeric names. Image directories must be numbered 00 to numSteps-1
                // without gaps for the indices to match the array size.
                if(subDir.isDirectory() && subDir.getName().length() == 2) {
                    numSteps++;
                }
            }

            // Read the contcar files, and create the trajectory as they are
            // read.
            m_POSCARS = new Structure[numSteps];
            m_CONTCARS = new Structure[numSteps];
            m_Trajectory = new Coordinates[numSteps];
            m_TrajectoryFractions = new double[numSteps];
            m_TrajectoryValues = new double[numSteps];
            DecimalFormat stepFormat = new DecimalFormat("00");

            // Read the end points.
            IOUtils.copy(hopDirName + "/initialCONTCAR", hopDirName + "/00/CONTCAR", true);
            IOUtils.copy(hopDirName + "/finalCONTCAR", hopDirName + "/" + stepFormat.format(numSteps - 1) + "/CONTCAR", true);

            for(int subDirNum = 0; subDirNum < subDirs.length; subDirNum++) {
                File subDir = subDirs[subDirNum];
                if(subDir.isDirectory()) {
                    String subDirName = subDir.getName();
                    if(subDirName.length() == 2) {
                        // Make sure we're dealing with a valid integer.
                        int stepNum = -1;
                        try {
                            stepNum = Integer.parseInt(subDirName);
                        } catch (Exception e) {
                            continue;
                        }

                        m_POSCARS[stepNum] = new Structure(new PRIM(subDir.getCanonicalPath() + "/POSCAR.nopert.neb"));
                        m_CONTCARS[stepNum] = new Structure(new PRIM(subDir.getCanonicalPath() + "/CONTCAR"));
                        m_TrajectoryValues[stepNum] = IOUtils.readVASPEnergy(subDir.getCanonicalPath() + "/stdout", false);
                    }
                }
            }

            // Now populate the last trajectory information.
            double reactionCoordinate = 0.0;
            m_Trajectory[0] = m_POSCARS[0].getSiteCoords(m_MobileSpeciesIndex);
            for(int stepNum = 1; stepNum < m_POSCARS.length; stepNum++) {
                Coordinates prevPOSCARcoords = m_Trajectory[stepNum - 1];
                Structure prevCONTCAR = m_CONTCARS[stepNum - 1];
                Structure contcar = m_CONTCARS[stepNum];

                // The mobile atom in each relaxed image is looked up near its previous position,
                // so the trajectory follows one continuous image across cell boundaries instead of
                // jumping back into the cell.
                m_Trajectory[stepNum] = contcar.getNearbySite(prevPOSCARcoords, m_MobileSpeciesIndex).getCoords();

                // Find an offset that would translate the previous step to the
                // new one.
                Vector offSet = Vector.getZero3DVector();
                // The average displacement of all atoms between consecutive images is a rigid
                // shift. It is removed before the RMS below, so a drift of the whole cell does not
                // count as progress along the path.
                for(int siteNum = 0; siteNum < contcar.numDefiningSites(); siteNum++) {
                    Coordinates nearestContcarCoords = contcar.getNearbySite(prevCONTCAR.getSiteCoords(siteNum), siteNum).getCoords();
                    Vector stepShift = new Vector(prevCONTCAR.getSiteCoords(siteNum), nearestContcarCoords);
                    offSet = offSet.add(stepShift);
                }
                offSet = offSet.divide(contcar.numDefiningSites());

                // Find the rms of the distances between shifted previous atoms
                // and the current ones.
                double distSq = 0.0;
                for(int siteNum = 0; siteNum < contcar.numDefiningSites(); siteNum++) {
                    Coordinates shiftedPrev = prevCONTCAR.getSiteCoords(siteNum).translateBy(offSet);
                    Coordinates nearestContcarCoords = contcar.getNearbySite(shiftedPrev, siteNum).getCoords();
                    double delta = contcar.getDefiningLattice().getNearestImageDistance(shiftedPrev, nearestContcarCoords);
                    distSq += delta * delta;
                }
                // The reaction coordinate is the running sum of RMS displacements. RMS steps of
                // 0.2 and 0.3 give 0, 0.2, 0.5 before normalization and 0, 0.4, 1.0 after.
                reactionCoordinate += Math.sqrt(distSq / contcar.numDefiningSites());
                m_TrajectoryFractions[stepNum] = reactionCoordinate;
            }

            // Normalize the reaction coordinate.
            m_TrajectoryFractions = MSMath.arrayDivide(m_TrajectoryFractions, m_TrajectoryFractions[m_TrajectoryFractions.length - 1]);

            // Initialize everything else.
            initializeHopSites();
            double[] xCoords = new double[m_Trajectory.length];
            double[] yCoords = new double[m_Trajectory.length];
            double[] zCoords = new double[m_Trajectory.length];
            for(int pointNum = 0; pointNum < m_Trajectory.length; pointNum++) {
                double[] cartArray = m_Trajectory[pointNum].getCartesianArray();
                xCoords[pointNum] = cartArray[0];
                yCoords[pointNum] = cartArray[1];
                zCoords[pointNum] = cartArray[2];
            }
            // The barrier coords are found by using spline fits, independently
            // for each coordinate.
            double maxFraction = getSplineFit().getGlobalMaximumPoint();
            NaturalCubicSplineInterpolation xSpline = new NaturalCubicSplineInterpolation(m_TrajectoryFractions, xCoords);
            NaturalCubicSplineInterpolation ySpline = new NaturalCubicSplineInterpolation(m_TrajectoryFractions, yCoords);
            NaturalCubicSplineInterpolation zSpline = new NaturalCubicSplineInterpolation(m_TrajectoryFractions, zCoords);
            double[] barrierCoordArray = {xSpline.getValue(maxFraction), ySpline.getValue(maxFraction), zSpline.getValue(maxFraction)};
            m_BarrierCoords = new Coordinates(barrierCoordArray, CartesianBasis.getInstance());

            // Now populate the first steps array.
            int barrierSegNum = getSplineFit().getSegmentNumber(maxFraction);
            m_FirstSteps[0] = m_Trajectory[barrierSegNum];
            m_FirstSteps[1] = m_Trajectory[barrierSegNum + 1];

            // Now test to see if the hop minimum value is close to the lowest
            // image value.
            Double hopMinValue = Double.POSITIVE_INFINITY;
            for(int siteNum = 0; siteNum < numTrajectoryPoints(); siteNum++) {
                hopMinValue = Math.min(hopMinValue, getTrajectoryValue(0, siteNum));
            }
            // A positive delta means the spline dips below the lowest image by that much. This
            // only produces a warning; the hop stays valid.
            double delta = hopMinValue-getMinimumValue();
            if(delta > 0.1) {
                Status.warning("Hop minimium value of is lower than lowest image value by " +
                        delta  + " eV for hop in " + hopDirName);
            }

            // Now we're valid, if that variable matters.
            m_IsValid = true;
        }
    }

    /**
     * Represents a hop between sites that was taken from a grid.
     */
    protected class GridHop extends Hop {

        private GriddedScalarField m_AppliedFunction;

        /**
         * Creates a new grid hop over the specified barrier.
         */
        public GridHop(GriddedScalarField appliedFunction, Coordinates barrierCoords) {
            m_AppliedFunction = appliedFunction;
            m_BarrierCoords = barrierCoords;
            m_Description = "Grid hop";

            // Now add the initialized hop to the net.
            m_IsValid = addToNet();
        }

        /**
         * This helper method builds the hop trajectory by descending on the
         * grid from the barrier to the sites on either side of it.
         */
        protected boolean addToNet() {
            IScalarField function = m_AppliedFunction.getFunction();
            GridTemplate template = m_AppliedFunction.getTemplate();
            ScalarGrid functionGrid = m_AppliedFunction.getFunctionGrid();
            m_HighestTrajectoryPointValue = function.getValue(m_BarrierCoords);

            // Since the barrier should be located in the grid, we should also be
            // able to find its grid location. Use this grid location to find
            // the grid path that the hop should use to get to the sites.
            double initialStepSize = template.getMaxGridSpacing() * Math.sqrt(3.0);
            CGMinimizer minimizer = new CGMinimizer();

            // Now find the eigenvalues and corresponding eigenvectors of the Hessian.
            double[][] hessianArray = function.getHessian(m_BarrierCoords);
            DoubleMatrix2D hessian = DoubleFactory2D.dense.make(hessianArray);
            EigenvalueDecomposition eig = new EigenvalueDecomposition(hessian);
            DoubleMatrix1D values = eig.getRealEigenvalues();
            DoubleMatrix2D vectors = eig.getV();

            // Now find the most negative eigenvalue.
            double[] vectorArray = new double[values.size()];
            double minValue = Double.POSITIVE_INFINITY;
            for(int valNum = 0; valNum < values.size(); valNum++) {
                double eigenValue = values.getQuick(valNum);
                if(eigenValue < minValue) {
                    minValue = eigenValue;
                    for(int dimNum = 0; dimNum < vectorArray.length; dimNum++) {
                        vectorArray[dimNum] = vectors.getQuick(dimNum, valNum);
                    }
                }
            }
            Vector throughVector = new Vector(vectorArray, CartesianBasis.getInstance());
            // Normalized here because the direction is scaled by initialStepSize below rather than
            // resized.
            throughVector = throughVector.unitVectorCartesian();

            // Find the grid path to each of the sites.
            for(int siteNum = 0; siteNum < 2; siteNum++) {
                // Start from the specified site.
                Vector direction = throughVector.multiply(siteNum * 2 - 1);
                Coordinates firstStep = m_BarrierCoords.translateBy(direction.multiply(initialStepSize));

                // Now locate the first point on the grid in this direction.
                int[] firstGridPoint = template.getNearbyGridPoint(firstStep);

                // Now we know the starting point of the path in the direction
                // of interest.  Find the local minimum in this direction using greedy descent.
                int[][] minPath = functionGrid.findGreedyDescent(firstGridPoint);

                // Locate the final site coordinates and its minimum site.
                Coordinates lastStep = template.getCoordinates(minPath[minPath.length - 1]);
                ScalarFieldWrapper wrapper = new ScalarFieldWrapper(function, lastStep);
                minimizer.setInitialStep(m_InitPathStep);
                minimizer.setMinAllowedStep(m_MinPathStep);
                minimizer.setMaxAllowedStep(m_MaxPathStep);
                minimizer.setGradMagConvergence(m_SiteGradMagCutoff);

                // Refines the last grid point of the greedy descent with a continuous
                // minimization, so the site does not have to lie on the grid.
                minimizer.minimize(wrapper);

                // Now add the trajectory to the hop.  First get the site coordinates.
                ScalarFieldWrapper minWrapper = (ScalarFieldWrapper) minimizer.getMinimumState();
                Coordinates siteCoords = minWrapper.getCurrentCoords();
                double siteValue = function.getValue(siteCoords);

                // Now add the trajectory points.
                m_FirstSteps[siteNum] = firstStep;
                if(siteNum == 0) {
                    // The layout is [site 0, grid path reversed, barrier], and the second pass
                    // appends [grid path, site 1]. Grid paths of 4 and 5 points give 6 + 6 = 12
                    // points.
                    m_Trajectory = new Coordinates[minPath.length + 2];
                    m_TrajectoryValues = new double[m_Trajectory.length];
                    m_Trajectory[0] = siteCoords;
                    m_TrajectoryValues[0] = siteValue;
                    m_Trajectory[m_Trajectory.length - 1] = m_BarrierCoords;
                    m_TrajectoryValues[m_Trajectory.length - 1] = m_HighestTrajectoryPointValue;
                    for(int pointNum = 0; pointNum < minPath.length; pointNum++) {
                        m_Trajectory[minPath.length - pointNum] = template.getCoordinates(minPath[pointNum]);
                        m_TrajectoryValues[minPath.length - pointNum] = functionGrid.getValue(minPath[pointNum]);
                    }
                } else {
                    // Make sure we don't have an identical endpoint.
                    if(siteCoords.isCloseEnoughTo(m_Trajectory[0])) {
                        return false;
                    }
                    // Now add the trajectory steps.
                    Coordinates[] trajectory2 = new Coordinates[minPath.length + 1];
                    double[] trajectoryValues2 = new double[trajectory2.length];
                    trajectory2[trajectory2.length - 1] = siteCoords;
                    trajectoryValues2[trajectory2.length - 1] = siteValue;
                    for(int pointNum = 0; pointNum < minPath.length; pointNum++) {
                        trajectory2[pointNum] = template.getCoordinates(minPath[pointNum]);
                        trajectoryValues2[pointNum] = functionGrid.getValue(minPath[pointNum]);
                    }
                    m_Trajectory = (Coordinates[]) ArrayUtils.appendArray(m_Trajectory, trajectory2);
                    m_TrajectoryValues = ArrayUtils.appendArray(m_TrajectoryValues, trajectoryValues2);
                }
            }
            initializeHopSites();
            initializeTrajectoryFractions();
            return true;
        }
    }

    public static class Params extends ParameterParser {

        protected static HashMap<String, String[]> DEFAULT_PARAMS = new HashMap<String, String[]>();

        static {
            DEFAULT_PARAMS.put("DIFFUSION_ENERGY_TOLERANCE", new String[]{"1E-3"});
            DEFAULT_PARAMS.put("DIFFUSION_PATH_INIT_STEP", new String[]{"1E-1"});
            DEFAULT_PARAMS.put("DIFFUSION_PATH_MIN_STEP", new String[]{"1E-6"});
            DEFAULT_PARAMS.put("DIFFUSION_PATH_MAX_STEP", new String[]{"0.25"});
            DEFAULT_PARAMS.put("SITE_GRAD_MAG_CUTOFF", new String[]{"1E-6"});
            // Used as m_NodeTolerance for matching sites, barriers and hop endpoints.
            DEFAULT_PARAMS.put("STATIONARY_POINT_TOLERANCE", new String[]{"0.01"});
            // Passed as the translational-equivalence tolerance in linkCloseSites.
            DEFAULT_PARAMS.put("DIFFUSION_FORCE_HOP_PROXIMITY", new String[]{"1.00"});
            DEFAULT_PARAMS.put("DIFFUSION_PROXIMITY_PATH_STEPS", new String[]{"12"});
            DEFAULT_PARAMS.put("DIFFUSION_USE_GRID_TO_FIND_HOP_TRAJECTORY", new String[]{"false"});
        }

        public Params(Parameters file) {
            super(file, "diffusion net");
        }

        @Override
        protected HashMap<String, String[]> getDefaultValues() {
            return DEFAULT_PARAMS;
        }

        public double getEnergyTolerance() {
            return doubleValue("DIFFUSION_ENERGY_TOLERANCE");
        }

        /**
         * Returns the step to take when heading from the saddle point to the
         * minimum (before gradient-descent optimization).
         */
        public double getInitPathStep() {
            return doubleValue("DIFFUSION_PATH_INIT_STEP");
        }

        public double getMinPathStep() {
            return doubleValue("DIFFUSION_PATH_MIN_STEP");
        }

        public double getMaxPathStep() {
            return doubleValue("DIFFUSION_PATH_MAX_STEP");
        }

        public double getSiteGradMagCutoff() {
            return doubleValue("SITE_GRAD_MAG_CUTOFF");
        }

        public double getStationaryPointTolerance() {
            return doubleValue("STATIONARY_POINT_TOLERANCE");
        }

        public double getProximityToForceHop() {
            return doubleValue("DIFFUSION_FORCE_HOP_PROXIMITY");
        }

        public int numProximityPathSteps() {
            return intValue("DIFFUSION_PROXIMITY_PATH_STEPS");
        }

        public boolean useGridHop() {
            return isTrue("DIFFUSION_USE_GRID_TO_FIND_HOP_TRAJECTORY");
        }
    }
}
