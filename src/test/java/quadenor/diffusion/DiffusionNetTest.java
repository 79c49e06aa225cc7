/*
 * Builds DiffusionNet objects from two sources and checks their sites, hops, orbits, barriers,
 * paths, lookups and marker structures. One net comes from an analytic cosine field sampled onto a
 * grid. It is built once in buildGridNet and shared through static fields. The others come from
 * folders of VASP NEB output for Li in a simple-cubic O host. makeNEBFolder writes these into a
 * per-test TemporaryFolder through writeHop and writePOSCAR, with either one or two hops.
 */
package quadenor.diffusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadenor.Species;
import quadenor.io.clusterexpansion.PRIM;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.potential.grid.GridTemplate;
import quadenor.potential.grid.GriddedScalarField;
import quadenor.potential.grid.IGridableScalarField;
import quadenor.potential.grid.ScalarGrid;
import quadenor.structure.BravaisLattice;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class DiffusionNetTest {

  /**
   * f = -sum_i A_i cos(2 pi x_i / L_i) in an orthorhombic 3 x 4 x 5 cell: one minimum per cell (at the
   * corner, value -4.5) and saddles at the face centres, barriers 2 A_i = 2, 3 and 4.
   */
  private static class CosineField implements IGridableScalarField {
    /**
     * L holds the cell length and A the amplitude per Cartesian axis. The minimum is -(1 + 1.5 +
     * 2) = -4.5. The x face centre has -(-1) - 1.5 - 2 = -2.5, a barrier of 2 A_x = 2.
     */
    static final double[] L = {3, 4, 5};
    static final double[] A = {1, 1.5, 2};
    final SpaceGroup m_SpaceGroup;

    CosineField(SpaceGroup spaceGroup) { m_SpaceGroup = spaceGroup; }

    /**
     * Overwrites gradient and hessian rather than adding to them, and returns the value. The
     * Hessian is diagonal because each term depends on one coordinate: d/dx of -A cos(kx) is A k
     * sin(kx), and the second derivative is A k^2 cos(kx).
     */
    public double addValueAndDerivatives(Coordinates coords, double[] gradient, double[][] hessian) {
      double[] x = coords.getCartesianArray();
      double value = 0;
      for (int i = 0; i < 3; i++) {
        double k = 2 * Math.PI / L[i];
        value -= A[i] * Math.cos(k * x[i]);
        gradient[i] = A[i] * k * Math.sin(k * x[i]);
        // Clears the whole row so that off-diagonal entries in a reused array end up zero.
        Arrays.fill(hessian[i], 0);
        hessian[i][i] = A[i] * k * k * Math.cos(k * x[i]);
      }
      return value;
    }

    /**
     * getValue, getGradient and getHessian each run the full evaluation with scratch arrays and
     * keep only the part they return.
     */
    public double getValue(Coordinates coords) { return addValueAndDerivatives(coords, new double[3], new double[3][3]); }

    public double[] getGradient(Coordinates coords) {
      double[] gradient = new double[3];
      addValueAndDerivatives(coords, gradient, new double[3][3]);
      return gradient;
    }

    public double[][] getHessian(Coordinates coords) {
      double[][] hessian = new double[3][3];
      addValueAndDerivatives(coords, new double[3], hessian);
      return hessian;
    }

    public SpaceGroup getSpaceGroup() { return m_SpaceGroup; }

    /**
     * grids[0] receives the value and grids[dim] receives gradient component dim - 1. The scratch
     * arrays can be reused across points because each evaluation overwrites them.
     */
    public void addToGrids(ScalarGrid[] grids) {
      GridTemplate template = grids[0].getTemplate();
      double[] gradient = new double[3];
      double[][] hessian = new double[3][3];
      for (int index = 0; index < template.numGridPoints(); index++) {
        grids[0].addValue(index, addValueAndDerivatives(template.getCoordinates(index), gradient, hessian));
        for (int dim = 1; dim < grids.length; dim++) {
          grids[dim].addValue(index, gradient[dim - 1]);
        }
      }
    }
  }

  @Rule
  public TemporaryFolder m_Temp = new TemporaryFolder();

  private static CosineField s_Field;
  private static DiffusionNet s_GridNet;

  @BeforeClass
  public static void buildGridNet() {
    StructureBuilder builder = new StructureBuilder();
    // The 3 x 4 x 5 orthorhombic host matches the field's periods L, so the field repeats exactly
    // with the lattice.
    builder.setCellVectors(new Vector[] {cart(3, 0, 0), cart(0, 4, 0), cart(0, 0, 5)});
    builder.addSite(new Coordinates(new double[3], CartesianBasis.getInstance()), Species.get("O"));
    Structure host = new Structure(builder);
    s_Field = new CosineField(host.getDefiningSpaceGroup());
    // The net sees only the gridded samples, not s_Field itself, so the checks below allow a 1E-3
    // tolerance.
    s_GridNet = new DiffusionNet(new GriddedScalarField(new GridTemplate(host.getDefiningLattice(), 0.25), s_Field));
  }

  private static Vector cart(double x, double y, double z) { return new Vector(new double[] {x, y, z}); }

  @Test
  public void gridNetHasSitesOnMinimaAndBarriersAtSaddles() {
    BravaisLattice lattice = s_GridNet.getSpaceGroup().getLattice();
    Coordinates origin = new Coordinates(new double[3], CartesianBasis.getInstance());
    // One minimum per cell gives a single site.
    assertEquals(1, s_GridNet.numSites());
    DiffusionNet.Site site = s_GridNet.getSite(0);
    assertTrue(lattice.areTranslationallyEquivalent(site.getCoordinates(), origin, 1E-3));
    assertEquals(-4.5, site.getValue(), 1E-6);
    // One hop per face-centre saddle, each its own orbit, barriers 2 A_i over the site
    assertEquals(3, s_GridNet.numHops());
    assertEquals(3, s_GridNet.numHopOrbits());
    for (int hopNum = 0; hopNum < s_GridNet.numHops(); hopNum++) {
      DiffusionNet.Hop hop = s_GridNet.getHop(hopNum);
      Coordinates saddle = hop.getBarrierCoords();
      double[] hopVector = hop.getHopVector(0).getCartesianDirection();
      // Each hop vector lies along one axis with length L_i of at least 3, so the component whose
      // magnitude exceeds 1 identifies that axis.
      int axis = Math.abs(hopVector[0]) > 1 ? 0 : Math.abs(hopVector[1]) > 1 ? 1 : 2;
      assertEquals(CosineField.L[axis], hop.getHopVector(0).length(), 1E-3);
      assertEquals(s_Field.getValue(saddle), hop.getBarrierValue(), 1E-3);
      // Both ends of each hop are the same site, so the activation barrier is 2 A_i from either
      // end.
      assertEquals(2 * CosineField.A[axis], hop.getActivationBarrier(0), 1E-3);
      assertEquals(2 * CosineField.A[axis], hop.getActivationBarrier(1), 1E-3);
    }
  }

  @Test
  public void pathQueriesFollowTheLowestBarriers() {
    // Grid net: both paths cross the cell along x, over the lowest saddle
    DiffusionNet.Path fast = s_GridNet.getFastDiffusionPath();
    DiffusionNet.Path likely = s_GridNet.getLikelyDiffusionPath();
    for (DiffusionNet.Path path : new DiffusionNet.Path[] {fast, likely}) {
      // The lowest saddle sits on x with a barrier of 2 A_x = 2, and the path crosses one cell
      // length, 3, along x.
      assertEquals(2.0, path.getValueSpan(), 1E-3);
      assertEquals(3.0, Math.abs(path.getPathVector(0).getCartesianDirection()[0]), 1E-3);
      assertEquals(3.0, path.getPathVector(0).length(), 1E-3);
    }
    Coordinates[] trajectory = likely.getTrajectory(0.5);
    // The trajectory's first and last points lie a full cell length apart.
    assertEquals(3.0, trajectory[0].distanceFrom(trajectory[trajectory.length - 1]), 1E-3);

    // NEB net with two site orbits: asking for the fast path first must not change the likely one
    DiffusionNet net = new DiffusionNet(makeNEBFolder(true).getPath());
    DiffusionNet.Site stable = net.getMostStableSite();
    // The face-centre sites at -10 eV are the most stable.
    assertEquals(-10.0, stable.getValue(), 1E-9);
    net.getFastDiffusionPath();
    DiffusionNet.Path path = net.getLikelyDiffusionPath();
    assertSame(stable, path.getInitialSite());
    // The face-to-face barrier of -9.7 above -10 gives a span of 0.3, below the route through the
    // body centre.
    assertEquals(0.3, path.getValueSpan(), 1E-6);
    // Point 0 is the start of the traced trajectory, next to point 1, not the site's home image
    assertEquals(0, path.getTrajectoryPoint(0).distanceFrom(path.getEndPoint(0)), 1E-9);
    // It ends on an image of its start, a lattice vector away
    Coordinates end = stable.getCoordinates().translateBy(path.getPathVector(0));
    // The shortest lattice vector of the a = 4 host is 4 long. A length above 3.9 therefore shows
    // the path reaches another image rather than returning to its start.
    assertTrue(path.getPathVector(0).length() > 3.9);
    assertTrue(net.getSpaceGroup().getLattice().areTranslationallyEquivalent(stable.getCoordinates(), end, 1E-6));
    // From the less stable body-centre site the path leaves over the face-to-body barrier
    DiffusionNet.Site bodyCentre = net.getSampleSiteForOrbit(1 - stable.getOrbit());
    DiffusionNet.Path fromBody = net.getMinEnergyPath(bodyCentre);
    assertSame(bodyCentre, fromBody.getInitialSite());
    assertEquals(fromBody.getHop(0).getBarrierValue(), fromBody.getMaxValue(), 1E-9);
    // The highest image of the face-to-body hop is -9.3, and the interpolated peak rises a little
    // past it.
    assertTrue(fromBody.getMaxValue() > -9.3);
  }

  @Test
  public void vaspNetReadsBarriersFromTheImages() {
    File root = makeNEBFolder(true);
    DiffusionNet net = new DiffusionNet(root.getPath());
    // 3 face centres at -10 eV and the body centre at -9.8 eV; 12 face-to-face and 6 face-to-body hops
    assertEquals(4, net.numSites());
    assertEquals(2, net.numSiteOrbits());
    assertEquals(18, net.numHops());
    assertEquals(2, net.numHopOrbits());
    for (int hopNum = 0; hopNum < net.numHops(); hopNum++) {
      DiffusionNet.Hop hop = net.getHop(hopNum);
      // Face-to-face hops form the orbit of 12 and face-to-body hops the orbit of 6.
      if (net.getHopsInOrbit(hop.getOrbitNum()).length == 12) {
        // The face-to-face image energies are symmetric, with their peak of -9.7 on the middle
        // image. The exact match means the final F of each stdout is read: E0 (-9.699) or the
        // first step (-9.65) would miss the 1E-9 tolerance.
        assertEquals(-9.7, hop.getBarrierValue(), 1E-9);
        assertEquals(0.3, hop.getActivationBarrier(0), 1E-9);
      } else {
        // Spline peak through -10, -9.4, -9.3, -9.4, -9.8: a little above the highest image
        assertTrue(hop.getBarrierValue() > -9.3 && hop.getBarrierValue() < -9.25);
        // The index chosen is that of the body-centre end. When site 0 is a face centre (below
        // -9.9), the body centre is site 1. getActivationBarrier(i) is thus the barrier minus site
        // i's energy, here barrier + 9.8.
        assertEquals(hop.getBarrierValue() + 9.8, hop.getActivationBarrier(hop.getSite(0).getValue() < -9.9 ? 1 : 0), 1E-9);
      }
    }
  }

  @Test
  public void vaspFolderMissingAnImageFileFails() {
    File root = makeNEBFolder(false);
    // Deleting the stdout of hop1's middle image leaves that image with no energy.
    new File(root, "hop1/02/stdout").delete();
    try {
      new DiffusionNet(root.getPath());
      fail();
    } catch (RuntimeException e) {
      assertEquals("Error building hops from VASP output.", e.getMessage());
    }
  }

  @Test
  public void lookupQueriesFindSitesHopsAndOrbits() {
    DiffusionNet net = new DiffusionNet(makeNEBFolder(true).getPath());
    BravaisLattice lattice = net.getSpaceGroup().getLattice();
    for (int siteNum = 0; siteNum < net.numSites(); siteNum++) {
      DiffusionNet.Site site = net.getSite(siteNum);
      // (4, 0, -4) is a lattice vector of the a = 4 host, so the lookup must return the very same
      // Site object for the translated image.
      Coordinates image = site.getCoordinates().translateBy(cart(4, 0, -4));
      assertSame(site, net.getSite(image));
      assertTrue(Arrays.asList(net.getSitesInOrbit(net.getOrbitForSite(siteNum))).contains(site));
    }
    for (int hopNum = 0; hopNum < net.numHops(); hopNum++) {
      DiffusionNet.Hop hop = net.getHop(hopNum);
      // Each barrier point belongs to exactly one hop, and that hop is found again after a lattice
      // translation.
      DiffusionNet.Hop[] atBarrier = net.getHops(hop.getBarrierCoords().translateBy(cart(0, 4, 0)));
      assertEquals(1, atBarrier.length);
      assertSame(hop, atBarrier[0]);
      // The sites of a hop lie one hop vector apart, up to a lattice translation
      Coordinates end = hop.getSite(0).getCoordinates().translateBy(hop.getHopVector(0));
      assertTrue(lattice.areTranslationallyEquivalent(end, hop.getSite(1).getCoordinates(), 1E-6));
    }
    // Cartesian (1, 1, 1) is direct (0.25, 0.25, 0.25). That point is on no site, so the lookup
    // yields null.
    assertEquals(null, net.getSite(new Coordinates(new double[] {1, 1, 1}, CartesianBasis.getInstance())));
  }

  @Test
  public void populateStructureWritesMarkerAtoms() throws IOException {
    File root = makeNEBFolder(false);
    DiffusionNet net = new DiffusionNet(root.getPath());
    Structure host = new Structure(new PRIM(root + "/empty/CONTCAR"));
    // Sites are marked with Li and hops with F. Writing and re-reading through POSCAR checks that
    // the markers survive file output.
    Structure marked = net.populateStructure(host, Species.get("Li"), Species.get("F"), null, false, 0.5);
    File file = new File(root, "net.vasp");
    new POSCAR(marked).writeFile(file.getPath());
    Structure read = new Structure(new PRIM(file.getPath()));
    int[] counts = new int[3];
    for (int siteNum = 0; siteNum < read.numDefiningSites(); siteNum++) {
      String symbol = read.getSiteSpecies(siteNum).getElementSymbol();
      // Any element other than O, Li or F gives index -1 and fails with an exception.
      counts[Arrays.asList("O", "Li", "F").indexOf(symbol)]++;
    }
    assertEquals(Arrays.toString(new int[] {1, net.numSites(), net.numHops()}), Arrays.toString(counts));
    // Colour-coded: every trajectory point of every hop, in elements not in the host
    Structure coded = net.populateStructure(host, 1.0);
    int numPoints = 0;
    for (int hopNum = 0; hopNum < net.numHops(); hopNum++) {
      numPoints += net.getHop(hopNum).numTrajectoryPoints();
    }
    // The coded structure holds one host O plus one site for each trajectory point of every hop.
    assertEquals(1 + numPoints, coded.numDefiningSites());
  }

  /**
   * Writes the output of VASP NEB runs for Li in a simple-cubic O host (a = 4 A): a hop between face
   * centres (image energies -10, -9.9, -9.7, -9.9, -10 eV) and, if asked, one from a face centre to
   * the body centre (-10, -9.4, -9.3, -9.4, -9.8 eV).
   */
  private File makeNEBFolder(boolean withBodyCentre) {
    try {
      File root = m_Temp.newFolder();
      new File(root, "empty").mkdir();
      // empty/CONTCAR holds the bare host, which populateStructureWritesMarkerAtoms reads as its
      // host structure.
      writePOSCAR(new File(root, "empty/CONTCAR"), null);
      writeHop(new File(root, "hop1"), new double[] {.5, .5, 0}, new double[] {.5, 0, .5}, new double[] {-10, -9.9, -9.7, -9.9, -10});
      if (withBodyCentre) {
        writeHop(new File(root, "hop2"), new double[] {.5, .5, 0}, new double[] {.5, .5, .5}, new double[] {-10, -9.4, -9.3, -9.4, -9.8});
      }
      return root;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static void writeHop(File hopDir, double[] start, double[] end, double[] energies) throws IOException {
    for (int image = 0; image < energies.length; image++) {
      // With 5 energies, images 0 to 4 sit at t = 0, 0.25, 0.5, 0.75 and 1 along a straight line
      // in direct coordinates.
      double t = image / (energies.length - 1.0);
      double[] li = new double[3];
      for (int i = 0; i < 3; i++) {
        li[i] = start[i] + t * (end[i] - start[i]);
      }
      // Image folders get two-digit names, 00 to 04.
      File dir = new File(hopDir, String.format("%02d", image));
      dir.mkdirs();
      writePOSCAR(new File(dir, "POSCAR.nopert.neb"), li);
      writePOSCAR(new File(dir, "CONTCAR"), li);
      try (PrintWriter out = new PrintWriter(new File(dir, "stdout"))) {
        out.println(" running on    4 total cores");
        out.println("DAV:   1     0.123456E+02    0.12345E+02   -0.45678E+03   120   0.123E+02");
        // Two ionic steps are written. The first is 0.05 eV above the image energy. On the last, F
        // equals the image energy and E0 is 0.001 above it.
        out.printf("   1 F= %.8E E0= %.8E  d E =-.1E+00%n", energies[image] + 0.05, energies[image] + 0.05);
        out.printf("   2 F= %.8E E0= %.8E  d E =-.5E-01%n", energies[image], energies[image] + 0.001);
        out.println(" reached required accuracy - stopping structural energy minimisation");
      }
    }
    // The hop folder also keeps the two end structures, with Li at start and at end.
    writePOSCAR(new File(hopDir, "initialCONTCAR"), start);
    writePOSCAR(new File(hopDir, "finalCONTCAR"), end);
  }

  /** A VASP 5 CONTCAR of the host, with Li at the given direct coordinates unless null. */
  private static void writePOSCAR(File file, double[] li) throws IOException {
    try (PrintWriter out = new PrintWriter(file)) {
      // In VASP 5 order, Li is listed before O when present, so its coordinate row comes first.
      out.println(li == null ? "O1" : "Li1 O1");
      out.println("   1.00000000000000");
      // A single println with embedded newlines writes the three rows of the 4 A cubic cell.
      out.println("     4.0 0.0 0.0\n     0.0 4.0 0.0\n     0.0 0.0 4.0");
      out.println(li == null ? "   O\n     1" : "   Li   O\n     1     1");
      out.println("Direct");
      if (li != null) {
        out.printf("  %.16f  %.16f  %.16f%n", li[0], li[1], li[2]);
      }
      out.println("  0.0 0.0 0.0");
      // After a blank line comes one zero row per atom (one or two), the velocity block a CONTCAR
      // carries.
      out.println();
      for (int atom = li == null ? 1 : 0; atom < 2; atom++) {
        out.println("  0.00000000E+00  0.00000000E+00  0.00000000E+00");
      }
    }
  }
}
