package quadenor.potential.functions.parameters;

import quadenor.engine.IContinuousFunctionState;
import quadenor.engine.minimizer.CGMinimizer;

/**
 * Fits the parameters [ln A, beta] of a repulsion A exp(-beta r) so that ionic prototypes whose
 * shortest cation-anion distance is a given bond length are at equilibrium. The residual of a
 * prototype is its energy derivative with respect to isotropic scale per shortest bond and per
 * unit of bond length (a mean force in eV/Angstrom); the fit minimizes the mean squared residual.
 */
public class ExponentialParameterOptimizer {

  private final IonicStructure[] m_Structures;
  private final double m_BondLength;

  /**
   * Creates an optimizer for the given prototypes.
   *
   * @param structures the prototypes
   * @param rij the bond length at which they should be at equilibrium, in Angstroms
   */
  public ExponentialParameterOptimizer(IonicStructure[] structures, double rij) {
    m_Structures = structures.clone();
    m_BondLength = rij;
  }

  /**
   * Relative excess of the mean squared residual over its minimum that is still taken as an equally
   * good fit when choosing the softest repulsion.
   */
  private static final double SOFTEST_TOLERANCE = 1E-3;

  /**
   * Minimizes the mean squared residual from the given parameters. The residuals are linear in A,
   * so for each beta the best A is found directly and only beta is searched for, starting from
   * the given beta (the given ln A is not needed). Once the repulsion acts on the nearest
   * neighbours alone the fit barely changes with beta, so of the fits within 0.1% of the best one
   * the one with the smallest beta (the softest repulsion) is returned.
   *
   * @param initialParameters the starting [ln A, beta]
   * @return State the fitted state
   */
  public State getMinState(double[] initialParameters) {
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setInitialStep(0.1);
    minimizer.setMinAllowedStep(1E-8);
    minimizer.setGradMagConvergence(1E-12);
    minimizer.minimize(new BetaState(initialParameters[1]));
    BetaState best = (BetaState) minimizer.getMinimumState();
    double target = best.getValue() * (1 + SOFTEST_TOLERANCE);
    double hardBeta = best.m_State.m_Parameters[1];
    double softBeta = Math.min(initialParameters[1], hardBeta);
    BetaState soft = new BetaState(softBeta);
    if (soft.getValue() <= target) { return soft.m_State; }
    while (hardBeta - softBeta > 1E-6) {
      BetaState middle = new BetaState((softBeta + hardBeta) / 2);
      if (middle.getValue() <= target) {
        best = middle;
        hardBeta = (softBeta + hardBeta) / 2;
      } else {
        softBeta = (softBeta + hardBeta) / 2;
      }
    }
    return best.m_State;
  }

  /**
   * Returns the ln A that minimizes the mean squared residual for the given beta.
   */
  private double getBestLnA(double beta) {
    // residual = c + A u, with c the residual for A = 0
    double cu = 0;
    double uu = 0;
    for (int structNum = 0; structNum < m_Structures.length; structNum++) {
      double c = getResidual(structNum, new double[] {Double.NEGATIVE_INFINITY, beta}, null);
      double u = getResidual(structNum, new double[] {0, beta}, null) - c;
      cu += c * u;
      uu += u * u;
    }
    // A repulsion cannot be negative: the smallest positive A stands in for it
    return Math.log(Math.max(-cu / uu, Double.MIN_NORMAL));
  }

  /**
   * Returns the residual of each prototype for the given parameters.
   *
   * @param parameters [ln A, beta]
   * @return double[] one residual per prototype, in eV/Angstrom
   */
  public double[] getResiduals(double[] parameters) {
    double[] residuals = new double[m_Structures.length];
    for (int structNum = 0; structNum < residuals.length; structNum++) {
      residuals[structNum] = getResidual(structNum, parameters, null);
    }
    return residuals;
  }

  private double getResidual(int structNum, double[] parameters, double[] gradient) {
    IonicStructure structure = m_Structures[structNum];
    double norm = structure.numShortestBonds() * m_BondLength;
    double residual = structure.getScaleDerivative(m_BondLength, Math.exp(parameters[0]), parameters[1], gradient) / norm;
    if (gradient != null) {
      gradient[0] /= norm;
      gradient[1] /= norm;
    }
    return residual;
  }

  /**
   * The fit at given parameters [ln A, beta]: the value is the mean squared residual.
   */
  public class State implements IContinuousFunctionState {

    private final double[] m_Parameters;
    private double m_Value = Double.NaN;
    private double[] m_Gradient;

    /**
     * Creates the state at the given parameters.
     *
     * @param parameters [ln A, beta]
     */
    public State(double[] parameters) {
      m_Parameters = parameters.clone();
    }

    public int numParameters() { return 2; }

    public double[] getUnboundedParameters(double[] template) {
      if (template == null) { return m_Parameters.clone(); }
      System.arraycopy(m_Parameters, 0, template, 0, 2);
      return template;
    }

    public double[] getUnboundedGradient(double[] template) {
      evaluate();
      if (template == null) { return m_Gradient.clone(); }
      System.arraycopy(m_Gradient, 0, template, 0, 2);
      return template;
    }

    public IContinuousFunctionState setUnboundedParameters(double[] parameters) {
      return new State(parameters);
    }

    public double getValue() {
      evaluate();
      return m_Value;
    }

    private void evaluate() {
      if (m_Gradient != null) { return; }
      double value = 0;
      double[] gradient = new double[2];
      double[] residualGradient = new double[2];
      int numStructures = m_Structures.length;
      for (int structNum = 0; structNum < numStructures; structNum++) {
        double residual = getResidual(structNum, m_Parameters, residualGradient);
        value += residual * residual / numStructures;
        gradient[0] += 2 * residual * residualGradient[0] / numStructures;
        gradient[1] += 2 * residual * residualGradient[1] / numStructures;
      }
      m_Value = value;
      m_Gradient = gradient;
    }
  }

  /**
   * The fit as a function of beta alone, with ln A at its best value for that beta.
   */
  private class BetaState implements IContinuousFunctionState {

    private final State m_State;

    private BetaState(double beta) {
      m_State = new State(new double[] {getBestLnA(beta), beta});
    }

    public int numParameters() { return 1; }

    public double[] getUnboundedParameters(double[] template) {
      return new double[] {m_State.m_Parameters[1]};
    }

    public double[] getUnboundedGradient(double[] template) {
      // At the best ln A the derivative with respect to ln A vanishes, so this is the total derivative
      return new double[] {m_State.getUnboundedGradient(null)[1]};
    }

    public IContinuousFunctionState setUnboundedParameters(double[] parameters) {
      return new BetaState(parameters[0]);
    }

    public double getValue() { return m_State.getValue(); }
  }
}
