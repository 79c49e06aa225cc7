package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import quadenor.util.IOUtils;

/**
 * The cluster specification: entries of a number of sites per cluster and a cluster radius. The
 * file holds one entry per line, "numSites radius" (for example "2 5.0": the pairs whose sites are
 * less than 5 Å apart). Blank lines and text after '#' are ignored.
 */
public class CSPECS {

  private int[] m_SitesPerCluster = new int[0];
  private double[] m_ClusterRadii = new double[0];

  /**
   * An empty specification.
   */
  public CSPECS() {
  }

  /**
   * @param fileName the file to read
   */
  public CSPECS(String fileName) {
    ArrayList<String> lines = new ArrayList<String>();
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } catch (IOException e) {
      throw new RuntimeException("Error reading CSPECS file " + fileName + ": " + e.getMessage(), e);
    }
    ArrayList<Integer> sites = new ArrayList<Integer>();
    ArrayList<Double> radii = new ArrayList<Double>();
    for (int lineNum = 0; lineNum < lines.size(); lineNum++) {
      String line = lines.get(lineNum);
      String entry = IOUtils.stripComment(line);
      if (entry.length() == 0) {
        continue;
      }
      String[] tokens = entry.split("\\s+");
      try {
        if (tokens.length != 2) {
          throw new NumberFormatException();
        }
        sites.add(Integer.parseInt(tokens[0]));
        radii.add(Double.parseDouble(tokens[1]));
      } catch (NumberFormatException e) {
        throw new RuntimeException("Illegal CSPECS entry in " + fileName + ", line " + (lineNum + 1) + ": '" + line
            + "' (expected: number of sites, radius)");
      }
    }
    m_SitesPerCluster = new int[sites.size()];
    m_ClusterRadii = new double[sites.size()];
    for (int entryNum = 0; entryNum < m_SitesPerCluster.length; entryNum++) {
      m_SitesPerCluster[entryNum] = sites.get(entryNum);
      m_ClusterRadii[entryNum] = radii.get(entryNum);
    }
  }

  /**
   * Replaces the entries.
   *
   * @param sitesPerCluster the number of sites per cluster of each entry
   * @param radii the cluster radius of each entry, parallel to sitesPerCluster
   */
  public void setEntries(int[] sitesPerCluster, double[] radii) {
    m_SitesPerCluster = sitesPerCluster.clone();
    m_ClusterRadii = radii.clone();
  }

  /**
   * @return the number of entries
   */
  public int numEntries() {
    return m_SitesPerCluster.length;
  }

  /**
   * @param entryNum the entry
   * @return the number of sites per cluster of the entry
   */
  public int getSitesPerCluster(int entryNum) {
    return m_SitesPerCluster[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the cluster radius of the entry
   */
  public double getClusterRadius(int entryNum) {
    return m_ClusterRadii[entryNum];
  }
}
