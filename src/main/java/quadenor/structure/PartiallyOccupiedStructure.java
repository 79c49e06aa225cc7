package quadenor.structure;

import java.util.ArrayList;
import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.decorate.DecorationTemplate;

/**
 * A structure whose sites may be shared by several species, each with a fractional occupancy and
 * an oxidation state. A site with one allowed species is fixed; a site with more is a sigma site,
 * whose ordering a decorator chooses.
 */
public class PartiallyOccupiedStructure extends DecorationTemplate {

  private final Species[][] m_AllowedSpecies;
  private final double[][] m_Occupancies;
  private final double[][] m_OxidationStates;
  private final Species[] m_AllAllowedSpecies;
  private SpaceGroup m_SpaceGroup;

  /**
   * The oxidation states are those of the species (for example +1 for "Li+", 0 for "Vac").
   *
   * @param structure the structure; its site species are not used
   * @param allowedSpecies for each defining site, the species that may occupy it
   * @param occupancies for each defining site, the fraction of it each allowed species occupies
   */
  public PartiallyOccupiedStructure(Structure structure, Species[][] allowedSpecies, double[][] occupancies) {
    this(structure, allowedSpecies, occupancies, getSpeciesOxidationStates(allowedSpecies));
  }

  /**
   * @param structure the structure; its site species are not used
   * @param allowedSpecies for each defining site, the species that may occupy it
   * @param occupancies for each defining site, the fraction of it each allowed species occupies
   * @param oxidationStates for each defining site, the oxidation state of each allowed species
   */
  public PartiallyOccupiedStructure(Structure structure, Species[][] allowedSpecies, double[][] occupancies,
      double[][] oxidationStates) {
    super(structure, allowedSpecies);
    m_AllowedSpecies = getAllowedSpecies();
    m_Occupancies = copy(occupancies);
    m_OxidationStates = copy(oxidationStates);
    ArrayList<Species> allSpecies = new ArrayList<Species>();
    for (Species[] siteSpecies : m_AllowedSpecies) {
      for (Species species : siteSpecies) {
        if (!allSpecies.contains(species)) {
          allSpecies.add(species);
        }
      }
    }
    m_AllAllowedSpecies = allSpecies.toArray(new Species[0]);
  }

  private static double[][] getSpeciesOxidationStates(Species[][] allowedSpecies) {
    double[][] returnArray = new double[allowedSpecies.length][];
    for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
      returnArray[siteNum] = new double[allowedSpecies[siteNum].length];
      for (int specNum = 0; specNum < returnArray[siteNum].length; specNum++) {
        returnArray[siteNum][specNum] = allowedSpecies[siteNum][specNum].getOxidationState();
      }
    }
    return returnArray;
  }

  private static double[][] copy(double[][] array) {
    double[][] returnArray = new double[array.length][];
    for (int i = 0; i < array.length; i++) {
      returnArray[i] = array[i].clone();
    }
    return returnArray;
  }

  /**
   * @return the distinct species allowed on any site, in order of first appearance
   */
  public Species[] getAllAllowedSpecies() {
    return m_AllAllowedSpecies.clone();
  }

  /**
   * @param species a species
   * @return its index in getAllAllowedSpecies(), or -1 if no site allows it
   */
  public int getIndexForAllowedSpecie(Species species) {
    for (int specNum = 0; specNum < m_AllAllowedSpecies.length; specNum++) {
      if (m_AllAllowedSpecies[specNum] == species) {
        return specNum;
      }
    }
    return -1;
  }

  /**
   * @param siteNum a defining site index
   * @return the species allowed on that site
   */
  public Species[] getAllowedSpecies(int siteNum) {
    return m_AllowedSpecies[siteNum].clone();
  }

  /**
   * @param siteNum a defining site index
   * @return whether more than one species is allowed on the site
   */
  public boolean isSigmaSite(int siteNum) {
    return m_AllowedSpecies[siteNum].length > 1;
  }

  /**
   * @param siteNum a defining site index
   * @param specNum the index of a species among those allowed on the site
   * @return the fraction of the site that species occupies
   */
  public double getSiteOccupancy(int siteNum, int specNum) {
    return m_Occupancies[siteNum][specNum];
  }

  /**
   * @return for each defining site, the oxidation state of each allowed species
   */
  public double[][] getOxidationStatesForAllowedSpecies() {
    return copy(m_OxidationStates);
  }

  /**
   * @param oxidationStates for each defining site, the oxidation state of each allowed species
   * @return a copy of this structure with those oxidation states
   */
  public PartiallyOccupiedStructure setOxidationStates(double[][] oxidationStates) {
    return new PartiallyOccupiedStructure(getBaseStructure(), m_AllowedSpecies, m_Occupancies, oxidationStates);
  }

  /**
   * @return the space group of the base structure, a site mapping only onto sites with the same
   *     allowed species, occupancies and oxidation states
   */
  @Override
  public SpaceGroup getSpaceGroup() {
    if (m_SpaceGroup == null) {
      Structure structure = getBaseStructure();
      Coordinates[] siteCoords = new Coordinates[structure.numDefiningSites()];
      Object[] siteLabels = new Object[siteCoords.length];
      for (int siteNum = 0; siteNum < siteCoords.length; siteNum++) {
        siteCoords[siteNum] = structure.getSiteCoords(siteNum);
        siteLabels[siteNum] = Arrays.asList(Arrays.asList(m_AllowedSpecies[siteNum]),
            Arrays.toString(m_Occupancies[siteNum]), Arrays.toString(m_OxidationStates[siteNum]));
      }
      m_SpaceGroup = SpaceGroup.findSpaceGroup(structure.getDefiningLattice(), siteCoords, siteLabels);
    }
    return m_SpaceGroup;
  }
}
