/*
 * Describes a uniform scaling of a structure by one value: the linear size of the periodic cell
 * relative to the expansion's primitive cell, times a standard, expanded in a Legendre basis.
 * getValues derives the value from cell volumes, and every conversion divides it by the standard
 * to get a raw ratio. Going from CE to real multiplies cell vectors, site coordinates, base sites
 * and Cartesian offsets by that ratio, and real to CE divides by it. Gradients are split into a
 * tail position and a direction, which are scaled in opposite senses.
 */
package old.quadenor.structure.function.ce.descriptors;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.BravaisLattice;
import quadenor.structure.IStructureData;
import quadenor.structure.StructureBuilder;

import old.matsci.structure.function.ce.FullClusterExpansion;
import old.quadenor.structure.function.ce.functions.basis.IBasis;
import old.quadenor.structure.function.ce.functions.basis.LegendreBasis;

public class ScaleDescriptor implements ILatticeDescriptor {
    
    private LegendreBasis m_Basis;
    
    /**
     * Value that maps to a raw ratio of 1; all conversions divide the stored value by it.
     */
    private double m_Standard;
    
    /**
     * Standard fixed at 1, so the stored value is the raw linear ratio itself.
     */
    public ScaleDescriptor(double minRatio, double maxRatio, int maxDegree) {
        m_Basis = new LegendreBasis(minRatio, maxRatio, maxDegree);
        m_Standard = 1;
    }
    
    public ScaleDescriptor(double min, double max, double standard, int maxDegree) {
        m_Basis = new LegendreBasis(min, max, maxDegree);
        m_Standard = standard;
    }
    
    public int numBases() {
        return 1;
    }
    
    public IBasis getBasis(int basisNum) {
        return m_Basis;
    }
    
    public boolean isSigmaDescriptor() {
        if (m_Basis.numBasisFunctions() > 0) {
            return true;
        }
        else {
            return false;
        }
    }
   
    /**
     * Works on the Cartesian array of siteCoords; the result is expressed in the Cartesian basis.
     */
    protected Coordinates scaleCoordinates(Coordinates siteCoords, double ratio) {
         return scaleCoordinates(siteCoords.getCartesianArray(), ratio);
    }
    
    /**
     * Multiplies the given array in place before building Cartesian coordinates from it, so the
     * caller's array is changed too.
     */
    protected Coordinates scaleCoordinates(double[] cartCoordArray, double ratio) {
        for (int coordNum = 0; coordNum < cartCoordArray.length; coordNum ++) {
            cartCoordArray[coordNum] *= ratio;
        }
        
        return new Coordinates(cartCoordArray, CartesianBasis.getInstance());
    }
    
    // Scales the periodic cell vectors and all defining site coordinates by the given ratio
    protected IStructureData scaleStructure(IStructureData structure, double ratio) {
        // The builder itself is returned as the scaled structure.
        StructureBuilder builder = new StructureBuilder(structure);
        
        Vector[] cellVectors = builder.getCellVectors();
        
        // Only periodic vectors are scaled; non-periodic ones keep their length.
        for (int vecNum = 0; vecNum < cellVectors.length; vecNum ++) {
            if (builder.isVectorPeriodic(vecNum)) {
                cellVectors[vecNum] = cellVectors[vecNum].multiply(ratio);
            }
        }
        
        builder.setCellVectors(cellVectors);
        
        
        // Scaling site Cartesian coordinates by the same ratio as the periodic vectors keeps their
        // positions relative to the periodic cell unchanged.
        for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum ++) {
            Coordinates newCoords = scaleCoordinates(builder.getSiteCoords(siteNum), ratio);
            
            builder.setSiteCoordinates(siteNum, newCoords);
        }
        
        return builder;
    }
    
    public double[][] getValues(FullClusterExpansion ce, Vector[] latticeVectors,
                                boolean[] isVectorPeriodic, int numPrimCells)
    {
        BravaisLattice primLattice = ce.getBaseStructure().getDefiningLattice();
        BravaisLattice newLattice = new BravaisLattice(latticeVectors, isVectorPeriodic);
        
        // Throws RuntimeException when the periodic or non-periodic vector counts differ from the
        // primitive lattice.
        if (primLattice.numPeriodicVectors() != newLattice.numPeriodicVectors()) {
            throw new RuntimeException("Number of periodic vectors in lattices must match.");
        }
        
        if (primLattice.numNonPeriodicVectors() != newLattice.numNonPeriodicVectors()) {
            throw new RuntimeException("Number of non-periodic vectors in lattices must match.");
        }
        
        // Linear ratio is the n-th root of the volume per primitive cell ratio, where n is the
        // periodic count: e.g. two periodic vectors, prim size 4, 1 primitive cell and new size 9
        // give sqrt(9/4) = 1.5, times m_Standard.
        double ratio = Math.pow(newLattice.getCellSize() / (primLattice.getCellSize() * numPrimCells),
                                1d / primLattice.numPeriodicVectors());
        
        return new double[][] {{ratio * m_Standard}};
    }
    
    public Vector[] ceLatticeToReal(Vector[] cellVectors, boolean[] isVectorPeriodic, double[][] values) {
        Vector[] returnArray = new Vector[cellVectors.length];
        
        // Raw ratio; periodic vectors are multiplied by it, and non-periodic ones pass through as
        // the same objects.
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
        
        // Inverse ratio, so realLatticeToCE undoes ceLatticeToReal for the same values.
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
        // The tail is a position and grows with the ratio, while the derivative direction is per
        // unit length and shrinks by it: e.g. ratio 2 doubles the tail and halves the direction.
        double ratio = values[0][0] / m_Standard;
        
        Coordinates newTail = scaleCoordinates(derivative.getTail(), ratio);
        Coordinates newDirection = scaleCoordinates(derivative.getCartesianDirection(), 1 / ratio);
        
        return new Vector(newTail, newDirection.getCartesianArray(), CartesianBasis.getInstance());
    }
    
    /**
     * Inverse of ceGradientToReal: the tail is divided and the direction multiplied by the raw
     * ratio.
     */
    public Vector realGradientToCE(double[] cartesianOffset, Vector derivative, double[][] values) {
        double ratio = values[0][0] / m_Standard;
        
        Coordinates newTail = scaleCoordinates(derivative.getTail(), 1 / ratio);
        Coordinates newDirection = scaleCoordinates(derivative.getCartesianDirection(), ratio);
        
        return new Vector(newTail, newDirection.getCartesianArray(), CartesianBasis.getInstance());
    }
    
    /**
     * Same volume-ratio rule as the lattice-vector form, using the structure's cell vectors and
     * periodicity.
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
     * Only this direction scales default base sites; defaultBaseToCE returns them unchanged.
     */
    public Coordinates defaultBaseToReal(Coordinates baseSite, double[][] values) {
        return scaleCoordinates(baseSite, values[0][0] / m_Standard);
    }
    
    public Coordinates defaultBaseToCE(Coordinates baseSite, double[][] values) {
        return baseSite;
    }
    
     /**
      * ceBaseToReal and realBaseToCE are inverses: e.g. value 2.2 and standard 1.1 give ratio 2,
      * doubling and then halving the coordinates.
      */
     public Coordinates ceBaseToReal(Coordinates baseSite, double[][] values) {
         return scaleCoordinates(baseSite, values[0][0] / m_Standard);
     }
     
     public Coordinates realBaseToCE(Coordinates baseSite, double[][] values) {
         return scaleCoordinates(baseSite, m_Standard / values[0][0]);
     }
    
    /**
     * Divides the periodic cell and site coordinates by the raw ratio; ceStructureToReal
     * multiplies by it.
     */
    public IStructureData realStructureToCE(IStructureData structure, double[][] values) {
        return scaleStructure(structure, m_Standard / values[0][0]);
    }
    
    public IStructureData ceStructureToReal(IStructureData structure, double[][] values) {
        return scaleStructure(structure, values[0][0] / m_Standard);
    }

     /**
      * Base Cartesian coordinates stay as they are when values change; the scale is applied
      * through the offset and structure conversions instead.
      */
     @Override
     public void changeCEBaseCart(double[] baseCart, double[][] oldValues, double[][] newValues) {
     }

     @Override
     public void ceCartOffsetToReal(double[] cartOffset, double[][] values) {
         // Scales the offset in place by the raw ratio: e.g. value 3 with standard 1.5 doubles
         // every component.
         double ratio = values[0][0] / m_Standard;
         
         for (int i = 0; i < cartOffset.length; i ++) {
             cartOffset[i] *= ratio;
         }
     }
     
     @Override
     public void realCartOffsetToCE(double[] cartOffset, double[][] values) {
         // Inverse in-place scaling; a zero stored value yields infinite or NaN components.
         double ratio = m_Standard / values[0][0];

         for (int i = 0; i < cartOffset.length; i ++) {
             cartOffset[i] *= ratio;
         }
     }
}
