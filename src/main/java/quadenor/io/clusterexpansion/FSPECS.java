package quadenor.io.clusterexpansion;

/**
 * The fit weights: one for the structures on the convex hull, and per listed structure one
 * divided by its distance from the hull.
 */
public class FSPECS {

  /**
   * @param fileName the file to read
   */
  public FSPECS(String fileName) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the weight of the structures on the convex hull
   */
  public double getSlopeChangeWeight() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @return the number of listed structures
   */
  public int numEntries() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param entryNum the entry
   * @return the index of the entry's structure in the structure list
   */
  public int getStructIndex(int entryNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }

  /**
   * @param entryNum the entry
   * @return the entry's weight, to be divided by the structure's distance from the hull
   */
  public double getHullDistanceWeight(int entryNum) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_eci fits the effective cluster interactions'");
  }
}
