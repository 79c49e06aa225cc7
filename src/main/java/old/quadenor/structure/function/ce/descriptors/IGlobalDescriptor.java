package old.quadenor.structure.function.ce.descriptors;

import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.structure.IStructureData;

import old.matsci.structure.function.ce.FullClusterExpansion;

/**
 * A descriptor whose values describe the whole structure rather than one site. It converts
 * positions, lattices, gradients and structures between the cluster expansion's internal frame and
 * the real frame. The values argument is always what getValues returned.
 */
public interface IGlobalDescriptor extends ICEDescriptor {
    
    public Coordinates defaultBaseToReal(Coordinates baseSite, double[][] values);
    
    public Coordinates defaultBaseToCE(Coordinates baseSite, double[][] values);

    public Vector[] ceLatticeToReal(Vector[] cellVectors, boolean[] isVectorPeriodic,double[][] values);
        
    public Vector[] realLatticeToCE(Vector[] changedVectors, boolean[] isVectorPeriodic, double[][] values);

    public Vector ceGradientToReal(double[] cartesianOffset, Vector derivative, double[][] values);
    
    public Vector realGradientToCE(double[] cartesianOffset, Vector derivative, double[][] values);
    
    public IStructureData realStructureToCE(IStructureData structure, double[][] values);
    
    public IStructureData ceStructureToReal(IStructureData structure, double[][] values);

    /**
     * Values for a structure made of numPrimCells primitive cells of the expansion's base
     * structure.
     */
    public double[][] getValues(FullClusterExpansion ce, IStructureData structure, int numPrimCells);

    //Convert base sites from one set of coordinates to another
    
    public void changeCEBaseCart(double[] baseCart, double[][] oldValues, double[][] newValues);
    
    //Two types of conversions - one from CE internal to real, used when applying
    //changes to structures at a more fundamental level, another from real to CE,
    //used when looking at full structures
    
    public void ceCartOffsetToReal(double[] cartOffset, double[][] values);
    
    public void realCartOffsetToCE(double[] cartOffset, double[][] values);
}
