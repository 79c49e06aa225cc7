package quadenor.structure.decorate.function.ce.structures;

import java.util.Arrays;
import java.util.Locale;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.basis.LinearBasis;
import quadenor.structure.BravaisLattice;
import quadenor.structure.IStructureData;
import quadenor.structure.Structure;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.FastAppliedCE;
import quadenor.structure.superstructure.SuperLattice;
import quadenor.structure.superstructure.SuperLatticeGenerator;
import quadenor.structure.superstructure.SuperStructure;

/**
 * Maps a structure, such as a relaxed cell from a calculation, onto the parent lattice of a
 * cluster expansion. Each periodic cell vector of the structure, rounded to an integer combination
 * of the parent cell vectors, gives the supercell; the atoms, placed at the same fractional
 * coordinates in that ideal supercell, are matched to the nearest image of a supercell site. A
 * site that no atom matches holds a vacancy, which its allowed species must include.
 */
public class StructureMapper {

  /**
   * The largest difference between a periodic cell vector of the structure and the supercell
   * vector it is rounded to, as a fraction of the supercell vector's length
   */
  public static final double CELL_TOLERANCE = 0.1;

  /**
   * The largest distance between an atom in the ideal supercell and its site, as a fraction of
   * the shortest distance between two sites of the parent lattice
   */
  public static final double SITE_TOLERANCE = 0.25;

  private StructureMapper() {
  }

  /**
   * @param ce the cluster expansion
   * @param structure a structure whose periodic cell vectors are those of a supercell of the
   *     parent lattice, in the same orientation, and whose vector periodicity is the parent's
   * @return the cluster expansion applied to the supercell (in Hermite normal form), decorated as
   *     the structure is; no group is active
   * @throws IllegalArgumentException with the reason, if the structure does not fit the lattice
   */
  public static FastAppliedCE mapStructure(ClusterExpansion ce, IStructureData structure) {
    Structure parent = ce.getBaseStructure();
    BravaisLattice parentLattice = parent.getDefiningLattice();
    int[] periodicIndices = parentLattice.getPeriodicIndices();
    Vector[] parentVectors = parent.getCellVectors();
    LinearBasis parentBasis = new LinearBasis(parentVectors);

    // The supercell: each periodic vector rounded to parent lattice vectors
    Vector[] cellVectors = structure.getCellVectors();
    Vector[] idealVectors = cellVectors.clone();
    int[][] superToDirect = new int[periodicIndices.length][periodicIndices.length];
    for (int row = 0; row < periodicIndices.length; row++) {
      double[] cellVector = cellVectors[periodicIndices[row]].getCartesianDirection();
      double[] direct = parentBasis.directionFromCartesian(cellVector);
      double[] ideal = new double[cellVector.length];
      for (int col = 0; col < periodicIndices.length; col++) {
        superToDirect[row][col] = (int) Math.round(direct[periodicIndices[col]]);
        double[] parentVector = parentVectors[periodicIndices[col]].getCartesianDirection();
        for (int k = 0; k < ideal.length; k++) {
          ideal[k] += superToDirect[row][col] * parentVector[k];
        }
      }
      idealVectors[periodicIndices[row]] = new Vector(ideal);
      double idealLength = idealVectors[periodicIndices[row]].length();
      if (new Vector(cellVector).subtract(idealVectors[periodicIndices[row]]).length() > CELL_TOLERANCE * idealLength) {
        throw new IllegalArgumentException("Cell vector " + (periodicIndices[row] + 1) + " " + Arrays.toString(cellVector)
            + " differs from the nearest vector of the parent lattice by more than " + CELL_TOLERANCE + " of its length.");
      }
    }
    if (SuperLatticeGenerator.getSize(superToDirect) == 0) {
      throw new IllegalArgumentException("The cell vectors, as parent lattice vectors " + Arrays.deepToString(superToDirect)
          + ", do not enclose a supercell.");
    }
    FastAppliedCE appliedCE = new FastAppliedCE(ce, SuperLatticeGenerator.getHermiteNormalForm(superToDirect));
    SuperStructure superStructure = appliedCE.getSuperStructure();
    SuperLattice superLattice = superStructure.getSuperSiteLattice();

    // The atoms: each on the nearest image of a parent site, taken into the supercell
    Species[][] allowedSpecies = ce.getAllowedSpecies();
    int numParentSites = parent.numDefiningSites();
    double tolerance = SITE_TOLERANCE * getShortestSiteDistance(parent);
    LinearBasis cellBasis = new LinearBasis(cellVectors);
    LinearBasis idealBasis = new LinearBasis(idealVectors);
    int[] atomOnSite = new int[superStructure.numDefiningSites()];
    Arrays.fill(atomOnSite, -1);
    for (int atomNum = 0; atomNum < structure.numDefiningSites(); atomNum++) {
      double[] fractional = cellBasis.transformFromCartesian(structure.getSiteCoords(atomNum).getCartesianArray());
      Coordinates coords = new Coordinates(idealBasis.transformToCartesian(fractional), CartesianBasis.getInstance());
      int parentSite = -1;
      Coordinates nearest = null;
      for (int siteNum = 0; siteNum < numParentSites; siteNum++) {
        Coordinates image = parentLattice.getNearestImage(coords, parent.getSiteCoords(siteNum));
        if (nearest == null || image.distanceFrom(coords) < nearest.distanceFrom(coords)) {
          nearest = image;
          parentSite = siteNum;
        }
      }
      Species species = structure.getSiteSpecies(atomNum);
      String atom = "Atom " + (atomNum + 1) + " (" + species + ")";
      if (nearest.distanceFrom(coords) > tolerance) {
        throw new IllegalArgumentException(atom + " lies " + String.format(Locale.ROOT, "%.3f", nearest.distanceFrom(coords))
            + " Angstrom from the nearest lattice site, more than " + String.format(Locale.ROOT, "%.3f", tolerance) + ".");
      }
      if (!Arrays.asList(allowedSpecies[parentSite]).contains(species)) {
        throw new IllegalArgumentException(atom + " is on a site of the parent lattice that allows only "
            + Arrays.toString(allowedSpecies[parentSite]) + ".");
      }
      double[] translation = parentBasis.directionFromCartesian(new Vector(parent.getSiteCoords(parentSite), nearest).getCartesianDirection());
      int[] origin = new int[translation.length];
      for (int k = 0; k < origin.length; k++) {
        origin[k] = (int) Math.round(translation[k]);
      }
      int superSite = superLattice.getPrimCellNumber(origin) * numParentSites + parentSite;
      if (atomOnSite[superSite] >= 0) {
        throw new IllegalArgumentException("Atoms " + (atomOnSite[superSite] + 1) + " and " + (atomNum + 1) + " lie on the same lattice site.");
      }
      atomOnSite[superSite] = atomNum;
    }

    // The decoration: the atom's species on each sigma site, or a vacancy
    for (int superSite = 0; superSite < atomOnSite.length; superSite++) {
      if (atomOnSite[superSite] < 0 && !Arrays.asList(allowedSpecies[superSite % numParentSites]).contains(Species.getVacancy())) {
        throw new IllegalArgumentException("No atom lies near the lattice site at "
            + superStructure.getSiteCoords(superSite).toCartesianString() + ", which allows no vacancy.");
      }
    }
    int[] states = new int[appliedCE.numSigmaSites()];
    for (int sigmaIndex = 0; sigmaIndex < states.length; sigmaIndex++) {
      int atomNum = atomOnSite[appliedCE.getSigmaSite(sigmaIndex).getIndex()];
      Species species = (atomNum < 0) ? Species.getVacancy() : structure.getSiteSpecies(atomNum);
      while (appliedCE.getAllowedSpecies(sigmaIndex, states[sigmaIndex]) != species) {
        states[sigmaIndex]++;
      }
    }
    appliedCE.setSigmaStates(states);
    return appliedCE;
  }

  /**
   * @return the shortest distance between two sites of the structure, periodic images included
   */
  private static double getShortestSiteDistance(Structure structure) {
    double shortest = Double.POSITIVE_INFINITY;
    for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
      Structure.Site site = structure.getDefiningSite(siteNum);
      for (Structure.Site neighbor : structure.getNearestNeighbors(site)) {
        shortest = Math.min(shortest, neighbor.distanceFrom(site));
      }
    }
    return shortest;
  }
}
