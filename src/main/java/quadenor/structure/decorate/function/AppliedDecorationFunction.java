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

  /**
   * @param sigmaIndex a sigma site
   * @param newState its new state
   * @return the change of {@link #getValue()} once the site is in the new state, which it keeps
   */
  public double setSigmaStateGetDelta(int sigmaIndex, int newState) {
    double oldValue = getValue();
    setSigmaState(sigmaIndex, newState);
    return getValue() - oldValue;
  }

  /**
   * @param sigmaIndex a sigma site
   * @param newState a state of the site
   * @return the change of {@link #getValue()} if the site were in that state; it keeps its state
   */
  public double getDelta(int sigmaIndex, int newState) {
    int oldState = getQuickSigmaState(sigmaIndex);
    double delta = setSigmaStateGetDelta(sigmaIndex, newState);
    setSigmaState(sigmaIndex, oldState);
    return delta;
  }

  /**
   * @param sigmaIndices sigma sites
   * @param newStates their new states, which they keep
   * @return the change of {@link #getValue()}
   */
  public double setSigmaStatesGetDelta(int[] sigmaIndices, int[] newStates) {
    double oldValue = getValue();
    for (int siteNum = 0; siteNum < sigmaIndices.length; siteNum++) {
      setSigmaState(sigmaIndices[siteNum], newStates[siteNum]);
    }
    return getValue() - oldValue;
  }

  /**
   * @param sigmaIndices sigma sites
   * @param newStates states of the sites
   * @return the change of {@link #getValue()} if the sites were in those states; they keep theirs
   */
  public double getDelta(int[] sigmaIndices, int[] newStates) {
    int[] oldStates = new int[sigmaIndices.length];
    for (int siteNum = 0; siteNum < sigmaIndices.length; siteNum++) {
      oldStates[siteNum] = getQuickSigmaState(sigmaIndices[siteNum]);
    }
    double delta = setSigmaStatesGetDelta(sigmaIndices, newStates);
    for (int siteNum = sigmaIndices.length - 1; siteNum >= 0; siteNum--) {
      setSigmaState(sigmaIndices[siteNum], oldStates[siteNum]);
    }
    return delta;
  }
}
