package quadenor.structure.decorate.function.ce.reg.coupled;

import java.util.Arrays;

import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.model.reg.ILinearCovRegGenerator;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;
import quadenor.structure.decorate.function.ce.reg.ILinearCERegGenerator;

/**
 * Regularizes the effective cluster interactions (ECI) of a cluster expansion with a full matrix
 * that couples the ECI of congruent function groups. The variables are the function groups of the
 * active groups, group by group in the given order (a null group has none).
 * <p>
 * A wrapped linear generator gives each variable its own weight lambda_i (0 for none); the self
 * variance is sigma_i^2 = 1 / lambda_i. A subclass gives the coupled variance sigma_ij^2 of each
 * pair of variables, and lambda_ij = 1 / sigma_ij^2 penalises (x_i - x_j)^2. The regularizer is
 * the matrix of the penalty sum_i lambda_i x_i^2 + sum_{i<j} lambda_ij (x_i - x_j)^2:
 * L_ii = lambda_i + sum_{j != i} lambda_ij and L_ij = -lambda_ij.
 * <p>
 * Two function groups are congruent when the sample clusters of their groups are the same shape
 * (some matching of their sites keeps every distance between sites and the allowed species of
 * each site) and that matching carries a cluster function of the one function group onto one of
 * the other.
 */
public abstract class CongruenceCoupledRegGenerator implements ILinearCovRegGenerator {

  private final ILinearCERegGenerator m_LinearRegGenerator;
  private final ClusterGroup[] m_ActiveGroups;

  /**
   * @param regGenerator the generator of the weights of the single variables
   * @param activeGroupsInOrder the groups whose function groups are the variables, in order
   */
  public CongruenceCoupledRegGenerator(ILinearCERegGenerator regGenerator, ClusterGroup[] activeGroupsInOrder) {
    m_LinearRegGenerator = regGenerator;
    m_ActiveGroups = activeGroupsInOrder.clone();
  }

  /**
   * @param variable1 a variable
   * @param variable2 another variable
   * @param parameters the parameters of the regularizer
   * @param selfSigmaSq the self variance of each variable
   * @return the coupled variance of the two variables; +infinity for no coupling
   */
  public abstract double getCoupledSigmaSq(int variable1, int variable2, double[] parameters, double[] selfSigmaSq);

  /**
   * @return the wrapped generator of the weights of the single variables
   */
  public ILinearCERegGenerator getLinearRegGenerator() {
    return m_LinearRegGenerator;
  }

  /**
   * @return the number of variables: the function groups of all active groups
   */
  public int numVariables() {
    int result = 0;
    for (ClusterGroup group : m_ActiveGroups) {
      if (group != null) {result += group.numFunctionGroups();}
    }
    return result;
  }

  /**
   * @param variable a variable
   * @return the index, among the active groups, of the group the variable belongs to
   */
  public int getGroupForVar(int variable) {
    for (int groupIndex = 0; groupIndex < m_ActiveGroups.length; groupIndex++) {
      int numFunctionGroups = m_ActiveGroups[groupIndex] == null ? 0 : m_ActiveGroups[groupIndex].numFunctionGroups();
      if (variable < numFunctionGroups) {return groupIndex;}
      variable -= numFunctionGroups;
    }
    throw new IndexOutOfBoundsException("No variable " + variable + " past the last group.");
  }

  /**
   * @param variable a variable
   * @return the index of its function group within its group
   */
  public int getFunctGroupForVar(int variable) {
    int groupIndex = getGroupForVar(variable);
    for (int prevIndex = 0; prevIndex < groupIndex; prevIndex++) {
      if (m_ActiveGroups[prevIndex] != null) {variable -= m_ActiveGroups[prevIndex].numFunctionGroups();}
    }
    return variable;
  }

  /**
   * @param groupIndex1 the index of a group among the active groups
   * @param groupIndex2 the index of another group
   * @param functGroupIndex1 a function group of the first group
   * @param functGroupIndex2 a function group of the second group
   * @return true if the two function groups are congruent (see the class description)
   */
  public boolean areGroupsCongruent(int groupIndex1, int groupIndex2, int functGroupIndex1, int functGroupIndex2) {
    ClusterGroup group1 = m_ActiveGroups[groupIndex1];
    ClusterGroup group2 = m_ActiveGroups[groupIndex2];
    if (group1.numSitesPerCluster() != group2.numSitesPerCluster()) {return false;}
    int numSites = group1.numSitesPerCluster();
    return matchSites(group1, group2, functGroupIndex1, functGroupIndex2, new int[numSites], new boolean[numSites], 0);
  }

  /**
   * Tries every matching of the sites of the first sample cluster onto those of the second,
   * extending map[0 .. siteNum-1] one site at a time.
   */
  private boolean matchSites(ClusterGroup group1, ClusterGroup group2, int functGroup1, int functGroup2,
      int[] map, boolean[] used, int siteNum) {
    if (siteNum == map.length) {return mapsFunctions(group1, group2, functGroup1, functGroup2, map);}
    Coordinates[] sample1 = group1.getSampleCoords();
    Coordinates[] sample2 = group2.getSampleCoords();
    double precision = CartesianBasis.getPrecision();
    for (int target = 0; target < map.length; target++) {
      if (used[target]) {continue;}
      if (!Arrays.equals(group1.getAllowedSpecies(siteNum), group2.getAllowedSpecies(target))) {continue;}
      boolean fits = true;
      for (int prevNum = 0; prevNum < siteNum && fits; prevNum++) {
        double distance1 = sample1[siteNum].distanceFrom(sample1[prevNum]);
        double distance2 = sample2[target].distanceFrom(sample2[map[prevNum]]);
        fits = Math.abs(distance1 - distance2) <= precision;
      }
      if (!fits) {continue;}
      map[siteNum] = target;
      used[target] = true;
      boolean found = matchSites(group1, group2, functGroup1, functGroup2, map, used, siteNum + 1);
      used[target] = false;
      if (found) {return true;}
    }
    return false;
  }

  /**
   * @return true if the site matching carries some cluster function of the first function group
   *     onto one of the second
   */
  private static boolean mapsFunctions(ClusterGroup group1, ClusterGroup group2, int functGroup1, int functGroup2, int[] map) {
    for (int function1 : group1.getFunctionsForFunctionGroup(functGroup1)) {
      int[] siteFunctions1 = group1.getSiteFunctions(function1);
      int[] image = new int[siteFunctions1.length];
      for (int siteNum = 0; siteNum < map.length; siteNum++) {
        image[map[siteNum]] = siteFunctions1[siteNum];
      }
      for (int function2 : group2.getFunctionsForFunctionGroup(functGroup2)) {
        if (Arrays.equals(image, group2.getSiteFunctions(function2))) {return true;}
      }
    }
    return false;
  }

  /**
   * @param parameters the parameters of the regularizer, those of the wrapped generator first
   * @param template a numVariables() x numVariables() array to fill, or null
   * @return the regularization matrix (see the class description)
   */
  @Override
  public double[][] getRegularizer(double[] parameters, double[][] template) {
    int numVariables = numVariables();
    double[][] result = template;
    if (result == null || result.length != numVariables || (numVariables > 0 && result[0].length != numVariables)) {
      result = new double[numVariables][numVariables];
    }
    double[] selfLambda = m_LinearRegGenerator.getRegularizer(parameters, null);
    double[] selfSigmaSq = new double[numVariables];
    for (int varNum = 0; varNum < numVariables; varNum++) {
      selfSigmaSq[varNum] = 1 / selfLambda[varNum];
      Arrays.fill(result[varNum], 0);
      result[varNum][varNum] = selfLambda[varNum];
    }
    for (int var1 = 0; var1 < numVariables; var1++) {
      for (int var2 = var1 + 1; var2 < numVariables; var2++) {
        double coupling = 1 / getCoupledSigmaSq(var1, var2, parameters, selfSigmaSq);
        result[var1][var2] = -coupling;
        result[var2][var1] = -coupling;
        result[var1][var1] += coupling;
        result[var2][var2] += coupling;
      }
    }
    return result;
  }

  /**
   * @param parameters the current parameters
   * @return new parameters, changed by the wrapped generator
   */
  @Override
  public double[] changeParametersRandomly(double[] parameters) {
    return m_LinearRegGenerator.changeParametersRandomly(parameters);
  }
}
