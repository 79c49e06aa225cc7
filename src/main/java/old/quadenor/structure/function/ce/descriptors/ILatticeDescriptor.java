/*
 * Extends the global descriptor with a way to derive descriptor values directly from lattice
 * vectors, periodicity flags and a primitive-cell count.
 */
package old.quadenor.structure.function.ce.descriptors;

import quadenor.location.Vector;

import old.matsci.structure.function.ce.FullClusterExpansion;

public interface ILatticeDescriptor extends IGlobalDescriptor {
    
    public double[][] getValues(FullClusterExpansion ce, Vector[] latticeVectors,
                                boolean[] isVectorPeriodic, int numPrimCells);
}
