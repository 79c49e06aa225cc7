package quadenor.io.clusterexpansion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.util.IOUtils;

/**
 * The fitting state of each cluster group: ignored, candidate, included or forced. Each state
 * implies the ones before it: an included group is also a candidate. The file holds one line per
 * group, "&lt;group&gt; &lt;sites&gt; &lt;maxlen&gt; &lt;mult&gt; &lt;functions&gt; &lt;state&gt;",
 * the state being ignore, candidate, include or force (or its code 0 to 3). Only the first and
 * last columns are read; the others describe the group for the user. Blank lines and text after
 * '#' are ignored.
 */
public class ECIIn {

  private static final String[] STATE_NAMES = {"ignore", "candidate", "include", "force"};

  /** Per group number: the description columns and the state. */
  private final TreeMap<Integer, String> m_Descriptions = new TreeMap<Integer, String>();
  private final TreeMap<Integer, Integer> m_States = new TreeMap<Integer, Integer>();

  /**
   * @return the state of a group left out of the fit
   */
  public static int IGNORE_ECI() {
    return 0;
  }

  /**
   * @return the state of a group the cluster selection may use
   */
  public static int CANDIDATE_ECI() {
    return 1;
  }

  /**
   * @return the state of a group in the initial fit
   */
  public static int INCLUDE_ECI() {
    return 2;
  }

  /**
   * @return the state of a group always in the fit
   */
  public static int FORCE_ECI() {
    return 3;
  }

  /**
   * @param ce the cluster expansion whose groups are listed
   * @param defaultState the state of every group
   */
  public ECIIn(ClusterExpansion ce, int defaultState) {
    for (ClusterGroup group : ce.getAllGroups(true)) {
      String description = String.format(Locale.US, "%5d %9.6f %5d %5d", group.numSitesPerCluster(),
          group.getMaxDistance(), group.getMultiplicity(), group.numFunctionGroups());
      m_Descriptions.put(group.getGroupNumber(), description);
      m_States.put(group.getGroupNumber(), defaultState);
    }
  }

  /**
   * @param fileName the file to read
   */
  public ECIIn(String fileName) {
    int lineNum = 0;
    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = reader.readLine()) != null) {
        lineNum++;
        String entry = IOUtils.stripComment(line);
        if (entry.length() == 0) {
          continue;
        }
        String[] tokens = entry.split("\\s+");
        int groupNum = Integer.parseInt(tokens[0]);
        String state = tokens[tokens.length - 1].toLowerCase();
        int stateNum = -1;
        for (int nameNum = 0; nameNum < STATE_NAMES.length; nameNum++) {
          if (state.equals(STATE_NAMES[nameNum]) || state.equals(Integer.toString(nameNum))) {
            stateNum = nameNum;
          }
        }
        if (tokens.length < 2 || stateNum < 0) {
          throw new IOException("expected a group number and one of ignore, candidate, include, force: '" + line + "'");
        }
        int descriptionEnd = entry.lastIndexOf(tokens[tokens.length - 1]);
        m_Descriptions.put(groupNum, entry.substring(tokens[0].length(), descriptionEnd).trim());
        m_States.put(groupNum, stateNum);
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading ECI input file " + fileName + " at line " + lineNum + ": " + e.getMessage(), e);
    }
  }

  /**
   * @param fileName the file to write
   * @throws IOException if the file cannot be written
   */
  public void writeFile(String fileName) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
      writer.println("# group sites maxlen mult functions state (ignore, candidate, include or force)");
      for (Map.Entry<Integer, Integer> entry : m_States.entrySet()) {
        String description = m_Descriptions.get(entry.getKey());
        writer.println(String.format("%5d", entry.getKey()) + (description.length() == 0 ? "" : " " + description)
            + " " + STATE_NAMES[entry.getValue()]);
      }
      if (writer.checkError()) {
        throw new IOException("Error writing " + fileName);
      }
    }
  }

  /**
   * @param groupNum the group to mark as a candidate
   */
  public void setCandidateGroup(int groupNum) {
    setState(groupNum, CANDIDATE_ECI());
  }

  /**
   * @param groupNum the group to mark as included
   */
  public void setIncludeGroup(int groupNum) {
    setState(groupNum, INCLUDE_ECI());
  }

  private void setState(int groupNum, int state) {
    if (!m_Descriptions.containsKey(groupNum)) {
      m_Descriptions.put(groupNum, "");
    }
    m_States.put(groupNum, state);
  }

  private int countAtLeast(int state) {
    int count = 0;
    for (int groupState : m_States.values()) {
      count += (groupState >= state) ? 1 : 0;
    }
    return count;
  }

  private int getState(int groupNum) {
    Integer state = m_States.get(groupNum);
    return (state == null) ? IGNORE_ECI() : state;
  }

  /**
   * @return the number of forced groups
   */
  public int numForcedGroups() {
    return countAtLeast(FORCE_ECI());
  }

  /**
   * @return the number of candidate groups, included and forced ones among them
   */
  public int numCandidateGroups() {
    return countAtLeast(CANDIDATE_ECI());
  }

  /**
   * @return the number of included groups, forced ones among them
   */
  public int numIncludedGroups() {
    return countAtLeast(INCLUDE_ECI());
  }

  /**
   * @param groupNum the group number
   * @return true if the group is forced
   */
  public boolean isGroupForced(int groupNum) {
    return getState(groupNum) >= FORCE_ECI();
  }

  /**
   * @param groupNum the group number
   * @return true if the group is at least a candidate
   */
  public boolean isGroupCandidate(int groupNum) {
    return getState(groupNum) >= CANDIDATE_ECI();
  }

  /**
   * @param groupNum the group number
   * @return true if the group is at least included
   */
  public boolean isGroupIncluded(int groupNum) {
    return getState(groupNum) >= INCLUDE_ECI();
  }
}
