/*
 * Value computed over a structure, with separate refresh calls for changes to the Hamiltonian or
 * to the structure.
 */
package quadenor.structure.function;

import quadenor.structure.Structure;

public interface IAppliedStructureFunction
{
	public Structure getStructure();
	public void refreshFromHamiltonian();
	public void refreshFromStructure();
	public double getValue();
}
