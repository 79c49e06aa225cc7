package old.matsci.structure.function.ce.clusters;

import java.util.ArrayList;
import java.util.Comparator;

import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;

/**
 * Enumerates the orbits of clusters of sigma sites (sites with some degree of freedom) of a
 * primitive structure under a space group.
 */
public class ClusterGenerator {

    private final Structure m_PrimStructure;
    private final boolean[] m_SigmaSites;
    private final SpaceGroup m_SpaceGroup;

    /**
     * @param primStructure the primitive structure
     * @param sigmaSites for each of its defining sites, whether it has a degree of freedom
     * @param factoredSpaceGroup the space group, taken modulo the lattice whose translations
     *        relate equal clusters
     */
    public ClusterGenerator(Structure primStructure, boolean[] sigmaSites, SpaceGroup factoredSpaceGroup) {
        m_PrimStructure = primStructure;
        m_SigmaSites = sigmaSites.clone();
        m_SpaceGroup = factoredSpaceGroup;
    }

    /**
     * Finds every cluster of numSites distinct sigma-site images whose largest distance between two
     * sites is at most the radius, grouped into orbits under the space group.
     *
     * @param numSites the number of sites per cluster (0 gives one orbit of the empty cluster)
     * @param radius the largest allowed distance between two sites of a cluster
     * @return [orbit][cluster][site]: for each orbit, its clusters that differ modulo lattice
     *         translations, the first being the sample; orbits by increasing largest distance
     */
    public Coordinates[][][] generateClusterCoords(int numSites, double radius) {
        if (numSites == 0) {
            return new Coordinates[][][] {{{}}};
        }
        double bound = radius + CartesianBasis.getPrecision();
        ArrayList<Coordinates[]> candidates = new ArrayList<Coordinates[]>();
        for (int siteNum = 0; siteNum < m_SigmaSites.length; siteNum++) {
            if (!m_SigmaSites[siteNum]) continue;
            Coordinates anchor = m_PrimStructure.getSiteCoords(siteNum);
            ArrayList<Coordinates> neighbors = new ArrayList<Coordinates>();
            for (Structure.Site site : m_PrimStructure.getNearbySites(anchor, bound, false)) {
                if (m_SigmaSites[site.getIndex()]) neighbors.add(site.getCoords());
            }
            Coordinates[] cluster = new Coordinates[numSites];
            cluster[0] = anchor;
            addCandidates(cluster, 1, 0, neighbors, bound, candidates);
        }

        BravaisLattice lattice = m_SpaceGroup.getLattice();
        ArrayList<ArrayList<Coordinates[]>> orbits = new ArrayList<ArrayList<Coordinates[]>>();
        for (Coordinates[] candidate : candidates) {
            boolean known = false;
            for (ArrayList<Coordinates[]> orbit : orbits) {
                known |= contains(lattice, orbit, candidate);
            }
            if (known) continue;
            ArrayList<Coordinates[]> orbit = new ArrayList<Coordinates[]>();
            orbit.add(candidate);
            for (int opNum = 0; opNum < m_SpaceGroup.numOperations(); opNum++) {
                Coordinates[] image = m_SpaceGroup.getOperation(opNum).operate(candidate);
                if (!contains(lattice, orbit, image)) orbit.add(image);
            }
            orbits.add(orbit);
        }
        orbits.sort(Comparator.comparingDouble((ArrayList<Coordinates[]> orbit) -> getMaxDistance(orbit.get(0))));

        Coordinates[][][] returnArray = new Coordinates[orbits.size()][][];
        for (int orbitNum = 0; orbitNum < returnArray.length; orbitNum++) {
            returnArray[orbitNum] = orbits.get(orbitNum).toArray(new Coordinates[0][]);
        }
        return returnArray;
    }

    /**
     * Fills the sites from siteNum on with neighbors after firstNeighbor, each within the bound of
     * the sites already chosen, adding every completed cluster to the candidates.
     */
    private static void addCandidates(Coordinates[] cluster, int siteNum, int firstNeighbor,
                                      ArrayList<Coordinates> neighbors, double bound, ArrayList<Coordinates[]> candidates) {
        if (siteNum == cluster.length) {
            candidates.add(cluster.clone());
            return;
        }
        for (int neighborNum = firstNeighbor; neighborNum < neighbors.size(); neighborNum++) {
            Coordinates neighbor = neighbors.get(neighborNum);
            boolean fits = true;
            for (int prevNum = 1; prevNum < siteNum && fits; prevNum++) {
                fits = neighbor.distanceFrom(cluster[prevNum]) <= bound;
            }
            if (!fits) continue;
            cluster[siteNum] = neighbor;
            addCandidates(cluster, siteNum + 1, neighborNum + 1, neighbors, bound, candidates);
        }
    }

    /**
     * @return whether a lattice translation takes the cluster onto one of the given clusters
     */
    private static boolean contains(BravaisLattice lattice, ArrayList<Coordinates[]> clusters, Coordinates[] cluster) {
        for (Coordinates[] member : clusters) {
            if (lattice.findTranslationMaps(cluster, member, true).length > 0) return true;
        }
        return false;
    }

    private static double getMaxDistance(Coordinates[] cluster) {
        double returnValue = 0;
        for (int siteNum = 0; siteNum < cluster.length; siteNum++) {
            for (int otherNum = siteNum + 1; otherNum < cluster.length; otherNum++) {
                returnValue = Math.max(returnValue, cluster[siteNum].distanceFrom(cluster[otherNum]));
            }
        }
        return returnValue;
    }
}
