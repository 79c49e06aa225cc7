package quadenor.io.clusterexpansion;

import java.io.IOException;
import java.util.ArrayList;

import quadenor.util.IOUtils;

/**
 * The fit weights: one for the structures on the convex hull, and per listed structure one
 * divided by its distance from the hull. The first line holds the hull weight; each further line
 * holds a structure's index in the structure list (from 0, as in ener.orig) and its weight. Blank
 * lines and text after '#' are ignored.
 */
public class FSPECS {

  private final double m_SlopeChangeWeight;
  private final int[] m_StructIndices;
  private final double[] m_HullDistanceWeights;

  /**
   * @param fileName the file to read
   */
  public FSPECS(String fileName) {
    ArrayList<String[]> lines = new ArrayList<String[]>();
    try {
      for (String line : IOUtils.readDataLines(fileName)) {
        lines.add(line.split("\\s+"));
      }
      if (lines.isEmpty()) {
        throw new IOException("The file holds no hull weight.");
      }
      m_SlopeChangeWeight = Double.parseDouble(lines.get(0)[0]);
      m_StructIndices = new int[lines.size() - 1];
      m_HullDistanceWeights = new double[lines.size() - 1];
      for (int entryNum = 0; entryNum < m_StructIndices.length; entryNum++) {
        String[] tokens = lines.get(entryNum + 1);
        if (tokens.length < 2) {
          throw new IOException("Expected 'structure weight', found: " + String.join(" ", tokens));
        }
        m_StructIndices[entryNum] = Integer.parseInt(tokens[0]);
        m_HullDistanceWeights[entryNum] = Double.parseDouble(tokens[1]);
      }
    } catch (IOException | RuntimeException e) {
      throw new RuntimeException("Error reading FSPECS file " + fileName + ": " + e.getMessage(), e);
    }
  }

  /**
   * @return the weight of the structures on the convex hull
   */
  public double getSlopeChangeWeight() {
    return m_SlopeChangeWeight;
  }

  /**
   * @return the number of listed structures
   */
  public int numEntries() {
    return m_StructIndices.length;
  }

  /**
   * @param entryNum the entry
   * @return the index of the entry's structure in the structure list
   */
  public int getStructIndex(int entryNum) {
    return m_StructIndices[entryNum];
  }

  /**
   * @param entryNum the entry
   * @return the entry's weight, to be divided by the structure's distance from the hull
   */
  public double getHullDistanceWeight(int entryNum) {
    return m_HullDistanceWeights[entryNum];
  }
}
