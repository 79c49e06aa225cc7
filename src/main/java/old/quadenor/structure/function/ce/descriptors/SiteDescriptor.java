/*
 * Converts between per-site species and Cartesian offsets and a two-dimensional array of
 * descriptor values, where a value array is indexed first by domain (rows line up with bases, as
 * numSiteCoordVars assumes) and then by variable. Subclasses supply the per-site lookups, the
 * bases and the conversion from offsets and species to values. The concrete methods here are built
 * on them: whole-array readers loop over numSites, getValues(origin, sites) turns structure sites
 * into offsets relative to an origin, and translateValues reads, shifts and rebuilds the values in
 * place.
 */
package old.quadenor.structure.function.ce.descriptors;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;

import old.quadenor.structure.function.ce.functions.basis.IBasis;

/**
 * Describes a set of sites, and maps between their species and coordinates and a
 * set of descriptor values
 */
public abstract class SiteDescriptor
    implements ICEDescriptor
{
// Class Variables:

// Class Methods:

// Instance Variables:

// Constructors:

// Finalizer:

// Accessors:

    public abstract int numSites ();

    public abstract boolean describesPosition (
        int domainNum
    );

    public Species[] getSiteSpecies (
        double[][] values
    )
    {
        // The array length comes from numSites, and each entry is filled by the per-site abstract
        // overload reading the same values array.
        Species[] returnArray = new Species[numSites()];

        for (int siteNum = 0; siteNum < returnArray.length; siteNum++)
            returnArray[siteNum] = getSiteSpecies(siteNum, values);

        return returnArray;
    }

    public abstract Species getSiteSpecies (
        int siteNum,
        double[][] values
    );

    public abstract int numAllowedSpecies (
        int siteNum
    );

    public abstract Species getAllowedSpecies (
        int siteNum,
        int speciesNum
    );

    public abstract boolean allowsSpecies (
        int siteNum,
        Species species
    );

    public abstract int getSpeciesIndex (
        int siteNum,
        Species species
    );

    /**
     * A site counts as a species variable only when more than one species is allowed there; a site
     * with exactly one allowed species is fixed.
     */
    public boolean isSigmaSpeciesDescriptor (
        int siteNum
    )
    {
        if (numAllowedSpecies(siteNum) > 1)
            return true;
        else
            return false;
    }

    public abstract boolean isSigmaCoordinateDescriptor (
        int siteNum
    );

// Returns true if either isSigmaSpeciesDescriptor or
//   isSigmaCoordinateDescriptor return true
    public boolean isSigmaDescriptor (
        int siteNum
    )
    {
        if (isSigmaCoordinateDescriptor(siteNum) ||
            isSigmaSpeciesDescriptor(siteNum))
            return true;
        else
            return false;
    }

    public double[][] getCartesianOffsets (
        double[][] values
    )
    {
        // Each row is whatever the subclass returns for that site, so rows may differ in length.
        double[][] returnArray = new double[numSites()][];

        for (int siteNum = 0; siteNum < returnArray.length; siteNum++)
            returnArray[siteNum] = getCartesianOffset(siteNum, values);

        return returnArray;
    }

    public abstract double[] getCartesianOffset (
        int siteNum,
        double[][] values
    );

    /**
     * Builds absolute positions by adding each site's Cartesian offset to the origin.
     */
    public Coordinates[] getSiteCoordinates (
        Coordinates origin,
        double[][] values
    )
    {
        Coordinates[] returnArray = new Coordinates[numSites()];

        for (int siteNum = 0; siteNum < returnArray.length; siteNum++) {
            // Sites whose coordinates are not variables get the origin object itself rather than a
            // translated position.
            if (!isSigmaCoordinateDescriptor(siteNum))
                returnArray[siteNum] = origin;
            else {
                double[] cartOffset = getCartesianOffset(siteNum, values);

                returnArray[siteNum] =
                    origin.translateBy(cartOffset, CartesianBasis.getInstance());
            }
        }

        return returnArray;
    }

    public abstract int numBases ();

    public abstract IBasis getBasis (
        int basisNum
    );

    /**
     * Converts structure sites to the offsets and species that the abstract getValues expects,
     * measuring every position relative to origin.
     */
    public double[][] getValues (
        Coordinates origin,
        Structure.Site[] ceSites
    )
    {
        double[][] cartOffsets = new double[ceSites.length][];
        Species[] species = new Species[ceSites.length];

        for (int siteNum = 0; siteNum < ceSites.length; siteNum++) {
            Structure.Site ceSite = ceSites[siteNum];

            // A null entry stands for an empty site; it gets a null offset and, below, the vacancy
            // species.
            cartOffsets[siteNum] =
                ceSite == null ? null : ceSite.getCoords().getCartesianArray();

            if (ceSite != null) {
                // Subtracts the origin component by component: a site at (1.5, 0, 2) with origin
                // (1, 0, 0) gives the offset (0.5, 0, 2).
                for (int dimNum = 0; dimNum < cartOffsets[siteNum].length; dimNum++) {
                    cartOffsets[siteNum][dimNum] -=
                        origin.cartesianCoord(dimNum);
                }
            }

            species[siteNum] =
                ceSite == null ? Species.getVacancy() : ceSite.getSpecies();
        }

        return getValues(cartOffsets, species);
    }

    public abstract Structure.Site[] getMatchingSites (
        Coordinates origin,
        Structure structure,
        int[] ceNums
    );

    public abstract Structure.Site[][] getMatchingSites (
        Coordinates origin,
        Structure structure
    );

    public abstract double[][] getValues (
        double[][] cartOffsets,
        Species[] species
    );

    public abstract double[] getGradient (
        double[][] values,
        Vector[] siteGradients
    );

    public abstract double[] randomlyChangeValues (
        double[][] originalValues
    );

    public abstract double[] changeSpecies (
        double[][] originalValues,
        Species[] newSpecies
    );

// Shifts every site offset by the translation divided by the number of
//   non-vacant sites and writes the resulting values back into inputValues.
//   Returns false if there are no non-vacant sites or no values could be built.
    public boolean translateValues (
        double[][] inputValues,
        double[] cartTranslation
    )
    {
        // Decodes the current values into offsets and species first, so the shift can be applied
        // in Cartesian space and then re-encoded.
        double[][] cartOffsets = getCartesianOffsets(inputValues);
        Species[] origSpecies = getSiteSpecies(inputValues);

        int numNonVacancies = 0;

        for (int siteNum = 0; siteNum < origSpecies.length; siteNum++) {
            if (origSpecies[siteNum] != Species.getVacancy())
                numNonVacancies++;
        }

        // Returning here also prevents a division by zero when every site is a vacancy.
        if (numNonVacancies == 0)
            return false;

        for (int dimNum = 0; dimNum < cartTranslation.length; dimNum++) {
            // For example, a translation of (0.3, 0, 0) over three non-vacant sites adds 0.1 to
            // the x offset of every site, vacant ones included.
            double offset = (cartTranslation[dimNum]) / numNonVacancies;

            for (int siteNum = 0; siteNum < cartOffsets.length; siteNum++)
                cartOffsets[siteNum][dimNum] += offset;
        }

        // The subclass may return null when the shifted offsets cannot be encoded. In that case
        // inputValues is left untouched.
        double[][] newValues = getValues(cartOffsets, origSpecies);

        if (newValues == null)
            return false;

        for (int domainNum = 0; domainNum < newValues.length; domainNum++) {
            // Copies row by row into the caller's arrays, so each row of inputValues must be at
            // least as long as the new row.
            System.arraycopy(newValues[domainNum], 0, inputValues[domainNum], 0,
                             newValues[domainNum].length);
        }

        return true;
    }

    public int numSiteCoordVars ()
    {
        int returnValue = 0;

        // Counts the coordinate variables by summing the variable counts of the domains of every
        // basis that describes a position.
        for (int basisNum = 0; basisNum < numBases(); basisNum++) {
            if (describesPosition(basisNum))
                returnValue += getBasis(basisNum).getDomain().numVariables();
        }

        return returnValue;
    }

// Mutators:

// Methods:

}
