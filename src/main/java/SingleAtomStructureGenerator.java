/*
 * Builds one carbon atom at the Cartesian origin inside a cubic cell with edges of 12 and writes
 * it as the POSCAR file bare_atom.vasp in the working directory.
 */
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.StructureBuilder;

public class SingleAtomStructureGenerator {

	public static void main (String args[]) {
		String element = "C";
		double cellSize = 12.0;
		StructureBuilder sb = new StructureBuilder();
		Coordinates[] coords = {
				new Coordinates(new double[]{0,0,0}, CartesianBasis.getInstance())};
		Species[] species = {Species.get(element)};
		Vector[] cellVectors = {
				new Vector(new double[]{cellSize, 0, 0}),
				new Vector(new double[]{0, cellSize, 0}),
				new Vector(new double[]{0, 0, cellSize})};
		// Sites and cell vectors both go into the builder before the POSCAR is made from it.
		sb.addSites(coords, species);
		sb.setCellVectors(cellVectors);
		POSCAR p = new POSCAR(sb);
		p.writeFile(System.getProperty("user.dir") + "/bare_atom.vasp");
	}
}
