/*
 * Describes a lattice by one value: the linear scale of the periodic cell relative to the
 * expansion's primitive cell, times a standard, expanded in a Legendre basis. getValues derives
 * that value from cell volumes. The lattice conversions divide the value by the standard to get a
 * raw ratio and stretch or shrink periodic cell vectors by it. Default base sites and CE base
 * Cartesian coordinates are scaled as well. Gradients, structures, Cartesian offsets and the
 * ceBase/realBase conversions pass through unchanged.
 */
package old.quadenor.structure.function.ce.descriptors;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.BravaisLattice;
import quadenor.structure.IStructureData;

import old.matsci.structure.function.ce.FullClusterExpansion;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.LegendreBasis;

public class LatticeParamDescriptor implements ILatticeDescriptor {
    
    private LegendreBasis m_Basis;
    
    /**
     * Value reported when the cell matches the primitive scale; conversions divide the stored
     * value by it to recover the raw ratio.
     */
    private double m_Standard;
    
    /**
     * Uses a standard of 1, so stored values equal the raw linear ratio.
     */
    public LatticeParamDescriptor(double minRatio, double maxRatio, int maxDegree) {
        m_Basis = new LegendreBasis(minRatio, maxRatio, maxDegree);
        m_Standard = 1;
    }
    
    public LatticeParamDescriptor(double min, double max, double standard, int maxDegree) {
        m_Basis = new LegendreBasis(min, max, maxDegree);
        m_Standard = standard;
    }
    
    public int numBases() {
        return 1;
    }
    
    public IBasis getBasis(int basisNum) {
        return m_Basis;
    }
    
    /**
     * True only when the basis holds at least one function.
     */
    public boolean isSigmaDescriptor() {
        if (m_Basis.numBasisFunctions() > 0) {
            return true;
        }
        else {
            return false;
        }
    }
   
    /**
     * Multiplies each Cartesian component by ratio and returns the result in the Cartesian basis,
     * whatever basis siteCoords used.
     */
    protected Coordinates scaleCoordinates(Coordinates siteCoords, double ratio) {
         double[] cartCoordArray = siteCoords.getCartesianArray();
        
        for (int coordNum = 0; coordNum < cartCoordArray.length; coordNum ++) {
            cartCoordArray[coordNum] *= ratio;
        }
        
        return new Coordinates(cartCoordArray, CartesianBasis.getInstance());
    }
    
    public double[][] getValues(FullClusterExpansion ce, Vector[] latticeVectors,
                                boolean[] isVectorPeriodic, int numPrimCells)
    {
        BravaisLattice primLattice = ce.getBaseStructure().getDefiningLattice();
        BravaisLattice newLattice = new BravaisLattice(latticeVectors, isVectorPeriodic);
        
        // Throws RuntimeException when the periodic or non-periodic vector counts differ from the
        // primitive lattice, since the ratio below assumes matching dimensionality.
        if (primLattice.numPeriodicVectors() != newLattice.numPeriodicVectors()) {
            throw new RuntimeException("Number of periodic vectors in lattices must match.");
        }
        
        if (primLattice.numNonPeriodicVectors() != newLattice.numNonPeriodicVectors()) {
            throw new RuntimeException("Number of non-periodic vectors in lattices must match.");
        }
        
        // Takes the n-th root of the volume per primitive cell ratio, where n is the periodic
        // vector count: e.g. prim cell size 10, 2 primitive cells, new size 160 and 3 periodic
        // vectors give 160/20 = 8, cube root 2, then times m_Standard.
        double ratio = Math.pow(newLattice.getCellSize() / (primLattice.getCellSize() * numPrimCells),
                                1d / primLattice.numPeriodicVectors());
        
        return new double[][] {{ratio * m_Standard}};
    }
    
    public Vector[] ceLatticeToReal(Vector[] cellVectors, boolean[] isVectorPeriodic, double[][] values) {
        Vector[] returnArray = new Vector[cellVectors.length];
        
        // Recovers the raw ratio; non-periodic vectors are reused as the same objects, unscaled.
        double ratio = values[0][0] / m_Standard;

        for (int vecNum = 0; vecNum < returnArray.length; vecNum ++ ) {
            
            if (isVectorPeriodic[vecNum]) {
                returnArray[vecNum] = cellVectors[vecNum].multiply(ratio);
            }
            else {
                returnArray[vecNum] = cellVectors[vecNum];
            }
        }
        
        return returnArray;
    }
    
    public Vector[] realLatticeToCE(Vector[] changedVectors, boolean[] isVectorPeriodic, double[][] values) {
        Vector[] returnArray = new Vector[changedVectors.length];
        
        // Inverse of ceLatticeToReal: e.g. value 2 with standard 1 halves every periodic vector.
        double ratio = m_Standard / values[0][0];

        for (int vecNum = 0; vecNum < returnArray.length; vecNum ++ ) {
            
            if (isVectorPeriodic[vecNum]) {
                returnArray[vecNum] = changedVectors[vecNum].multiply(ratio);
            }
            else {
                returnArray[vecNum] = changedVectors[vecNum];
            }
        }
        
        return returnArray;
    }
    
    public Vector ceGradientToReal(double[] cartesianOffset, Vector derivative, double[][] values) {
        return derivative;
    }
    
    public Vector realGradientToCE(double[] cartesianOffset, Vector derivative, double[][] values) {
        return derivative;
    }
    
    /**
     * Same volume-ratio rule as the lattice-vector form, with vectors and periodicity read from
     * the structure.
     */
    public double[][] getValues(FullClusterExpansion ce, IStructureData newStructure, int numPrimCells)
    {        
        BravaisLattice primLattice = ce.getBaseStructure().getDefiningLattice();
        BravaisLattice newLattice = new BravaisLattice(newStructure.getCellVectors(), newStructure.getVectorPeriodicity());
        
        if (primLattice.numPeriodicVectors() != newLattice.numPeriodicVectors()) {
            throw new RuntimeException("Number of periodic vectors in lattices must match.");
        }
        
        if (primLattice.numNonPeriodicVectors() != newLattice.numNonPeriodicVectors()) {
            throw new RuntimeException("Number of non-periodic vectors in lattices must match.");
        }
        
        double ratio = Math.pow(newLattice.getCellSize() / (primLattice.getCellSize() * numPrimCells),
                                1d / primLattice.numPeriodicVectors());
        
        return new double[][] {{ratio * m_Standard}};
    }
    
    /**
     * Scales the base site's Cartesian coordinates by value over standard.
     */
    public Coordinates defaultBaseToReal(Coordinates baseSite, double[][] values) {
        return scaleCoordinates(baseSite, values[0][0] / m_Standard);
    }
    
    public Coordinates defaultBaseToCE(Coordinates baseSite, double[][] values) {
        return scaleCoordinates(baseSite, values[0][0] / m_Standard);
    }
    
     public Coordinates ceBaseToReal(Coordinates baseSite, double[][] values) {
         return baseSite;
     }
     
     public Coordinates realBaseToCE(Coordinates baseSite, double[][] values) {
         return baseSite;
     }
    
    public IStructureData realStructureToCE(IStructureData structure, double[][] values) {
        return structure;
    }
    
    public IStructureData ceStructureToReal(IStructureData structure, double[][] values) {
        return structure;
    }

     /**
      * Rescales in place by the ratio of new to old value: e.g. old 2 and new 3 multiply each
      * component by 1.5; a zero old value gives infinite or NaN components.
      */
     @Override
     public void changeCEBaseCart(double[] baseCart, double[][] oldValues, double[][] newValues) {
         double ratio = newValues[0][0] / oldValues[0][0];
         
         for (int i = 0; i < baseCart.length; i ++) {
             baseCart[i] *= ratio;
         }
     }

     /**
      * Leaves offsets unchanged; here only positions and cell vectors carry the scale.
      */
     @Override
     public void ceCartOffsetToReal(double[] cartOffset, double[][] values) {
     }
     
     @Override
     public void realCartOffsetToCE(double[] cartOffset, double[][] values) {
     }
}
