package quadenor;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The occupant of a site: an element, possibly with a formal oxidation state, a named
 * pseudo-species ("cation"), or the vacancy. Instances are interned (one per name), so species
 * may be compared with {@code ==} and used as hash keys.
 *
 * <p>Names: an element symbol ("Au") gives the neutral element; a symbol followed by an optional
 * charge and a sign ("Li+", "O2-", "Fe3+") gives the element with that oxidation state; "Vac" is the
 * vacancy; any other name (including "") gives a pseudo-species with no element.</p>
 */
public final class Species {

  private static final HashMap<String, Species> BY_NAME = new HashMap<String, Species>();
  private static final Pattern CHARGED = Pattern.compile("([A-Z][a-z]?)(\\d+(?:\\.\\d+)?)?([+-])");

  /** The vacancy (an empty site). Same object as {@link #getVacancy()}. */
  public static final Species vacancy = register(new Species("Vac", null, 0));

  /** Neutral boron. */
  public static final Species boron = get("B");
  /** Neutral aluminum. */
  public static final Species aluminum = get("Al");
  /** Neutral silicon. */
  public static final Species silicon = get("Si");
  /** Neutral gold. */
  public static final Species gold = get("Au");

  private final String m_Symbol;
  private final Element m_Element;
  private final double m_OxidationState;

  private Species(String symbol, Element element, double oxidationState) {
    m_Symbol = symbol;
    m_Element = element;
    m_OxidationState = oxidationState;
  }

  private static Species register(Species species) {
    BY_NAME.put(species.m_Symbol, species);
    return species;
  }

  /**
   * Returns the one species with this name, creating it on first use.
   *
   * @param name an element symbol, a charged element symbol ("O2-"), "Vac", or any other name
   * @return the canonical species for the name
   */
  public static synchronized Species get(String name) {
    Species species = BY_NAME.get(name);
    if (species != null) { return species; }
    Element element = Element.getElement(name);
    double oxidationState = 0;
    Matcher matcher = CHARGED.matcher(name);
    if (element == null && matcher.matches() && Element.getElement(matcher.group(1)) != null) {
      element = Element.getElement(matcher.group(1));
      oxidationState = (matcher.group(2) == null) ? 1 : Double.parseDouble(matcher.group(2));
      if (matcher.group(3).equals("-")) { oxidationState = -oxidationState; }
    }
    return register(new Species(name, element, oxidationState));
  }

  /**
   * @param atomicNumber the atomic number Z of an element
   * @return the neutral species of that element
   * @throws IllegalArgumentException if no element has this atomic number
   */
  public static Species get(int atomicNumber) {
    Element element = Element.getElement(atomicNumber);
    if (element == null) { throw new IllegalArgumentException("No element with atomic number " + atomicNumber); }
    return get(element.getSymbol());
  }

  /** @return the vacancy, the same object as {@link #vacancy} */
  public static Species getVacancy() { return vacancy; }

  /** @return the element, or null for the vacancy and pseudo-species */
  public Element getElement() { return m_Element; }

  /**
   * @return the element symbol ("O" for "O2-"); for the vacancy and pseudo-species, their symbol.
   *         {@code Species.get} of this string gives back the neutral species.
   */
  public String getElementSymbol() {
    return (m_Element == null) ? m_Symbol : m_Element.getSymbol();
  }

  /** @return the species symbol, the name it was created with ("Au", "O2-", "Vac") */
  public String getSymbol() { return m_Symbol; }

  /** @return the printed name, the same as the symbol */
  public String getName() { return m_Symbol; }

  /** @return the formal oxidation state; 0 for neutral elements, the vacancy and pseudo-species */
  public double getOxidationState() { return m_OxidationState; }

  /** @return the symbol */
  @Override
  public String toString() { return m_Symbol; }
}
