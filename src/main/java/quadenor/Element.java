package quadenor;

import java.util.HashMap;

/**
 * A chemical element of the periodic table (Z = 1 to 103) with standard property data.
 * There is exactly one instance per element, so elements may be compared with {@code ==}.
 *
 * <ul>
 * <li>Atomic weight: standard atomic weight in amu (mass number of the longest-lived isotope for
 * elements without a stable one).</li>
 * <li>Atomic radius, in Angstroms: the metallic radius (coordination 12) for metals, the
 * single-bond covalent radius for non-metals and semi-metals, the van der Waals radius for the
 * noble gases.</li>
 * <li>Nearest-neighbour distance, in Angstroms: the shortest interatomic distance in the elemental
 * solid (stable form at room temperature, or at low temperature for elements that are not solid
 * there; the bonded partner for molecular solids).</li>
 * <li>Electronegativity: Pauling scale, as tabulated in the CRC Handbook.</li>
 * </ul>
 * Values that are not known are {@code Double.NaN}.
 */
public final class Element {

  private static final double NA = Double.NaN;

  // Z, symbol, name, atomic weight (amu), atomic radius (A), nearest-neighbour distance (A), Pauling electronegativity
  private static final Element[] ELEMENTS = {
    new Element(1, "H", "Hydrogen", 1.008, 0.37, 0.74, 2.20),
    new Element(2, "He", "Helium", 4.0026, 1.40, 3.57, NA),
    new Element(3, "Li", "Lithium", 6.94, 1.52, 3.04, 0.98),
    new Element(4, "Be", "Beryllium", 9.0122, 1.12, 2.23, 1.57),
    new Element(5, "B", "Boron", 10.81, 0.85, 1.71, 2.04),
    new Element(6, "C", "Carbon", 12.011, 0.77, 1.42, 2.55),
    new Element(7, "N", "Nitrogen", 14.007, 0.75, 1.10, 3.04),
    new Element(8, "O", "Oxygen", 15.999, 0.73, 1.21, 3.44),
    new Element(9, "F", "Fluorine", 18.998, 0.71, 1.42, 3.98),
    new Element(10, "Ne", "Neon", 20.180, 1.54, 3.16, NA),
    new Element(11, "Na", "Sodium", 22.990, 1.86, 3.72, 0.93),
    new Element(12, "Mg", "Magnesium", 24.305, 1.60, 3.20, 1.31),
    new Element(13, "Al", "Aluminum", 26.982, 1.43, 2.86, 1.61),
    new Element(14, "Si", "Silicon", 28.085, 1.18, 2.35, 1.90),
    new Element(15, "P", "Phosphorus", 30.974, 1.10, 2.22, 2.19),
    new Element(16, "S", "Sulfur", 32.06, 1.03, 2.06, 2.58),
    new Element(17, "Cl", "Chlorine", 35.45, 0.99, 1.99, 3.16),
    new Element(18, "Ar", "Argon", 39.948, 1.88, 3.76, NA),
    new Element(19, "K", "Potassium", 39.098, 2.27, 4.61, 0.82),
    new Element(20, "Ca", "Calcium", 40.078, 1.97, 3.95, 1.00),
    new Element(21, "Sc", "Scandium", 44.956, 1.62, 3.26, 1.36),
    new Element(22, "Ti", "Titanium", 47.867, 1.47, 2.90, 1.54),
    new Element(23, "V", "Vanadium", 50.942, 1.34, 2.62, 1.63),
    new Element(24, "Cr", "Chromium", 51.996, 1.28, 2.50, 1.66),
    new Element(25, "Mn", "Manganese", 54.938, 1.27, 2.24, 1.55),
    new Element(26, "Fe", "Iron", 55.845, 1.26, 2.48, 1.83),
    new Element(27, "Co", "Cobalt", 58.933, 1.25, 2.50, 1.88),
    new Element(28, "Ni", "Nickel", 58.693, 1.24, 2.49, 1.91),
    new Element(29, "Cu", "Copper", 63.546, 1.28, 2.56, 1.90),
    new Element(30, "Zn", "Zinc", 65.38, 1.34, 2.66, 1.65),
    new Element(31, "Ga", "Gallium", 69.723, 1.35, 2.44, 1.81),
    new Element(32, "Ge", "Germanium", 72.630, 1.22, 2.45, 2.01),
    new Element(33, "As", "Arsenic", 74.922, 1.21, 2.52, 2.18),
    new Element(34, "Se", "Selenium", 78.971, 1.17, 2.32, 2.55),
    new Element(35, "Br", "Bromine", 79.904, 1.14, 2.28, 2.96),
    new Element(36, "Kr", "Krypton", 83.798, 2.02, 4.00, 3.00),
    new Element(37, "Rb", "Rubidium", 85.468, 2.48, 4.84, 0.82),
    new Element(38, "Sr", "Strontium", 87.62, 2.15, 4.30, 0.95),
    new Element(39, "Y", "Yttrium", 88.906, 1.80, 3.56, 1.22),
    new Element(40, "Zr", "Zirconium", 91.224, 1.60, 3.18, 1.33),
    new Element(41, "Nb", "Niobium", 92.906, 1.46, 2.86, 1.6),
    new Element(42, "Mo", "Molybdenum", 95.95, 1.39, 2.73, 2.16),
    new Element(43, "Tc", "Technetium", 98, 1.36, 2.70, 1.9),
    new Element(44, "Ru", "Ruthenium", 101.07, 1.34, 2.65, 2.2),
    new Element(45, "Rh", "Rhodium", 102.91, 1.34, 2.69, 2.28),
    new Element(46, "Pd", "Palladium", 106.42, 1.37, 2.75, 2.20),
    new Element(47, "Ag", "Silver", 107.87, 1.44, 2.89, 1.93),
    new Element(48, "Cd", "Cadmium", 112.41, 1.51, 2.98, 1.69),
    new Element(49, "In", "Indium", 114.82, 1.67, 3.25, 1.78),
    new Element(50, "Sn", "Tin", 118.71, 1.58, 3.02, 1.96),
    new Element(51, "Sb", "Antimony", 121.76, 1.41, 2.91, 2.05),
    new Element(52, "Te", "Tellurium", 127.60, 1.37, 2.86, 2.1),
    new Element(53, "I", "Iodine", 126.90, 1.33, 2.72, 2.66),
    new Element(54, "Xe", "Xenon", 131.29, 2.16, 4.34, 2.6),
    new Element(55, "Cs", "Cesium", 132.91, 2.65, 5.32, 0.79),
    new Element(56, "Ba", "Barium", 137.33, 2.22, 4.35, 0.89),
    new Element(57, "La", "Lanthanum", 138.91, 1.87, 3.74, 1.10),
    new Element(58, "Ce", "Cerium", 140.12, 1.82, 3.65, 1.12),
    new Element(59, "Pr", "Praseodymium", 140.91, 1.82, 3.64, 1.13),
    new Element(60, "Nd", "Neodymium", 144.24, 1.81, 3.63, 1.14),
    new Element(61, "Pm", "Promethium", 145, 1.83, 3.62, 1.13),
    new Element(62, "Sm", "Samarium", 150.36, 1.80, 3.59, 1.17),
    new Element(63, "Eu", "Europium", 151.96, 2.04, 3.97, 1.2),
    new Element(64, "Gd", "Gadolinium", 157.25, 1.80, 3.57, 1.20),
    new Element(65, "Tb", "Terbium", 158.93, 1.78, 3.53, 1.1),
    new Element(66, "Dy", "Dysprosium", 162.50, 1.77, 3.51, 1.22),
    new Element(67, "Ho", "Holmium", 164.93, 1.76, 3.49, 1.23),
    new Element(68, "Er", "Erbium", 167.26, 1.75, 3.47, 1.24),
    new Element(69, "Tm", "Thulium", 168.93, 1.74, 3.45, 1.25),
    new Element(70, "Yb", "Ytterbium", 173.05, 1.94, 3.88, 1.1),
    new Element(71, "Lu", "Lutetium", 174.97, 1.73, 3.43, 1.27),
    new Element(72, "Hf", "Hafnium", 178.49, 1.59, 3.13, 1.3),
    new Element(73, "Ta", "Tantalum", 180.95, 1.46, 2.86, 1.5),
    new Element(74, "W", "Tungsten", 183.84, 1.39, 2.74, 2.36),
    new Element(75, "Re", "Rhenium", 186.21, 1.37, 2.74, 1.9),
    new Element(76, "Os", "Osmium", 190.23, 1.35, 2.67, 2.2),
    new Element(77, "Ir", "Iridium", 192.22, 1.36, 2.71, 2.20),
    new Element(78, "Pt", "Platinum", 195.08, 1.39, 2.77, 2.28),
    new Element(79, "Au", "Gold", 196.97, 1.44, 2.88, 2.54),
    new Element(80, "Hg", "Mercury", 200.59, 1.51, 3.00, 2.00),
    new Element(81, "Tl", "Thallium", 204.38, 1.70, 3.41, 2.04),
    new Element(82, "Pb", "Lead", 207.2, 1.75, 3.50, 2.33),
    new Element(83, "Bi", "Bismuth", 208.98, 1.55, 3.07, 2.02),
    new Element(84, "Po", "Polonium", 209, 1.67, 3.35, 2.0),
    new Element(85, "At", "Astatine", 210, 1.45, NA, 2.2),
    new Element(86, "Rn", "Radon", 222, 2.20, NA, NA),
    new Element(87, "Fr", "Francium", 223, 2.70, NA, 0.7),
    new Element(88, "Ra", "Radium", 226, 2.23, 4.46, 0.9),
    new Element(89, "Ac", "Actinium", 227, 1.88, 3.76, 1.1),
    new Element(90, "Th", "Thorium", 232.04, 1.80, 3.60, 1.3),
    new Element(91, "Pa", "Protactinium", 231.04, 1.63, 3.21, 1.5),
    new Element(92, "U", "Uranium", 238.03, 1.56, 2.75, 1.38),
    new Element(93, "Np", "Neptunium", 237, 1.55, 2.60, 1.36),
    new Element(94, "Pu", "Plutonium", 244, 1.59, 2.57, 1.28),
    new Element(95, "Am", "Americium", 243, 1.73, 3.45, 1.3),
    new Element(96, "Cm", "Curium", 247, 1.74, 3.48, 1.3),
    new Element(97, "Bk", "Berkelium", 247, 1.70, 3.40, 1.3),
    new Element(98, "Cf", "Californium", 251, 1.69, 3.38, 1.3),
    new Element(99, "Es", "Einsteinium", 252, 2.03, 4.07, 1.3),
    new Element(100, "Fm", "Fermium", 257, NA, NA, 1.3),
    new Element(101, "Md", "Mendelevium", 258, NA, NA, 1.3),
    new Element(102, "No", "Nobelium", 259, NA, NA, 1.3),
    new Element(103, "Lr", "Lawrencium", 262, NA, NA, NA),
  };

  private static final HashMap<String, Element> BY_SYMBOL = new HashMap<String, Element>();
  static {
    for (Element element : ELEMENTS) {
      BY_SYMBOL.put(element.m_Symbol, element);
    }
  }

  /** Boron (Z = 5). */
  public static final Element boron = getElement(5);
  /** Oxygen (Z = 8). */
  public static final Element oxygen = getElement(8);
  /** Fluorine (Z = 9). */
  public static final Element fluorine = getElement(9);
  /** Sulfur (Z = 16). */
  public static final Element sulfur = getElement(16);

  private final int m_AtomicNumber;
  private final String m_Symbol;
  private final String m_Name;
  private final double m_AtomicWeight;
  private final double m_AtomicRadius;
  private final double m_NearestNeighborDistance;
  private final double m_ElectronegativityPauling;

  private Element(int atomicNumber, String symbol, String name, double atomicWeight,
      double atomicRadius, double nearestNeighborDistance, double electronegativityPauling) {
    m_AtomicNumber = atomicNumber;
    m_Symbol = symbol;
    m_Name = name;
    m_AtomicWeight = atomicWeight;
    m_AtomicRadius = atomicRadius;
    m_NearestNeighborDistance = nearestNeighborDistance;
    m_ElectronegativityPauling = electronegativityPauling;
  }

  /**
   * @param symbol the chemical symbol, case-sensitive ("Au")
   * @return the element with this symbol, or null if there is none
   */
  public static Element getElement(String symbol) {
    return BY_SYMBOL.get(symbol);
  }

  /**
   * @param atomicNumber the atomic number Z
   * @return the element with this atomic number, or null if Z is outside 1 to 103
   */
  public static Element getElement(int atomicNumber) {
    if (atomicNumber < 1 || atomicNumber > ELEMENTS.length) { return null; }
    return ELEMENTS[atomicNumber - 1];
  }

  /** @return the atomic number Z */
  public int getAtomicNumber() { return m_AtomicNumber; }

  /** @return the chemical symbol ("Au") */
  public String getSymbol() { return m_Symbol; }

  /** @return the English name ("Gold") */
  public String getName() { return m_Name; }

  /** @return the standard atomic weight, in amu */
  public double getAtomicWeight() { return m_AtomicWeight; }

  /** @return the atomic radius in Angstroms (metallic, covalent or van der Waals; see the class notes) */
  public double getAtomicRadius() { return m_AtomicRadius; }

  /** @return the shortest interatomic distance in the elemental solid, in Angstroms */
  public double getNearestNeighborDistance() { return m_NearestNeighborDistance; }

  /** @return the Pauling electronegativity as given in the CRC Handbook, NaN if none is tabulated */
  public double getElectronegativityPaulingCRC() { return m_ElectronegativityPauling; }

  /** @return the chemical symbol */
  @Override
  public String toString() { return m_Symbol; }
}
