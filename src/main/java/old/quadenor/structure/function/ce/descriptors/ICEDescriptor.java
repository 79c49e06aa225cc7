package old.quadenor.structure.function.ce.descriptors;

import old.quadenor.structure.function.ce.functions.basis.IBasis;

/**
 *  This interface is used to assemble the occupation and position descriptors
 *  for a larger structure into a single array for analysis. This descriptor
 *  is responsible for calculating all of the functions for a given point, ie,
 *  a list of sites and coordinates.
 */
public interface ICEDescriptor {

  /** returns the total number of bases for this CE */
  public int numBases();

  /** returns the basis for the mainNum'th variable in the descriptor, with
      variables ordered by sites in the descriptor as well. For example,
      in a simple binary occupational descriptor in 1D with three sites to be
      considered, the descriptor would return {occupationVariable1D,
      occupationVariable1D, occupationVariable1D} in that order
      */
  public IBasis getBasis(int mainNum);
}
