package quadenor.potential.functions;

import quadenor.engine.IContinuousFunctionState;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

/**
 * Minimizer state for a scalar field at one point: the parameters are the Cartesian coordinates,
 * the value is the field and the gradient is the field's gradient. Both are computed on first use.
 */
public class ScalarFieldWrapper implements IContinuousFunctionState {

  private final IScalarField m_Field;
  private final Coordinates m_Coords;
  private double m_Value = Double.NaN;
  private double[] m_Gradient;

  /**
   * Creates the state of the field at the given point.
   *
   * @param field the field
   * @param coords the point
   */
  public ScalarFieldWrapper(IScalarField field, Coordinates coords) {
    m_Field = field;
    m_Coords = coords;
  }

  /**
   * Returns the point of this state.
   *
   * @return Coordinates the point
   */
  public Coordinates getCurrentCoords() { return m_Coords; }

  public int numParameters() { return m_Coords.getCartesianArray().length; }

  public double[] getUnboundedParameters(double[] template) {
    return fill(template, m_Coords.getCartesianArray());
  }

  public double[] getUnboundedGradient(double[] template) {
    if (m_Gradient == null) { m_Gradient = m_Field.getGradient(m_Coords); }
    return fill(template, m_Gradient);
  }

  public IContinuousFunctionState setUnboundedParameters(double[] parameters) {
    return new ScalarFieldWrapper(m_Field, new Coordinates(parameters, CartesianBasis.getInstance()));
  }

  public double getValue() {
    if (Double.isNaN(m_Value)) { m_Value = m_Field.getValue(m_Coords); }
    return m_Value;
  }

  static double[] fill(double[] template, double[] values) {
    if (template == null) { return values.clone(); }
    System.arraycopy(values, 0, template, 0, values.length);
    return template;
  }
}
