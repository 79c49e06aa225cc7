/*
 * Parses atom lines of the form "label x y z" into coordinates and species, moves or rotates them,
 * and writes them back as strings in the same form. rotate turns the sites with Jama's singular
 * value decomposition. alignAxes runs alignX and then alignZ, which use a long and a short axis
 * found from pairwise distances. Both then shift every site by a vector built from the
 * atomic-weight-weighted centers before and after the rotation, as computed by
 * getDefiningCenterOfMass. center moves a second structure by the offset between two structures'
 * centers, mate builds a child from two parents, and sortX orders lines by x; the string methods
 * other than mate rewrite the array they are given and return that same array.
 */
import Jama.Matrix;
import Jama.SingularValueDecomposition;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.util.MSMath;

public class PrincipalAxesCrossover {

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}

	/**
	 * Only the first cluster.length / 2 lines (integer division) are read, rotated and rewritten;
	 * for 7 lines that is indices 0 to 2, and the other lines come back unchanged. Each line needs
	 * at least four space-separated tokens or parsing throws.
	 */
	public static String[] rotate(String[] cluster) {

		Coordinates[] coords = new Coordinates[cluster.length / 2];
		Species[] species = new Species[coords.length];

		for (int i = 0; i < coords.length; i++) {
			String[] split = cluster[i].split(" ");
			double[] xyz = new double[] { Double.parseDouble(split[1]),
					Double.parseDouble(split[2]), Double.parseDouble(split[3]) };
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
			species[i] = Species.get(split[0]);

		}
		// Center taken before rotating; it is paired with the center after rotating to build the
		// shift applied to every site.
		Coordinates oldCenterOfMass = getDefiningCenterOfMass(coords, species);

		// Each row holds one site's x, y and z, so A has cluster.length / 2 rows and 3 columns.
		double initialVals[][] = new double[cluster.length / 2][3];

		for (int i = 0; i < (cluster.length / 2); i++) {
			String[] split = cluster[i].split(" ");

			initialVals[i] = new double[] { Double.parseDouble(split[1]),
					Double.parseDouble(split[2]), Double.parseDouble(split[3]) };
		}

		Matrix A = new Matrix(initialVals);

		// Jama factors A as U·S·Vᵀ; multiplying every row by the transpose of the orthogonal 3×3 V
		// keeps the distance between any two sites.
		SingularValueDecomposition svd = A.svd();

		Matrix V = svd.getV();
		V = V.transpose();
		Matrix B = A.times(V);
		double[][] finalVals = B.getArray();

		// finalVals has one row per parsed site, so each Coordinates is replaced one to one.
		for (int i = 0; i < finalVals.length; i++) {
			double[] xyz = finalVals[i];
			coords[i] = new Coordinates(xyz, CartesianBasis.getInstance());
		}

		Coordinates newCenterOfMass = getDefiningCenterOfMass(coords, species);

		// Built from the new and the old center; the same vector moves every site, so the rotated
		// geometry is not changed by the shift.
		quadenor.location.Vector translationVector = new quadenor.location.Vector(
				newCenterOfMass, oldCenterOfMass);

		for (int i = 0; i < coords.length; i++) {
			double[] xyz = coords[i].translateBy(translationVector)
					.getCartesianArray();

			// The label comes again from the original line, so species text is kept exactly as
			// given, followed by the shifted coordinates joined with single spaces.
			String[] split = cluster[i].split(" ");
			cluster[i] = split[0] + " " + xyz[0] + " " + xyz[1] + " " + xyz[2];

		}

		return cluster;

	}

	/**
	 * Copies references by index: offspring[i] is clus1[i] below start and clus2[i] from start on,
	 * so for 5 lines indices 0 and 1 come from the first parent and 2 to 4 from the second. The
	 * second parent needs at least as many lines as the first, and neither parent is modified.
	 */
	public static String[] mate(String[][] twoStructures) {

		String[] offspring = new String[twoStructures[0].length];
		String[] clus1 = twoStructures[0];
		String[] clus2 = twoStructures[1];
		int numAtoms = clus1.length;

		// first half of the atoms from the first parent, the rest from the second
		int start = clus1.length / 2;
		for (int i = 0; i < start; i++) {
			offspring[i] = clus1[i];

		}
		for (int i = start; i < numAtoms; i++) {
			offspring[i] = clus2[i];
		}

		return offspring;

	}

	/**
	 * Bubble sort in place on the second token; swapping only when strictly greater keeps lines
	 * with equal x in their given order, and passes repeat until one makes no swap.
	 */
	public static String[] sortX(String[] clus) {

		boolean swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 0; i < clus.length - 1; i++) {
				String[] split1 = clus[i].split(" ");
				String[] split2 = clus[i + 1].split(" ");
				double x1 = Double.parseDouble(split1[1]);
				double x2 = Double.parseDouble(split2[1]);
				if (x1 > x2) {
					String temp = clus[i];
					clus[i] = clus[i + 1];
					clus[i + 1] = temp;
					swapped = true;
				}
			}
		}
		return clus;
	}

	/**
	 * The first structure is left as it is; each site of the second is moved by the vector built
	 * from its center to the first's center, and its line is rebuilt from Species.toString() and
	 * the moved coordinates.
	 */
	public static String[][] center(String[][] twoStructures) {

		Coordinates[] clusterCoords1 = new Coordinates[twoStructures[0].length];
		Coordinates[] clusterCoords2 = new Coordinates[twoStructures[1].length];
		Species[] clusterSpecies1 = new Species[clusterCoords1.length];
		Species[] clusterSpecies2 = new Species[clusterCoords2.length];
		for (int j = 0; j < twoStructures[0].length; j++) {
			String[] split = twoStructures[0][j].split(" ");
			clusterCoords1[j] = new Coordinates(new double[] {
					Double.parseDouble(split[1]), Double.parseDouble(split[2]),
					Double.parseDouble(split[3]) }, CartesianBasis
					.getInstance());
			clusterSpecies1[j] = Species.get(split[0]);

		}
		for (int j = 0; j < twoStructures[1].length; j++) {
			String[] split = twoStructures[1][j].split(" ");
			clusterCoords2[j] = new Coordinates(new double[] {
					Double.parseDouble(split[1]), Double.parseDouble(split[2]),
					Double.parseDouble(split[3]) }, CartesianBasis
					.getInstance());
			clusterSpecies2[j] = Species.get(split[0]);
		}

		Coordinates centerOfMass1 = getDefiningCenterOfMass(clusterCoords1,
				clusterSpecies1);
		Coordinates centerOfMass2 = getDefiningCenterOfMass(clusterCoords2,
				clusterSpecies2);

		quadenor.location.Vector translationVector = new quadenor.location.Vector(
				centerOfMass2, centerOfMass1);

		String[] cluster2 = new String[twoStructures[1].length];
		for (int i = 0; i < clusterCoords2.length; i++) {

			clusterCoords2[i] = clusterCoords2[i]
					.translateBy(translationVector);
			cluster2[i] = clusterSpecies2[i].toString() + " "
					+ clusterCoords2[i].cartCoord(0) + " "
					+ clusterCoords2[i].cartCoord(1) + " "
					+ clusterCoords2[i].cartCoord(2);

		}
		// Replaces the second entry of the caller's outer array, so the caller sees the moved
		// structure even without using the return value.
		twoStructures[1] = cluster2;

		return twoStructures;
	}

	/**
	 * Unlike rotate, every line is parsed and rewritten.
	 */
	public static String[] alignAxes(String[] cluster) {

		Coordinates[] coords = new Coordinates[cluster.length];
		Species[] species = new Species[coords.length];

		for (int j = 0; j < coords.length; j++) {
			String[] split = cluster[j].split(" ");
			coords[j] = new Coordinates(new double[] {
					Double.parseDouble(split[1]), Double.parseDouble(split[2]),
					Double.parseDouble(split[3]) }, CartesianBasis
					.getInstance());

			species[j] = Species.get(split[0]);

		}
		Coordinates oldCenterOfMass = getDefiningCenterOfMass(coords, species);

		// alignX must run first: alignZ only rotates about the x axis, which leaves each x
		// coordinate unchanged and so keeps what alignX produced.
		coords = alignX(coords);

		coords = alignZ(coords);

		Coordinates newCenterOfMass = getDefiningCenterOfMass(coords, species);

		quadenor.location.Vector translationVector = new quadenor.location.Vector(
				newCenterOfMass, oldCenterOfMass);

		for (int j = 0; j < coords.length; j++) {

			coords[j] = coords[j].translateBy(translationVector);
			cluster[j] = species[j].toString() + " "
					+ coords[j].cartCoord(0) + " " + coords[j].cartCoord(1)
					+ " " + coords[j].cartCoord(2);

		}

		return cluster;
	}

	/**
	 * Mean of positions weighted by each species' atomic weight; weights 1 and 3 at x = 0 and x =
	 * 4 give (0 + 12) / 4 = 3. species is matched to coords by index and needs at least as many
	 * entries.
	 */
	public static Coordinates getDefiningCenterOfMass(Coordinates[] coords,
			Species[] species) {

		double totalMass = 0;

		double[] comArray = new double[3];
		for (int i = 0; i < coords.length; i++) {

			double siteMass = species[i].getElement().getAtomicWeight();
			totalMass += siteMass;
			for (int j = 0; j < comArray.length; j++) {
				comArray[j] += coords[i].cartCoord(j) * siteMass;
			}
		}
		comArray = MSMath.arrayDivide(comArray, totalMass);
		return new Coordinates(comArray, CartesianBasis.getInstance());
	}

	/**
	 * Returns the vector from the long axis's midpoint to the site nearest it; on equal distances
	 * the first such site wins because the test is strict.
	 */
	public static Vector getShortAxis(Coordinates[] coords) {
		Vector longAxis = getLongAxis(coords);
		Coordinates midPoint = longAxis.getMidPoint();
		double minDistance = Double.POSITIVE_INFINITY;
		int index = 0;
		for (int i = 0; i < coords.length; i++) {

			double distance = midPoint.distanceFrom(coords[i]);
			if (distance < minDistance) {
				minDistance = distance;
				index = i;

			}
		}
		return new Vector(midPoint, coords[index]);

	}

	/**
	 * Scans every ordered pair and keeps the first pair at the largest distance; since (i, j) with
	 * i < j is met before (j, i), index1 is below index2 unless all distances are zero, when the
	 * vector runs from site 0 to itself.
	 */
	public static Vector getLongAxis(Coordinates[] coords) {

		double distances[][] = new double[coords.length][coords.length];
		double maxDistance = Double.NEGATIVE_INFINITY;
		int index1 = 0;
		int index2 = 0;
		for (int i = 0; i < coords.length; i++) {
			for (int j = 0; j < coords.length; j++) {
				distances[i][j] = coords[i].distanceFrom(coords[j]);
				distances[j][i] = distances[i][j];
				if (distances[i][j] > maxDistance) {
					maxDistance = distances[i][j];
					index1 = i;
					index2 = j;
				}
			}
		}
		Vector longAxis = new Vector(coords[index1], coords[index2]);
		return longAxis;
	}

	/**
	 * Rotates every site about the x axis through the coordinate origin, by an angle taken from
	 * the short axis's components, so x coordinates never change.
	 */
	public static Coordinates[] alignZ(Coordinates[] coords) {
		Vector shortAxis = getShortAxis(coords);
		shortAxis = shortAxis.unitVectorCartesian();
		// zDir and yDir point from the short axis's tail toward points offset only in z or only in
		// y, giving the +z and +y unit directions.
		double[] zDoubles = new double[] { shortAxis.getTail().cartesianCoord(0),
				shortAxis.getTail().cartesianCoord(1),
				shortAxis.getTail().cartesianCoord(2) + 2 };
		Vector zDir = new Vector(shortAxis.getTail(), new Coordinates(zDoubles,
				CartesianBasis.getInstance())).unitVectorCartesian();
		double[] yDoubles = new double[] { shortAxis.getTail().cartesianCoord(0),
				shortAxis.getTail().cartesianCoord(1) + 2,
				shortAxis.getTail().cartesianCoord(2) };
		Vector yDir = new Vector(shortAxis.getTail(), new Coordinates(yDoubles,
				CartesianBasis.getInstance())).unitVectorCartesian().unitVectorCartesian();

		// Angle between the short axis's y-z projection and z, with its sign taken from the short
		// axis's y component.
		double angle = Math.atan2(Math.abs(yDir.innerProductCartesian(shortAxis)),
				zDir.innerProductCartesian(shortAxis));

		if (yDir.innerProductCartesian(shortAxis) < 0)
			angle = -angle;
		// With the short axis along +y the angle is π/2, and the rotation below sends a site at
		// (0, 1, 0) to (0, 0, 1).
		for (int j = 0; j < coords.length; j++) {
			double x = coords[j].cartCoord(0);
			double y = coords[j].cartCoord(1);
			double z = coords[j].cartCoord(2);

			// rotation about x axis
			double x1 = x;
			double y1 = y * Math.cos(angle) - z * Math.sin(angle);
			double z1 = y * Math.sin(angle) + z * Math.cos(angle);

			double[] xyz = { x1, y1, z1 };
			coords[j] = new Coordinates(xyz, CartesianBasis.getInstance());
		}

		return coords;
	}

	/**
	 * Applies x' = x + k × x + k × (k × x) / (1 + dot) to every site about the origin, with k the
	 * unit long axis crossed with +x; this carries the long-axis direction onto +x.
	 */
	public static Coordinates[] alignX(Coordinates[] coords) {
		Vector longAxis = getLongAxis(coords);
		longAxis = longAxis.unitVectorCartesian();

		// Offset only in x, so xDir is the +x unit direction.
		double[] xDoubles = new double[] {
				longAxis.getTail().cartesianCoord(0) + .2,
				longAxis.getTail().cartesianCoord(1),
				longAxis.getTail().cartesianCoord(2) };

		Vector xDir = new Vector(longAxis.getTail(), new Coordinates(xDoubles,
				CartesianBasis.getInstance())).unitVectorCartesian();

		double dot = xDir.innerProductCartesian(longAxis);

		Vector perp = longAxis.crossProductCartesian(xDir);

		double u, v, w;

		u = perp.getCartesianDirection()[0];
		v = perp.getCartesianDirection()[1];
		w = perp.getCartesianDirection()[2];
		double theta = dot;

		// Needs dot > -1: a long axis pointing along -x makes the denominator zero. When dot is 1,
		// k is zero and every site stays where it was.
		double cosab = 1 / (theta + 1);

		// rotate every site about the axis (u, v, w) that carries the long axis onto x
		for (int j = 0; j < coords.length; j++) {
			// Example: a long axis along +y gives k = (0, 0, -1), dot 0 and cosab 1, and the
			// formulas below send (0, 1, 0) to (1, 0, 0).
			double x = coords[j].getCartesianArray()[0];
			double y = coords[j].getCartesianArray()[1];
			double z = coords[j].getCartesianArray()[2];

			double x1 = cosab * (y * v * u + z * w * u - x * (w * w + v * v))
					+ x + z * v - y * w;
			double y1 = cosab * (x * v * u + z * w * v - y * (w * w + u * u))
					+ y + x * w - z * u;
			double z1 = cosab * (x * w * u + y * w * v - z * (v * v + u * u))
					+ z + y * u - x * v;

			double[] xyz = { x1, y1, z1 };
			coords[j] = new Coordinates(xyz, CartesianBasis.getInstance());
		}

		return coords;
	}
}
