package quadenor.structure.function.ce.clusters;

import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;

/**
 * Relates cluster groups through a space group: a group is a super group of another when one of
 * its clusters holds an image of the other's clusters as a proper subset.
 */
public class ClusterGroupMapper {

  private final SpaceGroup m_SpaceGroup;

  /**
   * @param factoredGroup the space group the clusters are taken under, modulo the lattice whose
   *     translations relate equal clusters
   */
  public ClusterGroupMapper(SpaceGroup factoredGroup) {
    m_SpaceGroup = factoredGroup;
  }

  /**
   * Uses only the geometry of the groups (sites per cluster and cluster coordinates).
   *
   * @param superGroup the candidate super group
   * @param subGroup the candidate sub group
   * @param flag accepted for the callers' signature; the answer does not depend on it
   * @return true if an operation of the space group followed by a lattice translation takes the
   *     sample cluster of subGroup onto a proper subset of some cluster of superGroup
   */
  public boolean areSuperSubGroups(IClusterGroup superGroup, IClusterGroup subGroup, boolean flag) {
    Coordinates[] sample = subGroup.getSampleCoords();
    if (sample == null || superGroup.getSampleCoords() == null) {
      return false;
    }
    if (subGroup.numSitesPerCluster() >= superGroup.numSitesPerCluster()) {
      return false;
    }
    for (int opNum = 0; opNum < m_SpaceGroup.numOperations(); opNum++) {
      Coordinates[] image = m_SpaceGroup.getOperation(opNum).operate(sample);
      for (int clustNum = 0; clustNum < superGroup.numPrimClusters(); clustNum++) {
        Coordinates[] cluster = superGroup.getPrimClusterCoords(clustNum);
        if (m_SpaceGroup.getLattice().findTranslationMaps(image, cluster, true).length > 0) {
          return true;
        }
      }
    }
    return false;
  }
}
