package quadenor.io.clusterexpansion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.util.IOUtils;

/**
 * The fitted effective cluster interactions of the active groups (eci.out). After a comment line,
 * each row holds a group number, a function group of it (from 0), its ECI, and for reading by eye
 * the group's number of sites and clusters per primitive cell. Readers use the first three
 * columns. Blank lines and text after '#' are ignored.
 */
public class ECIOut {

  private final int[] m_GroupNumbers;
  private final int[] m_FunctionGroups;
  private final double[] m_ECI;
  private final int[] m_NumSites;
  private final int[] m_Multiplicities;

  /**
   * @param activeGroups the groups whose current ECI are kept
   */
  public ECIOut(ClusterGroup[] activeGroups) {
    int numEntries = 0;
    for (ClusterGroup group : activeGroups) {
      numEntries += group.numFunctionGroups();
    }
    m_GroupNumbers = new int[numEntries];
    m_FunctionGroups = new int[numEntries];
    m_ECI = new double[numEntries];
    m_NumSites = new int[numEntries];
    m_Multiplicities = new int[numEntries];
    int entryNum = 0;
    for (ClusterGroup group : activeGroups) {
      for (int fgNum = 0; fgNum < group.numFunctionGroups(); fgNum++) {
        m_GroupNumbers[entryNum] = group.getGroupNumber();
        m_FunctionGroups[entryNum] = fgNum;
        m_ECI[entryNum] = group.getECI(fgNum);
        m_NumSites[entryNum] = group.numSitesPerCluster();
        m_Multiplicities[entryNum++] = group.getMultiplicity();
      }
    }
  }

  /**
   * @param fileName the file to read
   */
  public ECIOut(String fileName) {
    ArrayList<String[]> rows = new ArrayList<String[]>();
    try {
      for (String line : IOUtils.readDataLines(fileName)) {
        rows.add(line.split("\\s+"));
      }
      m_GroupNumbers = new int[rows.size()];
      m_FunctionGroups = new int[rows.size()];
      m_ECI = new double[rows.size()];
      m_NumSites = new int[rows.size()];
      m_Multiplicities = new int[rows.size()];
      for (int entryNum = 0; entryNum < rows.size(); entryNum++) {
        String[] tokens = rows.get(entryNum);
        if (tokens.length < 3) {
          throw new IOException("Expected 'group functionGroup eci', found: " + String.join(" ", tokens));
        }
        m_GroupNumbers[entryNum] = Integer.parseInt(tokens[0]);
        m_FunctionGroups[entryNum] = Integer.parseInt(tokens[1]);
        m_ECI[entryNum] = Double.parseDouble(tokens[2]);
        m_NumSites[entryNum] = (tokens.length > 3) ? Integer.parseInt(tokens[3]) : -1;
        m_Multiplicities[entryNum] = (tokens.length > 4) ? Integer.parseInt(tokens[4]) : -1;
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading ECI file " + fileName + ": " + e.getMessage(), e);
    }
  }

  /**
   * @return the number of entries, one per function group
   */
  public int numEntries() {
    return m_ECI.length;
  }

  /**
   * @param entryNum the entry
   * @return the number of the entry's cluster group
   */
  public int getClusterOrbit(int entryNum) {
    return m_GroupNumbers[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the entry's function group within its cluster group
   */
  public int getFunctionOrbit(int entryNum) {
    return m_FunctionGroups[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the entry's effective cluster interaction
   */
  public double getECI(int entryNum) {
    return m_ECI[entryNum];
  }

  /**
   * @param fileName the file to write
   */
  public void writeFile(String fileName) {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# group, function group, ECI, sites per cluster, clusters per primitive cell");
      for (int entryNum = 0; entryNum < m_ECI.length; entryNum++) {
        writer.println(String.format(Locale.ROOT, "%5d %3d %20.12e %3d %5d", m_GroupNumbers[entryNum], m_FunctionGroups[entryNum], m_ECI[entryNum], m_NumSites[entryNum], m_Multiplicities[entryNum]));
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    } catch (IOException e) {
      throw new RuntimeException("Error writing ECI file " + fileName + ": " + e.getMessage(), e);
    }
  }
}
