/*
 * Converts the CONTCAR in the directory named by the first argument into an XYZ file whose path is
 * the argument with xyz.xyz appended.
 */
import java.io.FileNotFoundException;

import quadenor.io.structure.XYZFile;
import quadenor.io.vasp.POSCAR;
import quadenor.structure.Structure;

public class POSCARToXYZ {

	public static void main(String[] args) throws FileNotFoundException {
		POSCAR p = new POSCAR(args[0] + "/CONTCAR");
		Structure s = new Structure(p);
		XYZFile file = new XYZFile(s);
		file.writeFile(args[0] + "xyz.xyz");
	}

}
