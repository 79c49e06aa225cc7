package quadenor.potential.functions.parameters;

import quadenor.engine.IContinuousFunctionState;
import quadenor.engine.minimizer.CGMinimizer;

/**
 * Fits the parameters [ln A, beta] of a repulsion A exp(-beta r) so that ionic prototypes are at
 * equilibrium at their bond-valence distances: a prototype whose shortest cation-anion bonds have
 * valence s should have those bonds rij - 0.37 ln(s) long (rij is the length of a bond of valence
 * 1). As the prototypes span bond valences from 1/8 to 1, this fixes beta as well as A. The
 * residual of a prototype is the change of its bond length that brings it to equilibrium (one
 * Newton step in its isotropic scale); the fit minimizes the mean squared residual.
 */
public class ExponentialParameterOptimizer {

  private final IonicStructure[] m_Structures;
  private final double m_BondLength;

  /**
   * Creates an optimizer for the given prototypes.
   *
   * @param structures the prototypes
   * @param rij the length of a bond of valence 1 (the bond-valence R0), in Angstroms
   */
  public ExponentialParameterOptimizer(IonicStructure[] structures, double rij) {
    m_Structures = structures.clone();
    m_BondLength = rij;
  }

  /** The bond-valence softness b in Angstroms: a bond of valence s is b ln(1/s) longer than rij. */
  private static final double BOND_VALENCE_SOFTNESS = 0.37;

  /**
   * Minimizes the mean squared residual, starting from the given parameters.
   *
   * @param initialParameters the starting [ln A, beta]
   * @return State the fitted state
   */
  public State getMinState(double[] initialParameters) {
    CGMinimizer minimizer = new CGMinimizer();
    minimizer.setInitialStep(0.1);
    minimizer.setMinAllowedStep(1E-10);
    minimizer.setGradMagConvergence(1E-12);
    minimizer.minimize(new State(initialParameters));
    return (State) minimizer.getMinimumState();
  }

  /**
   * Returns the residual of each prototype for the given parameters.
   *
   * @param parameters [ln A, beta]
   * @return double[] one residual per prototype, in Angstroms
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
    double bondLength = m_BondLength - BOND_VALENCE_SOFTNESS * Math.log(structure.getBondValence());
    double energyScale = Math.exp(parameters[0]);
    double[] firstGradient = new double[2];
    double[] secondGradient = new double[2];
    double first = structure.getScaleDerivative(bondLength, energyScale, parameters[1], firstGradient);
    double second = structure.getScaleSecondDerivative(bondLength, energyScale, parameters[1], secondGradient);
    if (gradient != null) {
      for (int paramNum = 0; paramNum < 2; paramNum++) {
        gradient[paramNum] = -bondLength * (firstGradient[paramNum] * second - first * secondGradient[paramNum]) / (second * second);
      }
    }
    return -bondLength * first / second;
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
}
