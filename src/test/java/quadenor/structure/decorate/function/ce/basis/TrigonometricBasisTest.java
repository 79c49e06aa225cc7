/*
 * Checks TrigonometricBasis. With two states its first function takes -1 and +1. For 2 to 5 states
 * the uniform average over states of each product of functions is 1 for equal functions and 0
 * otherwise, including the product with the constant 1.
 */
package quadenor.structure.decorate.function.ce.basis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigonometricBasisTest {

  @Test
  public void siteFunctionsAreOrthonormalAndOrthogonalToTheConstant() {
    TrigonometricBasis basis = new TrigonometricBasis();
    assertEquals(-1, basis.getFunctionValue(0, 0, 2), 1E-12);
    assertEquals(1, basis.getFunctionValue(1, 0, 2), 1E-12);
    for (int numStates = 2; numStates <= 5; numStates++) {
      for (int f1 = -1; f1 < numStates - 1; f1++) {
        for (int f2 = 0; f2 < numStates - 1; f2++) {
          double average = 0;
          for (int state = 0; state < numStates; state++) {
            // f1 = -1 means the constant function, with value 1 in every state.
            double value1 = (f1 < 0) ? 1 : basis.getFunctionValue(state, f1, numStates);
            average += value1 * basis.getFunctionValue(state, f2, numStates) / numStates;
          }
          assertEquals(numStates + " states, functions " + f1 + ", " + f2, (f1 == f2) ? 1 : 0, average, 1E-12);
        }
      }
    }
  }
}
