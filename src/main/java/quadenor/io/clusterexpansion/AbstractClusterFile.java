package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.util.IOUtils;

/**
 * The cluster groups of a cluster expansion as text, shared by CLUST (the sample cluster of each
 * group) and FCLUST (every cluster of the orbit per primitive cell). Per group a header line
 * <pre>
 *   group &lt;g&gt; sites &lt;k&gt; maxlen &lt;largest site distance&gt; mult &lt;clusters per primitive cell&gt; functions &lt;function groups&gt; active &lt;T|F&gt;
 * </pre>
 * then, per listed cluster, a line "cluster &lt;c&gt;" (FCLUST only) and k lines of site
 * coordinates. The empty cluster has k = 0. Blank lines and text after '#' are ignored; of the
 * header only the group number, the number of sites and the active flag are read back. The
 * active flag tells whether Monte Carlo uses the group; the user may edit it.
 */
abstract class AbstractClusterFile {

  private final boolean m_FullOrbit;
  private final AbstractBasis m_DefaultBasis;
  private final TreeMap<Integer, Entry> m_Entries = new TreeMap<Integer, Entry>();

  private static class Entry {
    private int m_NumSites;
    private String m_MaxLength = "0";
    private int m_Multiplicity;
    private int m_NumFunctionGroups;
    private boolean m_Active = true;
    private ArrayList<Coordinates[]> m_Clusters = new ArrayList<Coordinates[]>();
  }

  /**
   * @param ce the cluster expansion whose groups are listed
   * @param fullOrbit true to list every cluster of each orbit, false for the sample only
   */
  protected AbstractClusterFile(ClusterExpansion ce, boolean fullOrbit) {
    m_FullOrbit = fullOrbit;
    m_DefaultBasis = ce.getBaseStructure().getDirectBasis();
    for (ClusterGroup group : ce.getAllGroups(true)) {
      Entry entry = new Entry();
      entry.m_NumSites = group.numSitesPerCluster();
      entry.m_MaxLength = String.format(Locale.US, "%.6f", group.getMaxDistance());
      entry.m_Multiplicity = group.getMultiplicity();
      entry.m_NumFunctionGroups = group.numFunctionGroups();
      int numClusters = fullOrbit ? group.numPrimClusters() : 1;
      for (int clusterNum = 0; clusterNum < numClusters; clusterNum++) {
        entry.m_Clusters.add(group.getPrimClusterCoords(clusterNum));
      }
      m_Entries.put(group.getGroupNumber(), entry);
    }
  }

  /**
   * @param fileName the file to read
   * @param basis the basis of the coordinates in the file
   * @param fullOrbit true if the file lists every cluster of each orbit
   */
  protected AbstractClusterFile(String fileName, AbstractBasis basis, boolean fullOrbit) {
    m_FullOrbit = fullOrbit;
    m_DefaultBasis = basis;
    int lineNum = 0;
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      Entry entry = null;
      ArrayList<Coordinates> cluster = null;
      String line;
      while ((line = reader.readLine()) != null) {
        lineNum++;
        String[] tokens = IOUtils.stripComment(line).split("\\s+");
        if (tokens[0].length() == 0) {
          continue;
        }
        if (tokens[0].equalsIgnoreCase("group")) {
          addCluster(entry, cluster);
          entry = new Entry();
          cluster = null;
          for (int tokenNum = 2; tokenNum + 1 < tokens.length; tokenNum += 2) {
            String key = tokens[tokenNum].toLowerCase();
            String value = tokens[tokenNum + 1];
            if (key.equals("sites")) {
              entry.m_NumSites = Integer.parseInt(value);
            } else if (key.equals("maxlen")) {
              entry.m_MaxLength = value;
            } else if (key.equals("mult")) {
              entry.m_Multiplicity = Integer.parseInt(value);
            } else if (key.equals("functions")) {
              entry.m_NumFunctionGroups = Integer.parseInt(value);
            } else if (key.equals("active")) {
              entry.m_Active = value.toLowerCase().startsWith("t");
            }
          }
          m_Entries.put(Integer.parseInt(tokens[1]), entry);
        } else if (entry == null) {
          throw new IOException("expected a 'group' line");
        } else if (tokens[0].equalsIgnoreCase("cluster")) {
          addCluster(entry, cluster);
          cluster = new ArrayList<Coordinates>();
        } else {
          if (cluster == null) {
            cluster = new ArrayList<Coordinates>();
          }
          double[] coords = new double[3];
          for (int dim = 0; dim < 3; dim++) {
            coords[dim] = Double.parseDouble(tokens[dim]);
          }
          cluster.add(new Coordinates(coords, basis));
        }
      }
      addCluster(entry, cluster);
      for (java.util.Map.Entry<Integer, Entry> mapEntry : m_Entries.entrySet()) {
        if (mapEntry.getValue().m_Clusters.isEmpty()) {
          throw new IOException("group " + mapEntry.getKey() + " lists no cluster");
        }
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading " + fileName + " at line " + lineNum + ": " + e.getMessage(), e);
    }
  }

  private static void addCluster(Entry entry, ArrayList<Coordinates> cluster) throws IOException {
    if (entry == null) {
      return;
    }
    if (cluster == null) {
      if (entry.m_NumSites > 0 || !entry.m_Clusters.isEmpty()) {
        return;
      }
      cluster = new ArrayList<Coordinates>();
    }
    if (cluster.size() != entry.m_NumSites) {
      throw new IOException("a cluster of a group with " + entry.m_NumSites + " sites has " + cluster.size());
    }
    entry.m_Clusters.add(cluster.toArray(new Coordinates[0]));
  }

  /**
   * Writes the coordinates in the basis of the cluster expansion's cell (direct coordinates), or
   * in the basis the file was read in.
   *
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    writeFile(fileName, m_DefaultBasis);
  }

  /**
   * @param fileName the file to write
   * @param basis the basis of the written coordinates
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName, AbstractBasis basis) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# " + (m_FullOrbit ? "Every cluster of each orbit per primitive cell" : "One sample cluster per group")
          + ", site coordinates " + (basis == CartesianBasis.getInstance() ? "Cartesian" : "direct") + ".");
      writer.println("# active T/F: whether Monte Carlo uses the group.");
      for (java.util.Map.Entry<Integer, Entry> mapEntry : m_Entries.entrySet()) {
        Entry entry = mapEntry.getValue();
        writer.println();
        writer.println("group " + mapEntry.getKey() + " sites " + entry.m_NumSites + " maxlen " + entry.m_MaxLength
            + " mult " + entry.m_Multiplicity + " functions " + entry.m_NumFunctionGroups + " active "
            + (entry.m_Active ? "T" : "F"));
        for (int clusterNum = 0; clusterNum < entry.m_Clusters.size(); clusterNum++) {
          if (m_FullOrbit) {
            writer.println("cluster " + clusterNum);
          }
          for (Coordinates coords : entry.m_Clusters.get(clusterNum)) {
            double[] array = coords.getCoordArray(basis);
            for (int dim = 0; dim < array.length; dim++) {
              array[dim] = Math.rint(array[dim] * 1E6) / 1E6 + 0.0;
            }
            writer.println(String.format(Locale.US, "%12.6f%12.6f%12.6f", array[0], array[1], array[2]));
          }
        }
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }

  /**
   * @param groupNum the group number
   * @return true if Monte Carlo uses the group; false for a group not in the file
   */
  public boolean isGroupActive(int groupNum) {
    Entry entry = m_Entries.get(groupNum);
    return entry != null && entry.m_Active;
  }

  /**
   * @return the highest group number in the file, or -1 if there is none
   */
  public int getMaxGroupNumber() {
    return m_Entries.isEmpty() ? -1 : m_Entries.lastKey();
  }

  /**
   * @param groupNum a group number
   * @return true if the file lists the group
   */
  public boolean containsGroup(int groupNum) {
    return m_Entries.containsKey(groupNum);
  }

  /**
   * @param groupNum a group in the file
   * @return the listed clusters of the group, [cluster][site]
   */
  protected Coordinates[][] getClusters(int groupNum) {
    return m_Entries.get(groupNum).m_Clusters.toArray(new Coordinates[0][]);
  }
}
