package quadenor.potential.functions;

import quadenor.engine.IContinuousFunctionState;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

/**
 * Minimizer state whose value is the squared gradient magnitude |grad f|^2 of a scalar field at
 * one point, so that its minima include the saddle points of the field. The parameters are the
 * Cartesian coordinates; the gradient of the value is 2 H grad f, with H the Hessian of the field.
 */
public class GradientMagWrapper implements IContinuousFunctionState {

  private final IScalarField m_Field;
  private final Coordinates m_Coords;
  private double[] m_FieldGradient;
  private double[][] m_FieldHessian;

  /**
   * Creates the state of the field at the given point.
   *
   * @param field the field
   * @param coords the point
   */
  public GradientMagWrapper(IScalarField field, Coordinates coords) {
    m_Field = field;
    m_Coords = coords;
  }

  /**
   * Returns the point of this state.
   *
   * @return Coordinates the point
   */
  public Coordinates getCurrentCoords() { return m_Coords; }

  /**
   * Returns the Hessian of the underlying field at the point of this state.
   *
   * @return double[][] the Hessian
   */
  public double[][] getScalarFieldHessian() {
    if (m_FieldHessian == null) {
      int numDims = numParameters();
      double[] gradient = new double[numDims];
      m_FieldHessian = new double[numDims][numDims];
      m_Field.addValueAndDerivatives(m_Coords, gradient, m_FieldHessian);
      m_FieldGradient = gradient;
    }
    double[][] returnArray = new double[m_FieldHessian.length][];
    for (int row = 0; row < returnArray.length; row++) { returnArray[row] = m_FieldHessian[row].clone(); }
    return returnArray;
  }

  public int numParameters() { return m_Coords.getCartesianArray().length; }

  public double[] getUnboundedParameters(double[] template) {
    return ScalarFieldWrapper.fill(template, m_Coords.getCartesianArray());
  }

  public double[] getUnboundedGradient(double[] template) {
    double[][] hessian = getScalarFieldHessian();
    double[] returnArray = new double[hessian.length];
    for (int row = 0; row < hessian.length; row++) {
      for (int col = 0; col < hessian.length; col++) { returnArray[row] += 2 * hessian[row][col] * m_FieldGradient[col]; }
    }
    return ScalarFieldWrapper.fill(template, returnArray);
  }

  public IContinuousFunctionState setUnboundedParameters(double[] parameters) {
    return new GradientMagWrapper(m_Field, new Coordinates(parameters, CartesianBasis.getInstance()));
  }

  public double getValue() {
    if (m_FieldGradient == null) { m_FieldGradient = m_Field.getGradient(m_Coords); }
    double value = 0;
    for (int dim = 0; dim < m_FieldGradient.length; dim++) { value += m_FieldGradient[dim] * m_FieldGradient[dim]; }
    return value;
  }
}
