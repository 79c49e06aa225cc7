package quadenor.structure.decorate;

import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;

/**
 * A structure together with the species allowed on each of its sites. Its symmetry is that of
 * the sites told apart by their lists of allowed species.
 */
public class DecorationTemplate {

  private final Structure m_BaseStructure;
  private final Species[][] m_AllowedSpecies;
  private SpaceGroup m_SpaceGroup;

  /**
   * @param structure the structure whose sites are decorated
   * @param allowedSpecies for each defining site of the structure, the species allowed on it
   */
  public DecorationTemplate(Structure structure, Species[][] allowedSpecies) {
    m_BaseStructure = structure;
    m_AllowedSpecies = new Species[allowedSpecies.length][];
    for (int siteNum = 0; siteNum < allowedSpecies.length; siteNum++) {
      m_AllowedSpecies[siteNum] = allowedSpecies[siteNum].clone();
    }
  }

  /**
   * @return the structure whose sites are decorated
   */
  public Structure getBaseStructure() {
    return m_BaseStructure;
  }

  /**
   * @return for each defining site, the species allowed on it
   */
  public Species[][] getAllowedSpecies() {
    Species[][] returnArray = new Species[m_AllowedSpecies.length][];
    for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
      returnArray[siteNum] = m_AllowedSpecies[siteNum].clone();
    }
    return returnArray;
  }

  /**
   * @return the space group of the base structure, a site mapping only onto sites with the same
   *     list of allowed species
   */
  public SpaceGroup getSpaceGroup() {
    if (m_SpaceGroup == null) {
      Coordinates[] siteCoords = new Coordinates[m_BaseStructure.numDefiningSites()];
      Object[] siteLabels = new Object[siteCoords.length];
      for (int siteNum = 0; siteNum < siteCoords.length; siteNum++) {
        siteCoords[siteNum] = m_BaseStructure.getSiteCoords(siteNum);
        siteLabels[siteNum] = Arrays.asList(m_AllowedSpecies[siteNum]);
      }
      m_SpaceGroup = SpaceGroup.findSpaceGroup(m_BaseStructure.getDefiningLattice(), siteCoords, siteLabels);
    }
    return m_SpaceGroup;
  }

  /**
   * @return the template of the primitive cell
   */
  public DecorationTemplate findPrimitive() {
    throw new UnsupportedOperationException("filled by the issue 'Site decorators: filling candidate sites and ordering a partially occupied structure'");
  }

  /**
   * @return the template with its cell reduced to the most compact one
   */
  public DecorationTemplate getCompact() {
    throw new UnsupportedOperationException("filled by the issue 'Site decorators: filling candidate sites and ordering a partially occupied structure'");
  }

  /**
   * @param superToDirect the supercell vectors in terms of this template's cell vectors
   * @return the template of the supercell
   */
  public DecorationTemplate getSuperTemplate(int[][] superToDirect) {
    throw new UnsupportedOperationException("filled by the issue 'Site decorators: filling candidate sites and ordering a partially occupied structure'");
  }
}
