package quadenor.potential.functions.radial.terms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quadenor.potential.functions.parameters.ExponentialParameterOptimizer;
import quadenor.potential.functions.parameters.IonicStructure;
import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class ExponentialTermTest {

  @Test
  public void fittedRepulsionPutsThePrototypesNearTheirBondValenceDistances() {
    double rij = 1.5;
    double[] fit = ExponentialTerm.findParametersFromBV(rij, 0.52, 0.7);
    assertArrayEquals(fit, ExponentialTerm.findParametersFromBV(rij, 0.52, 0.7), 0);
    ExponentialParameterOptimizer optimizer = new ExponentialParameterOptimizer(ExponentialTerm.IONIC_STRUCTURES, rij);
    double[] parameters = {Math.log(fit[0]), fit[1]};
    // No single repulsion puts all seven at equilibrium: the best one leaves some too long and some
    // too short (by bond lengths in Angstroms), and it is a minimum in both ln A and beta.
    double[] residuals = optimizer.getResiduals(parameters);
    assertTrue(java.util.Arrays.stream(residuals).min().getAsDouble() < 0 && java.util.Arrays.stream(residuals).max().getAsDouble() > 0);
    assertTrue(java.util.Arrays.stream(residuals).allMatch(r -> Math.abs(r) < 0.2));
    double best = optimizer.new State(parameters).getValue();
    double[] gradient = optimizer.new State(parameters).getUnboundedGradient(null);
    assertEquals(0, gradient[0], 1E-4 * best);
    assertEquals(0, gradient[1], 1E-4 * best);
    assertTrue(optimizer.new State(new double[] {parameters[0] + 0.01, parameters[1]}).getValue() > best);
    assertTrue(optimizer.new State(new double[] {parameters[0] - 0.01, parameters[1]}).getValue() > best);

    // Two prototypes with bonds of valence 1/6 (rocksalt) and 1 (ReO3 type) fix both parameters:
    // each is at equilibrium where its bonds are rij - 0.37 ln(valence) long.
    IonicStructure rocksalt = ExponentialTerm.IONIC_STRUCTURES[0];
    IonicStructure reo3 = ExponentialTerm.IONIC_STRUCTURES[2];
    ExponentialParameterOptimizer.State state = new ExponentialParameterOptimizer(new IonicStructure[] {rocksalt, reo3}, rij).getMinState(new double[] {9, 6});
    double[] pair = state.getUnboundedParameters(new double[2]);
    double a = Math.exp(pair[0]);
    double bond = rij + 0.37 * Math.log(6);
    assertEquals(0, reo3.getScaleDerivative(rij, a, pair[1], null), 1E-6);
    assertEquals(0, rocksalt.getScaleDerivative(bond, a, pair[1], null), 1E-6);
    double energy = rocksalt.getEnergy(bond, a, pair[1]);
    assertTrue(rocksalt.getEnergy(bond * 0.99, a, pair[1]) > energy && rocksalt.getEnergy(bond * 1.01, a, pair[1]) > energy);
    // The scale derivatives are those of that energy
    double h = 1E-5;
    double first = rocksalt.getScaleDerivative(rij, a, 8, null);
    assertEquals((rocksalt.getEnergy(rij * (1 + h), a, 8) - rocksalt.getEnergy(rij * (1 - h), a, 8)) / (2 * h), first, 1E-6);
    assertEquals((rocksalt.getScaleDerivative(rij * (1 + h), a, 8, null) - rocksalt.getScaleDerivative(rij * (1 - h), a, 8, null)) / (2 * h) - first,
        rocksalt.getScaleSecondDerivative(rij, a, 8, null), 1E-5);
  }

  @Test
  public void repulsionBuiltFromAStructureIsShiftedToZeroAtTheCutoff() {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {4, 0, 0}), new Vector(new double[] {0, 4, 0}), new Vector(new double[] {0, 0, 4})});
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, CartesianBasis.getInstance()), Species.get("O2-"));
    Structure structure = new Structure(builder);
    ExponentialTerm term = new ExponentialTerm(1.5, Element.getElement("Li"), structure, new boolean[] {true});
    assertTrue(term.getValue(0, 1.0) > 1E-3);
    assertEquals(0, term.getValue(0, 1.5), 1E-12);
    // The shift is a constant, so the slope is still that of A exp(-b r)
    Structure.Site site = structure.getDefiningSite(0);
    double h = 1E-6;
    double slope = (term.getValue(0, 1.2 + h) - term.getValue(0, 1.2 - h)) / (2 * h);
    assertEquals(slope, term.getRadialDerivative(site, term.getValue(0, 1.2), 1.2), 1E-6 * Math.abs(slope));
  }
}
