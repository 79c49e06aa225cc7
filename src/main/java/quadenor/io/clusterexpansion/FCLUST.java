package quadenor.io.clusterexpansion;

import java.io.IOException;

import quadenor.location.basis.AbstractBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;

/**
 * The full orbit of clusters of each cluster group, with a flag telling whether Monte Carlo uses the group.
 */
public class FCLUST {

  /**
   * @param ce the cluster expansion whose groups are written
   */
  public FCLUST(ClusterExpansion ce) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param fileName the file to read
   * @param basis the basis of the coordinates in the file
   */
  public FCLUST(String fileName, AbstractBasis basis) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * Writes the coordinates in the direct basis of the cluster expansion.
   *
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param fileName the file to write
   * @param basis the basis of the written coordinates
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName, AbstractBasis basis) throws IOException {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }

  /**
   * @param groupNum the group number
   * @return true if Monte Carlo uses the group; false for a group not in the file
   */
  public boolean isGroupActive(int groupNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_clust writes the cluster orbits'");
  }
}
