package quadenor.structure.decorate.function.ce.basis;

/**
 * The default site basis of a cluster expansion: for a site with n allowed species (states
 * s = 0 .. n-1) the n-1 site functions j = 0 .. n-2 are
 * <pre>
 *   phi_j(s) = -c cos(2 pi k s / n)   for even j,
 *   phi_j(s) = -c sin(2 pi k s / n)   for odd j,      with k = j / 2 + 1,
 * </pre>
 * where c = 1 for the cosine with 2k = n and c = sqrt(2) otherwise. Together with the constant
 * function they are orthonormal under the uniform average over the states:
 * (1/n) sum_s phi_i(s) phi_j(s) = delta_ij, and (1/n) sum_s phi_j(s) = 0. For a binary site the one
 * function is -1 for the first allowed species and +1 for the second; for a ternary site the two
 * functions are sqrt(2)(-cos, -sin)(2 pi s / 3).
 */
public class TrigonometricBasis extends CEBasis {

  public TrigonometricBasis() {
  }

  /**
   * @param siteState the index of the species among the allowed ones, 0 .. numAllowedStates-1
   * @param functionNumber the site function, 0 .. numAllowedStates-2
   * @param numAllowedStates the number of allowed species
   * @return the value of the site function
   */
  @Override
  public double getFunctionValue(int siteState, int functionNumber, int numAllowedStates) {
    int k = functionNumber / 2 + 1;
    double angle = 2 * Math.PI * k * siteState / numAllowedStates;
    if (functionNumber % 2 == 0) {
      double scale = (2 * k == numAllowedStates) ? 1 : Math.sqrt(2);
      return -scale * Math.cos(angle);
    }
    return -Math.sqrt(2) * Math.sin(angle);
  }

  /**
   * @return true
   */
  @Override
  public boolean isOrthogonal() {
    return true;
  }
}
