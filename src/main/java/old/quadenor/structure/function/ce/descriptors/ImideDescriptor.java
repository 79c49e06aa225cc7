/*
 * Describes a fixed two-site unit, nitrogen at site 0 and hydrogen at site 1, where each site
 * allows only its own species. A random move picks one value domain and maps it to its site
 * through the count of nitrogen bases. It then changes that domain's values in place and reports
 * how far the site's Cartesian offset moved. Species lookups index one shared two-entry table by
 * site number.
 */
package old.quadenor.structure.function.ce.descriptors;

import java.util.Random;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.util.MSMath;

import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.ICoordinateBasisGroup;

public class ImideDescriptor extends SiteDescriptor {
    
    /**
     * Bases describing the nitrogen site; their count of function bases also marks where hydrogen
     * domains begin in the flat domain numbering.
     */
    private ICoordinateBasisGroup m_NitrogenBasisGroup = GeneralSiteDescriptor.EMPTY_GROUP;
    
    private ICoordinateBasisGroup m_HydrogenBasisGroup = GeneralSiteDescriptor.EMPTY_GROUP;
    
    /**
     * Shared by every instance, so random moves across all imide descriptors draw from one
     * sequence.
     */
    private static Random m_Generator = new Random();
    
    /**
     * Indexed by site number: entry 0 serves site 0 and entry 1 serves site 1, matching numSites.
     */
    private static Species[] m_AllowedSpecies = new Species[] {
        Species.get("N"),
        Species.get("H")
    };
    
    public double[]
        randomlyChangeValues(double[][] inputValues)
    {
        // Picks a domain uniformly from 0 to inputValues.length - 1; an empty array makes nextInt
        // throw IllegalArgumentException.
        int domainToChange = m_Generator.nextInt(inputValues.length);
        
        IBasis basis = getBasis(domainToChange);
        
        int siteNum = getSiteIndex(domainToChange);
       
        // The offset must be read before the change, because the next step rewrites the domain's
        // values in place.
        double[] oldCartesianOffset = getCartesianOffset(siteNum, inputValues);
        
        // Passes the same row as both source and target, so the caller's array is updated
        // directly.
        basis.getDomain().changeValuesRandomly(inputValues[domainToChange], inputValues[domainToChange]);
        
        double[] newCartesianOffset = getCartesianOffset(siteNum, inputValues);
    
        // The result is the element-wise difference between the site's offsets before and after
        // the move.
        return MSMath.arrayDiff(oldCartesianOffset, newCartesianOffset);
    }
    
    /**
     * Domains are numbered nitrogen bases first, then hydrogen; e.g. with 3 nitrogen bases,
     * domains 0 to 2 map to site 0 and domain 3 onward maps to site 1.
     */
    protected int getSiteIndex(int domainIndex) {
        if (domainIndex < m_NitrogenBasisGroup.numFunctionBases()) {
            return 0;
        }
        else {
            return 1;
        }
    }
    
    /**
     * Each site allows one species, so this returns a zero-filled offset with one entry per
     * Cartesian dimension.
     */
    public double[]
        changeSpecies(double[][] inputValues, Species[] newSpecies)
    {
        return new double[CartesianBasis.getInstance().numDimensions()];
    }
    
    @Override
    public Structure.Site[][]
        getMatchingSites(Coordinates origin, Structure testStructure)
    {
        return null;
    }
    
     public Structure.Site[]
        getMatchingSites(Coordinates origin, Structure testStructure, int[] definingIndices) {
        return null;
    }
    
     @Override
     public double[][] getValues(double[][] ceCartOffsets, Species[] species)
     {
         return null;
     }
         
    public double[] getGradient(double[][] inputValues, Vector[] siteGradients)
    {
        return null;
    }
    
    public double[]
        getCartesianOffset(int siteNum, double[][] inputValues)
    {
        return null;
    }
    
    public boolean
        describesPosition(int domainNum)
    {
        return true;
    }
    
    /**
     * Site 0 checks the nitrogen group and any other site number checks the hydrogen group; the
     * result is true when that group holds at least one function basis.
     */
    public boolean isSigmaCoordinateDescriptor(int siteNum) {
        
        if (siteNum == 0) {
            if (m_NitrogenBasisGroup.numFunctionBases() > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            if (m_HydrogenBasisGroup.numFunctionBases() > 0) {
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    public int numSiteCoordVars() {
        return 0;
    }
    
    public int numSites() {
        return 2;
    }
    
    public int
        numBases()
    {
        return 0;
    }
    
    public IBasis
        getBasis(int domainNum)
    {
        return null;
    }
    
    /**
     * The values are ignored because each site's species is fixed.
     */
    public Species getSiteSpecies(int siteNum, double[][] values) {
        return m_AllowedSpecies[siteNum];
    }
    
    public int numAllowedSpecies(int siteNum) {
        return 1;
    }
    
    public Species getAllowedSpecies(int siteNum, int speciesNum) {
        return m_AllowedSpecies[siteNum];
    }
    
    /**
     * Compares by identity, so a match needs the very Species object held in m_AllowedSpecies.
     */
    public boolean allowsSpecies(int siteNum, Species species) {
        if (species == m_AllowedSpecies[siteNum]) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public int
        getSpeciesIndex(int siteNum, Species inputSpecies)
    {
        return 0;
    }
}
