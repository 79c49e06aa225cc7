/*
 * Places boron atoms in the plane z = 0, with nearest neighbours twice boron's atomic radius
 * apart. It puts them in a cubic cell with edges of 10 and writes the result as a POSCAR file at a
 * fixed path. All coordinates are Cartesian.
 */
import quadenor.Element;
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

public class StructureGenerator {
	
	public static void main (String[] args) {
		double r = Element.boron.getAtomicRadius();
		// The rows drop in y by 2r·sin 60°, which is √3·r, and neighbouring rows are offset in x
		// by 2r·cos 60°, which is r. Points in adjacent rows are therefore 2r apart: (0,0) to
		// (r,−√3r) gives sqrt(r²+3r²) = 2r. That makes a triangular net of 21 sites in five rows.
		double[][] values = {

				{0, 0, 0},
				{2*r, 0, 0},
				{4*r, 0, 0},
				
				{-2*r*Math.cos(Math.toRadians(60)), -2*r*Math.sin(Math.toRadians(60)), 0},
				{-2*r + -2*r*Math.cos(Math.toRadians(60)), -2*r*Math.sin(Math.toRadians(60)), 0},
				
				{2*r*Math.cos(Math.toRadians(60)), -2*r*Math.sin(Math.toRadians(60)), 0},
				{2*r + 2*r*Math.cos(Math.toRadians(60)), -2*r*Math.sin(Math.toRadians(60)), 0},
				{4*r + 2*r*Math.cos(Math.toRadians(60)), -2*r*Math.sin(Math.toRadians(60)), 0},
				
				{0, -2*Math.sqrt(3)*r, 0},
				{-2*r, -2*Math.sqrt(3)*r, 0},
				{4*r, -2*Math.sqrt(3)*r, 0}, //only to column 5
				{6*r, -2*Math.sqrt(3)*r, 0},
				
				{-2*r*Math.cos(Math.toRadians(60)), -6*r*Math.sin(Math.toRadians(60)), 0},
				
				{2*r*Math.cos(Math.toRadians(60)), -6*r*Math.sin(Math.toRadians(60)), 0},
				{2*r + 2*r*Math.cos(Math.toRadians(60)), -6*r*Math.sin(Math.toRadians(60)), 0},
				{4*r + 2*r*Math.cos(Math.toRadians(60)), -6*r*Math.sin(Math.toRadians(60)), 0},
				{6*r + 2*r*Math.cos(Math.toRadians(60)), -6*r*Math.sin(Math.toRadians(60)), 0},
				
				{0, -4*Math.sqrt(3)*r, 0},
				{-2*r, -4*Math.sqrt(3)*r, 0},
				{2*r, -4*Math.sqrt(3)*r, 0},
				{4*r, -4*Math.sqrt(3)*r, 0} //only to column 4
				};
		// Coordinates and species stay index-aligned, and every site is given boron.
		Coordinates[] coords = new Coordinates[values.length];
		Species[] species = new Species[coords.length];
		for (int i = 0; i < coords.length; i++) {
			Coordinates c = new Coordinates(values[i], CartesianBasis .getInstance());
			coords[i] = c;
			species[i] = Species.boron;
		}
		// The cell edge is fixed at 10 on each axis and does not scale with r.
		double amount = 10;
		double[][] abc = {
				{amount, 0,0},
				{0,amount,0},
				{ 0,0,amount}};
		Vector[] cellVectors = {new Vector(abc[0]),new Vector(abc[1]),new Vector(abc[2])};
		StructureBuilder b = new StructureBuilder();
		b.setCellVectors(cellVectors);
		b.addSites(coords, species);
		POSCAR p = new POSCAR(b);
		// The output path is absolute and fixed rather than built from the working directory.
		p.writeFile("C:/Users/Sample User/workspace/GA_poolUniform/Au/6/tf.vasp");		
	}
}
