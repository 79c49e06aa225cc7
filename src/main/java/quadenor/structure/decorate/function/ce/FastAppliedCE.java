package quadenor.structure.decorate.function.ce;

import quadenor.Species;
import quadenor.structure.decorate.function.AppliedDecorationFunction;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.superstructure.SuperStructure;

/**
 * A cluster expansion applied to one supercell: the correlations and value of its decoration,
 * over the active cluster groups, with chemical potentials.
 */
public class FastAppliedCE extends AppliedDecorationFunction {

  /**
   * @param ce the cluster expansion
   * @param superToDirect the supercell vectors in terms of the parent cell vectors
   */
  public FastAppliedCE(ClusterExpansion ce, int[][] superToDirect) {
    super(ce, superToDirect);
  }

  /**
   * @param ce the cluster expansion
   * @param superStructure the supercell
   */
  public FastAppliedCE(ClusterExpansion ce, SuperStructure superStructure) {
    super(ce, superStructure);
  }

  /**
   * Activates every group of the cluster expansion.
   */
  public void activateAllGroups() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_config and get_vaspfiles enumerate and write the structures'");
  }

  /**
   * @param groups the groups to activate
   */
  public void activateGroups(ClusterGroup[] groups) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  /**
   * @return the correlations of the active groups, [group number][function group]
   */
  public double[][] getCorrelations() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_config and get_vaspfiles enumerate and write the structures'");
  }

  /**
   * @param species a sigma species
   * @param chemPot its chemical potential
   */
  public void setChemPot(Species species, double chemPot) {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  /**
   * @return the chemical potential of each sigma species
   */
  public double[] getChemPots() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  /**
   * @return the value of the supercell: its energy from the active groups less the chemical
   *     potential terms
   */
  public double getValue() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: run_monte runs Monte Carlo on the fitted expansion'");
  }

  public void refreshFromHamiltonian() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_config and get_vaspfiles enumerate and write the structures'");
  }

  public void refreshFromStructure() {
    throw new UnsupportedOperationException("filled by the issue 'Cluster expansion: get_config and get_vaspfiles enumerate and write the structures'");
  }
}
