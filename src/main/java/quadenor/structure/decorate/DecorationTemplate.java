package quadenor.structure.decorate;

import java.util.ArrayList;
import java.util.Arrays;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.structure.superstructure.SuperStructure;
import quadenor.util.arrays.ArrayUtils;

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
    SpaceGroup primGroup = getSpaceGroup().getPrimitiveSpaceGroup();
    if (primGroup == getSpaceGroup()) {
      return this;
    }
    // One site of each set related by a pure translation of the space group
    BravaisLattice primLattice = primGroup.getLattice();
    StructureBuilder builder = new StructureBuilder(m_BaseStructure);
    builder.removeAllSites();
    builder.setCellVectors(primLattice.getCellVectors());
    ArrayList<Species[]> allowedSpecies = new ArrayList<Species[]>();
    for (int siteNum = 0; siteNum < m_BaseStructure.numDefiningSites(); siteNum++) {
      Coordinates coords = m_BaseStructure.getSiteCoords(siteNum);
      boolean known = false;
      for (int keptNum = 0; keptNum < builder.numDefiningSites(); keptNum++) {
        known |= primLattice.areTranslationallyEquivalent(coords, builder.getSiteCoords(keptNum), CartesianBasis.getPrecision());
      }
      if (!known) {
        builder.addSite(coords, m_BaseStructure.getSiteSpecies(siteNum));
        allowedSpecies.add(m_AllowedSpecies[siteNum]);
      }
    }
    return new DecorationTemplate(new Structure(builder), allowedSpecies.toArray(new Species[0][]));
  }

  /**
   * @return the template with its cell reduced to the most compact one
   */
  public DecorationTemplate getCompact() {
    int[][] identity = ArrayUtils.identityMatrix(m_BaseStructure.numPeriodicDimensions());
    return new DecorationTemplate(new SuperStructure(m_BaseStructure, identity).getCompactStructure(), m_AllowedSpecies);
  }

  /**
   * @param superToDirect the supercell vectors in terms of this template's cell vectors
   * @return the template of the supercell
   */
  public DecorationTemplate getSuperTemplate(int[][] superToDirect) {
    // Supercell site i is an image of site i % numSites
    SuperStructure superStructure = new SuperStructure(m_BaseStructure, superToDirect);
    Species[][] allowedSpecies = new Species[superStructure.numDefiningSites()][];
    for (int siteNum = 0; siteNum < allowedSpecies.length; siteNum++) {
      allowedSpecies[siteNum] = m_AllowedSpecies[siteNum % m_AllowedSpecies.length];
    }
    return new DecorationTemplate(new Structure(superStructure), allowedSpecies);
  }
}
