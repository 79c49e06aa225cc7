/*
 * Checks ANDBasis site-function values through a one-site ClusterGroup allowing vacancy, Li and
 * Na. The vacancy gives 0, Li gives 1 for function 0 and Na gives 1 for function 1, and the basis
 * reports itself as not orthogonal.
 */
package quadenor.structure.decorate.function.ce.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;

public class ANDBasisTest {

  @Test
  public void occupationValuesThroughAClusterGroup() {
    Species[] allowed = {Species.getVacancy(), Species.get("Li"), Species.get("Na")};
    ClusterGroup point = new ClusterGroup(1, new Coordinates[][] {{new Coordinates(new double[3], CartesianBasis.getInstance())}},
        new Species[][] {allowed}, new int[][] {{0}, {1}}, new ANDBasis());
    assertEquals(0, point.getSiteFunctionValue(0, Species.getVacancy(), 0), 0);
    assertEquals(1, point.getSiteFunctionValue(0, Species.get("Li"), 0), 0);
    assertEquals(1, point.getSiteFunctionValue(0, Species.get("Na"), 1), 0);
    assertFalse(new ANDBasis().isOrthogonal());
  }
}
