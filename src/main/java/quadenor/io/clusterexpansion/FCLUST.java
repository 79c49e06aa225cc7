package quadenor.io.clusterexpansion;

import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;

/**
 * The full orbit of clusters of each cluster group, per primitive cell, with a flag telling
 * whether Monte Carlo uses the group. Per group: a line "group &lt;g&gt; sites &lt;k&gt; maxlen
 * &lt;d&gt; mult &lt;m&gt; functions &lt;f&gt; active &lt;T|F&gt;", then for each of the m clusters a
 * line "cluster &lt;c&gt;" and its k site coordinates, one line each. Cluster 0 is the sample, and
 * site j of every cluster is the symmetry image of site j of the sample.
 */
public class FCLUST extends AbstractClusterFile {

  /**
   * Lists every group, all active, in the direct coordinates of the expansion's cell.
   *
   * @param ce the cluster expansion whose groups are written
   */
  public FCLUST(ClusterExpansion ce) {
    super(ce, true);
  }

  /**
   * @param fileName the file to read
   * @param basis the basis of the coordinates in the file
   */
  public FCLUST(String fileName, AbstractBasis basis) {
    super(fileName, basis, true);
  }

  /**
   * @param groupNum a group in the file
   * @return the site coordinates of every cluster of its orbit, [cluster][site]
   */
  public Coordinates[][] getClusterCoordsForGroup(int groupNum) {
    return getClusters(groupNum);
  }
}
