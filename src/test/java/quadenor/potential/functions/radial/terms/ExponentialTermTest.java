package quadenor.potential.functions.radial.terms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.potential.functions.parameters.ExponentialParameterOptimizer;
import quadenor.potential.functions.parameters.IonicStructure;

public class ExponentialTermTest {

  @Test
  public void fittedRepulsionBalancesThePrototypes() {
    double rij = 1.5;
    double[] fit = ExponentialTerm.findParametersFromBV(rij, 0.52, 0.7);
    assertArrayEquals(fit, ExponentialTerm.findParametersFromBV(rij, 0.52, 0.7), 0);
    ExponentialParameterOptimizer optimizer = new ExponentialParameterOptimizer(ExponentialTerm.IONIC_STRUCTURES, rij);
    double[] parameters = {Math.log(fit[0]), fit[1]};
    // No single repulsion puts all seven at equilibrium: the best one leaves some pushed outwards
    // and some pulled inwards, and changing A either way only worsens the mean squared force.
    double[] residuals = optimizer.getResiduals(parameters);
    assertTrue(java.util.Arrays.stream(residuals).min().getAsDouble() < 0 && java.util.Arrays.stream(residuals).max().getAsDouble() > 0);
    double best = optimizer.new State(parameters).getValue();
    assertEquals(0, optimizer.new State(parameters).getUnboundedGradient(null)[0], 1E-6 * best);
    assertTrue(optimizer.new State(new double[] {parameters[0] + 0.01, parameters[1]}).getValue() > best);
    assertTrue(optimizer.new State(new double[] {parameters[0] - 0.01, parameters[1]}).getValue() > best);
    assertTrue(optimizer.new State(new double[] {parameters[0], parameters[1] * 1.1}).getValue() > best * (1 - 2E-3));

    // A single prototype (rocksalt) is put exactly at equilibrium at the bond length rij
    IonicStructure rocksalt = ExponentialTerm.IONIC_STRUCTURES[0];
    ExponentialParameterOptimizer.State state = new ExponentialParameterOptimizer(new IonicStructure[] {rocksalt}, rij).getMinState(new double[] {9, 6});
    double[] single = state.getUnboundedParameters(new double[2]);
    double a = Math.exp(single[0]);
    assertEquals(0, rocksalt.getScaleDerivative(rij, a, single[1], null), 1E-9);
    double energy = rocksalt.getEnergy(rij, a, single[1]);
    assertTrue(rocksalt.getEnergy(rij * 0.99, a, single[1]) > energy && rocksalt.getEnergy(rij * 1.01, a, single[1]) > energy);
    // The scale derivative is the derivative of that energy
    double h = 1E-5;
    assertEquals((rocksalt.getEnergy(rij * (1 + h), a, 8) - rocksalt.getEnergy(rij * (1 - h), a, 8)) / (2 * h), rocksalt.getScaleDerivative(rij, a, 8, null), 1E-6);
  }
}
