package quadenor.structure.function.ce.structures;

import java.math.BigInteger;

/**
 * One structure known to a cluster expansion: its supercell, decoration and value.
 */
public class ClustStructureData {

  private final int m_Size;
  private final int m_LatticeNumber;
  private final BigInteger m_DecorationID;
  private final double m_Value;

  /**
   * @param size the supercell size, in primitive cells
   * @param latticeNumber the index of the supercell among those of its size
   * @param decorationID the decoration of the supercell's sigma sites
   * @param value the structure's value, or NaN if unknown
   */
  public ClustStructureData(int size, int latticeNumber, BigInteger decorationID, double value) {
    m_Size = size;
    m_LatticeNumber = latticeNumber;
    m_DecorationID = decorationID;
    m_Value = value;
  }

  /**
   * @return the structure's value, or NaN if unknown
   */
  public double getValue() {
    return m_Value;
  }

  /**
   * @return the supercell size, in primitive cells
   */
  public int getSize() {
    return m_Size;
  }

  /**
   * @return the index of the supercell among those of its size
   */
  public int getLatticeNumber() {
    return m_LatticeNumber;
  }

  /**
   * @return the decoration of the supercell's sigma sites
   */
  public BigInteger getDecorationID() {
    return m_DecorationID;
  }
}
