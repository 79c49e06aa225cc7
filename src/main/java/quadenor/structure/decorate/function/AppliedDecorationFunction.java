package quadenor.structure.decorate.function;

import quadenor.structure.decorate.SiteDecorator;
import quadenor.structure.decorate.function.ce.ClusterExpansion;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.function.IAppliedStructureFunction;
import quadenor.structure.superstructure.SuperStructure;

/**
 * A scalar function of the decoration of a supercell.
 */
public abstract class AppliedDecorationFunction extends SiteDecorator implements IAppliedStructureFunction {

  /**
   * @param ce the cluster expansion whose parent lattice the supercell repeats
   * @param superStructure the supercell
   */
  public AppliedDecorationFunction(ClusterExpansion ce, SuperStructure superStructure) {
    super(ce, superStructure);
  }

  /**
   * @param ce the cluster expansion whose parent lattice the supercell repeats
   * @param superToDirect the supercell vectors in terms of the parent cell vectors
   */
  public AppliedDecorationFunction(ClusterExpansion ce, int[][] superToDirect) {
    this(ce, new SuperStructure(ce.getBaseStructure(), superToDirect));
  }

  /**
   * Activates every group of the cluster expansion.
   */
  public abstract void activateAllGroups();

  /**
   * @param groups the groups to activate, in addition to those already active
   */
  public abstract void activateGroups(ClusterGroup[] groups);

  /**
   * @return the correlations of the current decoration for the active groups, [group
   *     number][function group], null for an inactive group
   */
  public abstract double[][] getCorrelations();
}
