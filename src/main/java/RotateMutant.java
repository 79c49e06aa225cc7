/*
 * Computes an atomic-weight-weighted center over those lines of a cluster whose labels appear in a
 * given list of element symbols.
 */
import java.util.ArrayList;

import quadenor.Element;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;

public class RotateMutant {

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}

	/**
	 * Lines whose label matches no entry are skipped, and a symbol listed twice counts its atoms
	 * twice.
	 */
	public static Coordinates findCoM(ArrayList<String> clus, String[] element) {

		double cx = 0, cy = 0, cz = 0, totMass = 0;

		for (int i = 0; i < element.length; i++) {

			for (int atom = 0; atom < clus.size(); atom++) {
				String[] split = clus.get(atom).split(" ");
				if (split[0].equals(element[i])) {
					totMass += Element.getElement(element[i])
							.getAtomicWeight();
					cx += Double.parseDouble(split[1])
							* Element.getElement(element[i]).getAtomicWeight();
					cy += Double.parseDouble(split[2])
							* Element.getElement(element[i]).getAtomicWeight();
					cz += Double.parseDouble(split[3])
							* Element.getElement(element[i]).getAtomicWeight();

				}
			}
		}

		// If no line matched, totMass is 0, and 0 times 1 / 0 gives NaN for every coordinate.
		cx *= (1 / totMass);
		cy *= (1 / totMass);
		cz *= (1 / totMass);

		double[] c = { cx, cy, cz };

		Coordinates center = new Coordinates(c, CartesianBasis.getInstance());

		return center;

	}

}
