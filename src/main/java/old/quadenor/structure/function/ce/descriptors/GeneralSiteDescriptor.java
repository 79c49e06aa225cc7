/*
 * Describes a cluster of sites as a flat array of variable domains and converts between that array
 * and real structures. The constructors lay out each site's domains, record where each site's
 * domains start, and build the reverse domain-to-site map that most lookups use. getValues turns
 * Cartesian offsets and species into the domain array. getMatchingSites finds structure sites that
 * fit each site's allowed species and coordinate domains. The random-change and changeSpecies
 * methods edit the domain array in place and return a Cartesian vector for the move, with a
 * vacancy treated as having no position.
 */
package old.quadenor.structure.function.ce.descriptors;

import java.util.Random;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.Structure.Site;
import quadenor.util.MSMath;
import quadenor.util.arrays.ArrayIndexer;
import quadenor.util.arrays.ArrayUtils;

import old.quadenor.structure.function.ce.functions.basis.DiscreteCosineBasis;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.ICoordinateBasisGroup;
import old.quadenor.structure.function.ce.functions.domain.IFunctionDomain;

/** Handles multiple sites, occupation + coordinates. Variables
    for each site are ordered as follows: coordinate variable(s), occupation
    variable. Domains are in the same order, as is the output
    array from getValues.
    */
public class GeneralSiteDescriptor extends SiteDescriptor {
  /**
   * Per-site coordinate basis groups; sites without coordinates hold the shared EMPTY_GROUP
   * sentinel, which isSigmaCoordinateDescriptor checks by identity.
   */
  private ICoordinateBasisGroup[] m_CoordinateBases;
  /**
   * Per-site occupation basis, whose domain getValues uses to accept or reject a species index.
   */
  private IBasis[] m_SpeciesBases;
  private Species[][] m_AllowedSpecies;
  /**
   * Index of each site's first domain in the flat domain array; later sites start after earlier
   * ones, so these values never decrease.
   */
  private int[] m_DomainStartsForSites;
  /**
   * Reverse of m_DomainStartsForSites: entry d is the site owning domain d, filled by
   * populateSiteIndicesByDomain once the total domain count is known.
   */
  private int[] m_SiteIndicesByDomain;

  /**
   * One generator shared by all instances for the random moves.
   */
  private static Random m_Generator = new Random();

  /** Creates a GeneralSiteDescriptor with no coordinate information */
  public GeneralSiteDescriptor(Species[][] allowedSpecies) {
    m_AllowedSpecies = (Species[][]) ArrayUtils.copyArray(allowedSpecies);
    m_SpeciesBases = new IBasis[allowedSpecies.length];
    m_CoordinateBases = new ICoordinateBasisGroup[allowedSpecies.length];
    m_DomainStartsForSites = new int[allowedSpecies.length];
    // Sites here have no coordinates, so only sites with more than one allowed species add a
    // domain; species lists of sizes {2,1,3} give starts {0,1,1} and 2 domains.
    int nextDomain = 0;
    for (int siteNum = 0; siteNum < allowedSpecies.length; siteNum++) {
      m_SpeciesBases[siteNum] = new DiscreteCosineBasis(allowedSpecies[siteNum].length);
      m_CoordinateBases[siteNum] = EMPTY_GROUP;
      m_DomainStartsForSites[siteNum] = nextDomain;
      if (m_AllowedSpecies[siteNum].length > 1) nextDomain++;
    }
    // The map is sized before populating because populateSiteIndicesByDomain uses its length as
    // the end of the last site.
    m_SiteIndicesByDomain = new int[nextDomain];
    populateSiteIndicesByDomain();
  }

  public GeneralSiteDescriptor(ICoordinateBasisGroup[] basisGroups, Species[][] allowedSpecies) {
    // Must have as many coordinate bases as species lists
    m_AllowedSpecies = (Species[][]) ArrayUtils.copyArray(allowedSpecies);
    m_CoordinateBases = (ICoordinateBasisGroup[]) ArrayUtils.copyArray(basisGroups);

    m_SpeciesBases = new IBasis[allowedSpecies.length];
    m_DomainStartsForSites = new int[allowedSpecies.length];
    int nextDomain = 0;
    for (int siteNum = 0; siteNum < allowedSpecies.length; siteNum++) {
      m_SpeciesBases[siteNum] = new DiscreteCosineBasis(allowedSpecies[siteNum].length);
      m_DomainStartsForSites[siteNum] = nextDomain;
      if (m_AllowedSpecies[siteNum].length > 1) nextDomain++;
      // A site takes one domain per coordinate function basis plus one occupation domain when it
      // has more than one species, so two coordinate bases and two species span three domains.
      // Counting occupation first does not change the total, though within the site the coordinate
      // domains come first.
      nextDomain += m_CoordinateBases[siteNum].numFunctionBases();
    }
    m_SiteIndicesByDomain = new int[nextDomain];
    populateSiteIndicesByDomain();
  }

  public GeneralSiteDescriptor(ICoordinateBasisGroup[] basisGroups, IBasis[] speciesBases, Species[][] allowedSpecies) {
    m_CoordinateBases = (ICoordinateBasisGroup[]) ArrayUtils.copyArray(basisGroups);
    m_SpeciesBases = (IBasis[]) ArrayUtils.copyArray(speciesBases);
    m_AllowedSpecies = (Species[][]) ArrayUtils.copyArray(allowedSpecies);

    m_DomainStartsForSites = new int[allowedSpecies.length];
    int nextDomain = 0;
    // The loop runs over basisGroups, so speciesBases and allowedSpecies need at least that many
    // entries.
    for (int siteNum = 0; siteNum < basisGroups.length; siteNum++) {
      IBasis speciesBasis = speciesBases[siteNum];
      // Each species basis needs one function per allowed species beyond the first, so three
      // species need two functions; any other count stops construction with a RuntimeException.
      if (speciesBasis.numBasisFunctions() != allowedSpecies[siteNum].length - 1)
        throw new RuntimeException("Number of basis functions incompatible with number of allowed species");
      m_DomainStartsForSites[siteNum] = nextDomain;
      if (m_AllowedSpecies[siteNum].length > 1) nextDomain++;
      nextDomain += m_CoordinateBases[siteNum].numFunctionBases();
    }
    m_SiteIndicesByDomain = new int[nextDomain];
    populateSiteIndicesByDomain();
  }

  /**
   * Gives each site every domain from its start up to the next site's start, or up to the array's
   * end for the last site. Starts {0,3} with 4 domains yield {0,0,0,1}, and a site that adds no
   * domains gets none. m_CoordinateBases must already be set, because numSites reads its length.
   */
  protected void populateSiteIndicesByDomain() {
    int domainNum = 0;
    for (int siteNum = 0; siteNum < m_AllowedSpecies.length; siteNum++) {
      int maxDomain = siteNum + 1 == numSites() ? m_SiteIndicesByDomain.length : m_DomainStartsForSites[siteNum + 1];
      while (domainNum < maxDomain)
        m_SiteIndicesByDomain[domainNum++] = siteNum;
    }
  }

  /** For creating a descriptor for a single site where the allowed species are known */
  public GeneralSiteDescriptor(ICoordinateBasisGroup basisGroup, Species allowedSpecies) {
    // Builds a one-site cluster whose only allowed species is the given one, so the site has no
    // occupation domain.
    this(new ICoordinateBasisGroup[] {basisGroup}, new Species[][] {new Species[] {allowedSpecies}});
  }

  /**
   * Concatenates the values of the site's coordinate domains, in domain order, into one vector in
   * the group's basis and converts it to Cartesian. A site without coordinates gets a zero vector.
   * The domains' variable counts must add up to the basis dimension.
   */
  public double[] getCartesianOffset(int siteNum, double[][] values) {
    if (!isSigmaCoordinateDescriptor(siteNum)) return new double[CartesianBasis.getInstance().numDimensions()];
    ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
    AbstractBasis basis = basisGroup.getCoordinateBasis();
    double[] coordArray = new double[basis.numDimensions()];
    int dimNum = 0;

    int startIndex = getStartIndexForSite(siteNum);
    for (int domainNum = 0; domainNum < basisGroup.numFunctionBases(); domainNum++)
      for (int valNum = 0; valNum < values[startIndex + domainNum].length; valNum++)
        coordArray[dimNum++] = values[startIndex + domainNum][valNum];

    return basis.transformToCartesian(coordArray);
  }

  public double[][] getValues(double[][] ceCartOffsets, Species[] species) {
    // One entry per domain, filled in the per-site order the constructors laid out; an empty
    // descriptor returns the empty array at once.
    double[][] returnArray = new double[numBases()][];
    if (returnArray.length == 0) return returnArray;
    int currDomain = 0;
    // species needs one entry per site, and ceCartOffsets needs one Cartesian offset per site that
    // has coordinates.
    for (int siteNum = 0; siteNum < species.length; siteNum++) {
      int speciesIndex = ArrayUtils.findIndex(m_AllowedSpecies[siteNum], species[siteNum]);
      double[] speciesValue = {speciesIndex};
      // The species index is tested against the occupation basis domain, so a species the domain
      // rejects makes the whole result null.
      if (!m_SpeciesBases[siteNum].getDomain().containsValues(speciesValue)) return null;
      ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];

      if (isSigmaCoordinateDescriptor(siteNum)) {
        if (species[siteNum] == Species.getVacancy()) {
          // For a vacancy site, all basis functions use their default values
          for (int basisNum = 0; basisNum < basisGroup.numFunctionBases(); basisNum++) {
            IFunctionDomain domain = basisGroup.getFunctionBasis(basisNum).getDomain();
            // No array is passed in; the returned default array is stored directly as this
            // domain's entry.
            returnArray[currDomain++] = domain.getDefaultValues(null);
          }
        }
        else {
          // find the basis vector describing the offset from the origin
          AbstractBasis basis = basisGroup.getCoordinateBasis();
          // The offset is expressed in the group's coordinate basis and then split across the
          // group's domains in order, each taking as many dimensions as it has variables.
          double[] basisCoordArray = basis.transformFromCartesian(ceCartOffsets[siteNum]);
          int dimNum = 0;
          for (int groupBasisNum = 0; groupBasisNum < basisGroup.numFunctionBases(); groupBasisNum++) {
            IFunctionDomain domain = basisGroup.getFunctionBasis(groupBasisNum).getDomain();
            // isolate the appropriate dimensions from this position
            returnArray[currDomain] = new double[domain.numVariables()];
            for (int varNum = 0; varNum < returnArray[currDomain].length; varNum++)
              returnArray[currDomain][varNum] = basisCoordArray[dimNum++];
            // An offset outside any coordinate domain rejects the whole configuration with null.
            if (!domain.containsValues(returnArray[currDomain])) return null;
            currDomain++;
          }
        }
      }
      // The occupation value goes after the site's coordinate domains, matching
      // getSpeciesBasisNum.
      if (isSigmaSpeciesDescriptor(siteNum))
        returnArray[currDomain++] = speciesValue;
    }
    return returnArray;
  }

  /**
   * For each site, picks a candidate whose structure index equals that site's defining index,
   * keeping the one closest to origin when several match. A negative defining index asks for a
   * vacancy and matches only the null candidate. Returns null when a site with a non-negative
   * index finds no legal match.
   */
  public Site[] getMatchingSites(Coordinates origin, Structure testStructure, int[] definingIndices) {
    Site[] returnArray = new Site[definingIndices.length];
    Site[][] nearbySites = getNearbySites(testStructure, origin);

    for (int siteNum = 0; siteNum < numSites(); siteNum++) {
      int definingIndex = definingIndices[siteNum];
      double bestDistance = Double.POSITIVE_INFINITY;
      for (int candidateSiteNum = 0; candidateSiteNum < nearbySites[siteNum].length; candidateSiteNum++) {
        Site candidateSite = nearbySites[siteNum][candidateSiteNum];
        // A null candidate stands for a vacancy and is present only when the site allows
        // vacancies.
        if (candidateSite != null ? candidateSite.getIndex() == definingIndex : definingIndex < 0) {
          if (isLegalSite(siteNum, origin, candidateSite)) {
            // For a vacancy the entry stays null; a negative index with no legal vacancy also
            // leaves null, so only non-negative indices can fail the lookup.
            if (candidateSite == null) returnArray[siteNum] = candidateSite;
            else {
              double distance = candidateSite.getCoords().distanceFrom(origin);
              if (distance < bestDistance) {
                bestDistance = distance;
                returnArray[siteNum] = candidateSite;
              }
            }
          }
        }
      }
      // no legal sites matched the defining site.
      if (returnArray[siteNum] == null && definingIndex >= 0) return null;
    }
    return returnArray;
  }

  /** Returns a matrix of all allowed sites for each given site -- including vacancies */
  public Site[][] getMatchingSites(Coordinates origin, Structure testStructure) {
    // Collects each site's legal candidates, including null for a vacancy, then lists every
    // combination that takes one candidate per site. With 2 legal candidates for site 0 and 3 for
    // site 1 there are 6 rows.
    Site[][] candidateSites = getNearbySites(testStructure, origin);
    Site[][] allowedSites = new Site[numSites()][0];
    int[] numAllowedSites = new int[numSites()];
    for (int siteNum = 0; siteNum < candidateSites.length; siteNum++) {
      Site[] candidates = candidateSites[siteNum];
      for (int candidateNum = 0; candidateNum < candidates.length; candidateNum++) {
        Site candidateSite = candidates[candidateNum];
        if (isLegalSite(siteNum, origin, candidateSite)) {
          allowedSites[siteNum] = (Site[]) ArrayUtils.appendElement(allowedSites[siteNum], candidateSite);
          numAllowedSites[siteNum]++;
        }
      }
    }

    // The indexer steps through index tuples bounded by the per-site counts. The early return
    // keeps the do-while from writing into an empty result.
    ArrayIndexer siteIndexer = new ArrayIndexer(numAllowedSites);
    Site[][] returnArray = new Site[siteIndexer.numAllowedStates()][];
    if (returnArray.length == 0) return returnArray;
    int[] siteIndices = siteIndexer.getInitialState();
    int setNum = 0;
    do {
      returnArray[setNum] = new Site[siteIndices.length];
      for (int siteNum = 0; siteNum < siteIndices.length; siteNum++)
        returnArray[setNum][siteNum] = allowedSites[siteNum][siteIndices[siteNum]];
      setNum++;
    } while (siteIndexer.increment(siteIndices));

    return returnArray;
  }

  /**
   * A null candidate is legal only where vacancies are allowed. Otherwise the species must be
   * allowed, and for sites with coordinates the candidate's offset from origin, split across the
   * coordinate domains as in getValues, must lie in every domain.
   */
  protected boolean isLegalSite(int siteNum, Coordinates origin, Site candidateSite) {
    if (candidateSite == null) return allowsSpecies(siteNum, Species.getVacancy());
    if (!allowsSpecies(siteNum, candidateSite.getSpecies())) return false;
    if (!isSigmaCoordinateDescriptor(siteNum)) return true;

    double[] cartOffset = candidateSite.getCoords().getCartesianArray();
    for (int dimNum = 0; dimNum < cartOffset.length; dimNum++)
      cartOffset[dimNum] -= origin.cartesianCoord(dimNum);
    ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
    AbstractBasis basis = basisGroup.getCoordinateBasis();
    double[] basisCoordArray = basis.transformFromCartesian(cartOffset);
    int dimNum = 0;
    for (int basisNum = 0; basisNum < basisGroup.numFunctionBases(); basisNum++) {
      IFunctionDomain domain = basisGroup.getFunctionBasis(basisNum).getDomain();
      double[] inputValues = new double[domain.numVariables()];
      // isolate the appropriate dimensions from this position
      for (int varNum = 0; varNum < inputValues.length; varNum++)
        inputValues[varNum] = basisCoordArray[dimNum++];
      if (!domain.containsValues(inputValues)) return false;
    }
    return true;
  }

  /**
   * Coordinate sites search within the group's maximum distance of origin, while sites without
   * coordinates take only the site at origin. A trailing null is appended as the vacancy candidate
   * where allowed.
   */
  protected Site[][] getNearbySites(Structure structure, Coordinates origin) {
    Site[][] returnArray = new Site[numSites()][];
    for (int siteNum = 0; siteNum < numSites(); siteNum++) {
      ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
      if (isSigmaCoordinateDescriptor(siteNum)) {
        double maxDistance = basisGroup.getMaxDistance();
        returnArray[siteNum] = structure.getNearbySites(origin, maxDistance, true);
      }
      else returnArray[siteNum] = new Site[] {structure.getSite(origin)};
      if (allowsSpecies(siteNum, Species.getVacancy()))
        returnArray[siteNum] = (Site[]) ArrayUtils.appendElement(returnArray[siteNum], null);
    }
    return returnArray;
  }

  /**
   * Returns one entry per coordinate variable, in domain order. A site with a null gradient keeps
   * its slots at zero but still advances varNum past its variables, so later sites stay aligned.
   */
  public double[] getGradient(double[][] inputValues, Vector[] siteGradients) {
    double[] returnArray = new double[numSiteCoordVars()];
    double[][] cartesianOffsets = getCartesianOffsets(inputValues);

    int varNum = 0;
    for (int siteNum = 0; siteNum < numSites(); siteNum++) {
      if (siteGradients[siteNum] == null) {
        // no site gradient - don't change position
        ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
        for (int basisNum = 0; basisNum < basisGroup.numFunctionBases(); basisNum++)
          varNum += basisGroup.getFunctionBasis(basisNum).getDomain().numVariables();
      }
      else {
        // let the basis group calculate the gradient
        double[] gradient = m_CoordinateBases[siteNum].getGradient(cartesianOffsets[siteNum], siteGradients[siteNum]);
        for (int dimNum = 0; dimNum < gradient.length; dimNum++)
          returnArray[varNum++] = gradient[dimNum];
      }
    }
    return returnArray;
  }

  /**
   * True for any coordinate domain. False only when the domain's offset within its site equals the
   * coordinate-basis count, which is where the occupation domain sits. For a site with two
   * coordinate bases, local domains 0 and 1 give true and 2 gives false.
   */
  public boolean describesPosition(int domainNum) {
    int siteNum = getSiteIndex(domainNum);
    int startIndex = getStartIndexForSite(siteNum);
    int siteDomain = domainNum - startIndex;
    if (siteDomain != m_CoordinateBases[siteNum].numFunctionBases()) return true;
    else return false;
  }

  public int numAllowedSpecies(int siteNum) {
    return m_AllowedSpecies[siteNum].length;
  }

  public Species getAllowedSpecies(int siteNum, int speciesNum) {
    return m_AllowedSpecies[siteNum][speciesNum];
  }

  public boolean allowsSpecies(int siteNum, Species species) {
    return ArrayUtils.arrayContains(m_AllowedSpecies[siteNum], species);
  }

  /**
   * -1 marks a site with no occupation domain; otherwise the occupation domain follows the site's
   * coordinate domains.
   */
  protected int getSpeciesBasisNum(int siteNum) {
    if (!isSigmaSpeciesDescriptor(siteNum)) return -1;
    return m_DomainStartsForSites[siteNum] + numSiteCoordBases(siteNum);
  }

  /**
   * A site without an occupation domain is read as its first allowed species.
   */
  public Species getSiteSpecies(int siteNum, double[][] values) {
    int index = isSigmaSpeciesDescriptor(siteNum) ? (int) values[getSpeciesBasisNum(siteNum)][0] : 0;
    return m_AllowedSpecies[siteNum][index];
  }

  public int getSpeciesIndex(int siteNum, Species species) {
    return ArrayUtils.findIndex(m_AllowedSpecies[siteNum], species);
  }

  /**
   * Compared by identity with the sentinel, so only sites built with EMPTY_GROUP count as having
   * no coordinates.
   */
  public boolean isSigmaCoordinateDescriptor(int siteNum) {
    if (m_CoordinateBases[siteNum] != EMPTY_GROUP) return true;
    else return false;
  }

  /**
   * Total domains, which must match the count laid out by the constructors for getValues and the
   * domain map to agree.
   */
  public int numBases() {
    int returnValue = 0;
    for (int siteNum = 0; siteNum < numSites(); siteNum++)
      returnValue += numBases(siteNum);
    return returnValue;
  }

  protected int numBases(int siteNum) {
    int returnValue = isSigmaSpeciesDescriptor(siteNum) ? 1 : 0;
    return returnValue + numSiteCoordBases(siteNum);
  }

  protected int numSiteCoordBases(int siteNum) {
    return m_CoordinateBases[siteNum].numFunctionBases();
  }

  /**
   * Counts variables rather than domains, so coordinate domains of two and one variables give
   * three; this sizes the getGradient result.
   */
  public int numSiteCoordVars() {
    int returnValue = 0;
    for (int siteNum = 0; siteNum < numSites(); siteNum++) {
      ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
      for (int basisNum = 0; basisNum < basisGroup.numFunctionBases(); basisNum++)
        returnValue += basisGroup.getFunctionBasis(basisNum).getDomain().numVariables();
    }
    return returnValue;
  }

  protected int getSiteIndex(int domainNum) {
    return m_SiteIndicesByDomain[domainNum];
  }

  /**
   * Converts a global domain index to a site and a local index. Local indices below the
   * coordinate-basis count pick a coordinate function basis, and any other index picks the species
   * basis.
   */
  public IBasis getBasis(int domainNum) {
    int siteNum = getSiteIndex(domainNum);
    int domainStart = m_DomainStartsForSites[siteNum];
    return getBasis(siteNum, domainNum - domainStart);
  }

  protected IBasis getBasis(int siteNum, int domainNum) {
    ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
    if (domainNum < basisGroup.numFunctionBases())
      return basisGroup.getFunctionBasis(domainNum);
    return m_SpeciesBases[siteNum];
  }

  /**
   * Counted from the coordinate groups, so the other per-site arrays are expected to have this
   * length.
   */
  public int numSites() {
    return m_CoordinateBases.length;
  }

  /** Returns the starting index into an array of doubles with array[basicIndex][0]
      describing the site at siteIndex
      */
  protected int getStartIndexForSite(int siteNum) {
    return m_DomainStartsForSites[siteNum];
  }

  /**
   * True only for a site's occupation domain; sites without one get -1 from getSpeciesBasisNum,
   * which never equals a domain index.
   */
  protected boolean isSpeciesBasis(int basisNum) {
    int siteNum = getSiteIndex(basisNum);
    if (basisNum == getSpeciesBasisNum(siteNum)) return true;
    return false;
  }

  /**
   * Picks one domain uniformly and changes either its occupation or its position; inputValues is
   * modified in place.
   */
  public double[] randomlyChangeValues(double[][] inputValues) {
    int basisNum = m_Generator.nextInt(inputValues.length);

    if (isSpeciesBasis(basisNum)) return randomlyChangeOccupation(basisNum, inputValues);
    else return randomlyChangePosition(basisNum, inputValues);
  }

  protected double[] randomlyChangeOccupation(int basisNum, double[][] inputValues) {
    int siteNum = getSiteIndex(basisNum);
    // change the species
    int oldIndex = (int) inputValues[basisNum][0];
    Species[] allowedSpecies = m_AllowedSpecies[siteNum];
    // Adding a random step from 1 to n-1 modulo n always lands on a different index: with n = 3
    // and old index 2, steps 1 and 2 give 0 and 1. n must be at least 2 because Random.nextInt
    // needs a positive bound.
    int newSpeciesIndex = (m_Generator.nextInt(allowedSpecies.length - 1) + 1 + oldIndex) % allowedSpecies.length;
    return changeSpecies(siteNum, basisNum, inputValues, newSpeciesIndex);
  }

  /**
   * Returns a zero vector when the species is unchanged or neither species is a vacancy, since the
   * position is untouched. Filling a vacancy gives the site random coordinates and returns the
   * negated new offset. Emptying a site returns its offset from before the reset. Both cases
   * measure against a zero offset for the vacancy.
   */
  protected double[] changeSpecies(int siteNum, int basisNum, double[][] inputValues, int newSpeciesIndex) {
    Species oldSpecies = m_AllowedSpecies[siteNum][(int) inputValues[basisNum][0]];
    Species newSpecies = m_AllowedSpecies[siteNum][newSpeciesIndex];
    if (oldSpecies == newSpecies) return new double[CartesianBasis.getInstance().numDimensions()];

    inputValues[basisNum][0] = newSpeciesIndex;
    Species vacancy = Species.getVacancy();

    if (oldSpecies != vacancy && newSpecies != vacancy) return new double[CartesianBasis.getInstance().numDimensions()];

    ICoordinateBasisGroup basisGroup = m_CoordinateBases[siteNum];
    int startIndex = getStartIndexForSite(siteNum);
    if (oldSpecies == vacancy) {
      // creating a new particle - randomly place it
      for (int coordBasisNum = 0; coordBasisNum < basisGroup.numFunctionBases(); coordBasisNum++) {
        int inputBasisNum = startIndex + coordBasisNum;
        IFunctionDomain coordDomain = basisGroup.getFunctionBasis(coordBasisNum).getDomain();
        // Random values are written into the existing coordinate arrays of the input.
        coordDomain.getRandomValues(inputValues[inputBasisNum]);
      }
      double[] cartesianOffset = getCartesianOffset(siteNum, inputValues);
      for (int dimNum = 0; dimNum < cartesianOffset.length; dimNum++)
        cartesianOffset[dimNum] *= -1;
      return cartesianOffset;
    }
    else {
      // the site becomes a vacancy - reset its coordinates to the default values
      double[] returnArray = getCartesianOffset(siteNum, inputValues);
      // The offset was read above, before this reset; reading it afterwards would describe the
      // default position instead.
      for (int coordBasisNum = 0; coordBasisNum < basisGroup.numFunctionBases(); coordBasisNum++) {
        int inputBasisNum = startIndex + coordBasisNum;
        IFunctionDomain coordDomain = basisGroup.getFunctionBasis(coordBasisNum).getDomain();
        coordDomain.getDefaultValues(inputValues[inputBasisNum]);
      }
      return returnArray;
    }
  }

  /**
   * A vacancy has no position to move, so it returns a zero vector. Otherwise the chosen
   * coordinate domain is changed in place, and the difference of the Cartesian offsets before and
   * after the change is returned.
   */
  protected double[] randomlyChangePosition(int basisNum, double[][] inputValues) {
    int siteNum = getSiteIndex(basisNum);
    Species species = getSiteSpecies(siteNum, inputValues);
    if (species == Species.getVacancy()) return new double[CartesianBasis.getInstance().numDimensions()];

    // change position
    double[] oldCartesianOffset = getCartesianOffset(siteNum, inputValues);
    IFunctionDomain functionDomain = getBasis(basisNum).getDomain();
    functionDomain.changeValuesRandomly(inputValues[basisNum], inputValues[basisNum]);
    double[] newCartesianOffset = getCartesianOffset(siteNum, inputValues);
    return MSMath.arrayDiff(oldCartesianOffset, newCartesianOffset);
  }

  /**
   * Applies one species per site and sums the per-site displacements. A species missing from a
   * site's list returns null. Sites without an occupation domain are only checked for the species,
   * not changed.
   */
  public double[] changeSpecies(double[][] inputValues, Species[] newSpecies) {
    double[] returnArray = new double[CartesianBasis.getInstance().numDimensions()];

    for (int siteNum = 0; siteNum < numSites(); siteNum++) {
      int basisNum = getSpeciesBasisNum(siteNum);
      int newSpeciesIndex = ArrayUtils.findIndex(m_AllowedSpecies[siteNum], newSpecies[siteNum]);
      if (newSpeciesIndex < 0) return null;
      if (basisNum < 0) continue;
      double[] newOffset = changeSpecies(siteNum, basisNum, inputValues, newSpeciesIndex);
      if (newOffset == null) return null;
      for (int dimNum = 0; dimNum < newOffset.length; dimNum++)
        returnArray[dimNum] += newOffset[dimNum];
    }

    return returnArray;
  }

  /**
   * Lists each site's allowed-species array after a fixed label.
   */
  public String toString() {
    String returnString = "Point descriptor: ";
    for (int specNum = 0; specNum < m_AllowedSpecies.length; specNum++)
      returnString += m_AllowedSpecies[specNum] + ", ";
    return returnString;
  }

  /**
   * Sentinel group for sites without coordinates: it has no function bases, no coordinate basis
   * and an empty gradient, and its maximum distance is the Cartesian precision.
   */
  private static class EmptyBasisGroup implements ICoordinateBasisGroup {
    @Override
    public int numFunctionBases() {return 0;}
    @Override
    public IBasis getFunctionBasis(int basisNum) {return null;}
    @Override
    public AbstractBasis getCoordinateBasis() {return null;}
    @Override
    public double getMaxDistance() {return CartesianBasis.getPrecision();}
    @Override
    public double[] getGradient(double[] ceCartOffset, Vector gradient) {return new double[0];}
  }

  /**
   * Shared instance, compared by identity in isSigmaCoordinateDescriptor.
   */
  static ICoordinateBasisGroup EMPTY_GROUP = new EmptyBasisGroup();
}
