import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

public class PlaneMain {

	static double X0;
	static double Y0;
	static double Z0;
	static double A;
	static double B;
	static double C;

	public static void main(String[] args) {
		PlaneMain(args);
	}

	public static void PlaneMain(String[] args) {

		double edgeLength = 20;

		// Define center of mass. Set to center of simulation volume.
		double[] centerDoubles = { edgeLength / 2, edgeLength / 2, edgeLength / 2 };
		Coordinates centerOfMass = new Coordinates(centerDoubles, CartesianBasis.getInstance());

		// Create arrays for coordinates and species
		Coordinates[] coords = new Coordinates[1000];
		Species[] species = new Species[coords.length];

		// Counter for finding points
		int setsFound = 0;
		
		// Initialize plane
		constructPlane(centerOfMass);
		
		// Find coordinates in plane.
		while (setsFound < coords.length) {
			double y = edgeLength * Math.random();
			double z = edgeLength * Math.random();
			// Solves the plane equation for x, so (x, y, z) lies on the plane through (X0, Y0,
			// Z0). This requires A to be nonzero.
			double x = -(B * (y - Y0) + C * (z - Z0)) / A + X0;
			// Points whose x falls outside (0, 20) are dropped and redrawn. The loop stops once
			// 1000 points are accepted.
			if (A * (x - X0) + B * (y - Y0) + C * (z - Z0) == 0 && (x < 20) && (x > 0)) {
				double[] coordDoubles = { x, y, z };
				coords[setsFound] = new Coordinates(coordDoubles, CartesianBasis.getInstance());
				species[setsFound] = Species.aluminum;
				setsFound++;
			}
		}

		StructureBuilder builder = new StructureBuilder();
		builder.addSites(coords, species);
		
		double[] edgeX = {edgeLength, 0, 0};
		double[] edgeY = {0, edgeLength, 0};
		double[] edgeZ = {0, 0, edgeLength};
		Vector a = new Vector(edgeX);
		Vector b = new Vector(edgeY);
		Vector c = new Vector(edgeZ);
		Vector[] cellVectors = {a , b , c};
		builder.setCellVectors(cellVectors);
		
		POSCAR poscar = new POSCAR(builder);
		String path = "/Users/someuser/Documents/Research/Input/GA structures/Al/plane.vasp";
		poscar.writeFile(path);

	}

	/**
	 * Constructs a random normalized plane that passes through the center of mass
	 * of the cluster.
	 * 
	 * @param centerOfMass
	 */
	private static void constructPlane(Coordinates centerOfMass) {
		// List of +/- options to ensure normals are on +/- sides.
		int[] choices = { -1, 1 };

		// Take x value of center of mass.
		X0 = centerOfMass.cartCoord(0);

		// Take y value of center of mass.
		Y0 = centerOfMass.cartCoord(1);

		// Take z value of center of mass.
		Z0 = centerOfMass.cartCoord(2);
		
		// Starting with b = c = 1 makes the squared norm at least 2. This forces at least one loop
		// pass, and the loop is the only place that sets A, B and C.
		double a = Math.random();
		double b = 1;
		double c = 1;

		boolean isZero = a*a + b*b + c*c == 0;
		boolean lessOne = a*a + b*b + c*c <= 1;
		// Draw random normals until one lies within the unit sphere and is non-zero.
		while (!lessOne || isZero) {
			a = Math.random();
			// a is never negative, but b and c get a random sign.
			b = Math.random() * choices[(int) Math.floor(Math.random() * choices.length)];
			c = Math.random() * choices[(int) Math.floor(Math.random() * choices.length)];
			// Dividing by the norm makes (A, B, C) a unit normal.
			A = a / Math.sqrt(a*a + b*b + c*c);
			B = b / Math.sqrt(a*a + b*b + c*c);
			C = c / Math.sqrt(a*a + b*b + c*c);
			lessOne = a*a + b*b + c*c <= 1;
			isZero = a*a + b*b + c*c == 0;
		}
			
		
	}

}
