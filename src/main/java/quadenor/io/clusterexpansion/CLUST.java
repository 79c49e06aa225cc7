package quadenor.io.clusterexpansion;

import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;

/**
 * One sample cluster per cluster group, with a flag telling whether Monte Carlo uses the group.
 * Per group: a line "group &lt;g&gt; sites &lt;k&gt; maxlen &lt;d&gt; mult &lt;m&gt; functions
 * &lt;f&gt; active &lt;T|F&gt;", then the k site coordinates of the sample, one line each (none for
 * the empty cluster). Reading it back keeps the group numbers, the samples and the flags; the
 * other header values are recomputed from the samples.
 */
public class CLUST extends AbstractClusterFile {

  /**
   * Lists every group, all active, in the direct coordinates of the expansion's cell.
   *
   * @param ce the cluster expansion whose groups are written
   */
  public CLUST(ClusterExpansion ce) {
    super(ce, false);
  }

  /**
   * @param fileName the file to read
   * @param basis the basis of the coordinates in the file
   */
  public CLUST(String fileName, AbstractBasis basis) {
    super(fileName, basis, false);
  }

  /**
   * @param groupNum a group in the file
   * @return the site coordinates of its sample cluster
   */
  public Coordinates[] getClusterCoords(int groupNum) {
    return getClusters(groupNum)[0];
  }
}
