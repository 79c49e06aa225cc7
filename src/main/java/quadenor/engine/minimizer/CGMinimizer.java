package quadenor.engine.minimizer;

import java.util.ArrayList;

import quadenor.engine.IContinuousFunctionState;

/**
 * Nonlinear conjugate-gradient minimizer (Polak-Ribiere with negative values of beta reset to
 * zero). Each iteration runs a line minimization along the search direction; the search restarts
 * along the steepest descent every n iterations and whenever the direction does not go downhill.
 * It stops when the gradient magnitude falls below the convergence, when a line search moves less
 * than the minimum allowed step, or after the maximum number of iterations.
 */
public class CGMinimizer {

  private final BrentLinearMinimizer m_LinearMinimizer = new BrentLinearMinimizer();

  private double m_InitialStep = 0.1;
  private double m_MinAllowedStep = 1E-10;
  private double m_GradMagConvergence = 1E-8;
  private int m_MaxIterations = 1000;

  private boolean m_RecordSteps = false;
  private IContinuousFunctionState[] m_Steps = new IContinuousFunctionState[0];
  private IContinuousFunctionState m_MinState;

  /**
   * Creates a minimizer with default settings.
   */
  public CGMinimizer() {
    m_LinearMinimizer.setInitialStep(m_InitialStep);
    m_LinearMinimizer.setMinAllowedStep(m_MinAllowedStep);
  }

  /**
   * Sets the trial step of the first line search (later ones start from the previous step length).
   *
   * @param step trial step length
   */
  public void setInitialStep(double step) {
    m_InitialStep = step;
    m_LinearMinimizer.setInitialStep(step);
  }

  /**
   * Minimization stops once a line search moves less than this.
   *
   * @param step minimum step length
   */
  public void setMinAllowedStep(double step) {
    m_MinAllowedStep = step;
    m_LinearMinimizer.setMinAllowedStep(step);
  }

  /**
   * Caps the length of any single move.
   *
   * @param step maximum step length
   */
  public void setMaxAllowedStep(double step) {
    m_LinearMinimizer.setMaxAllowedStep(step);
  }

  /**
   * Minimization stops once the gradient magnitude falls below this.
   *
   * @param value gradient magnitude convergence
   */
  public void setGradMagConvergence(double value) {
    m_GradMagConvergence = value;
  }

  /**
   * Sets the largest number of conjugate-gradient iterations per minimization.
   *
   * @param value maximum number of iterations
   */
  public void setMaxIterations(int value) {
    m_MaxIterations = value;
  }

  /**
   * If true, the states of each minimization are kept and returned by getSteps().
   *
   * @param value whether to record steps
   */
  public void recordSteps(boolean value) {
    m_RecordSteps = value;
  }

  /**
   * Returns the line minimizer used internally (not a copy), so its settings can be changed.
   *
   * @return ILinearMinimizer the line minimizer
   */
  public ILinearMinimizer getLinearMinimizer() {
    return m_LinearMinimizer;
  }

  /**
   * Returns the states of the most recent minimization when steps are recorded: the start, then
   * every accepted iterate, ending at the minimum. Empty when steps are not recorded.
   *
   * @return IContinuousFunctionState[] the steps
   */
  public IContinuousFunctionState[] getSteps() {
    return m_Steps.clone();
  }

  /**
   * Returns the lowest state found by the most recent minimization.
   *
   * @return IContinuousFunctionState the minimum state
   */
  public IContinuousFunctionState getMinimumState() {
    return m_MinState;
  }

  /**
   * Minimizes the function from the given state. New states are made by the state itself, so the
   * results have its class.
   *
   * @param start the starting state
   * @return IContinuousFunctionState the minimum state
   */
  public IContinuousFunctionState minimize(IContinuousFunctionState start) {
    ArrayList<IContinuousFunctionState> steps = new ArrayList<IContinuousFunctionState>();
    steps.add(start);
    IContinuousFunctionState state = start;
    int numParams = start.numParameters();
    double[] gradient = state.getUnboundedGradient(null);
    double[] direction = new double[numParams];
    double gradMagSq = dot(gradient, gradient);
    double trialStep = m_InitialStep;
    boolean steepest = true;
    int sinceRestart = 0;

    for (int iteration = 0; iteration < m_MaxIterations; iteration++) {
      if (!(Math.sqrt(gradMagSq) >= m_GradMagConvergence)) { break; }
      if (steepest || sinceRestart >= numParams || dot(direction, gradient) >= 0) {
        for (int i = 0; i < numParams; i++) { direction[i] = -gradient[i]; }
        steepest = true;
        sinceRestart = 0;
      }

      m_LinearMinimizer.setInitialStep(trialStep);
      IContinuousFunctionState newState = m_LinearMinimizer.minimize(state, direction);
      double stepLength = m_LinearMinimizer.getLastStepLength();

      if (newState == state) {
        // No progress along a conjugate direction: try the steepest descent before giving up.
        if (steepest) { break; }
        steepest = true;
        continue;
      }
      state = newState;
      steps.add(state);
      if (stepLength < m_MinAllowedStep) { break; }
      trialStep = stepLength;

      double[] newGradient = state.getUnboundedGradient(null);
      double newGradMagSq = dot(newGradient, newGradient);
      double beta = 0;
      for (int i = 0; i < numParams; i++) { beta += newGradient[i] * (newGradient[i] - gradient[i]); }
      beta = Math.max(0, beta / gradMagSq);
      for (int i = 0; i < numParams; i++) { direction[i] = -newGradient[i] + beta * direction[i]; }
      gradient = newGradient;
      gradMagSq = newGradMagSq;
      steepest = false;
      sinceRestart++;
    }
    m_LinearMinimizer.setInitialStep(m_InitialStep);
    m_MinState = state;
    m_Steps = m_RecordSteps ? steps.toArray(new IContinuousFunctionState[0]) : new IContinuousFunctionState[0];
    return state;
  }

  private static double dot(double[] a, double[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) { sum += a[i] * b[i]; }
    return sum;
  }
}
