/*
 * Contract for a candidate structure: description, box length, elements, energy, sites and
 * per-site coordinates, plus calculate and generate steps, the latter taking a crystal system
 * name.
 */
package quadenor.ga;

import quadenor.location.Coordinates;
import quadenor.structure.Structure;

public interface ICandidate {
	public String getDescription();
	public double getBoxLength();
	public String[] getElements();
	public double getEnergy();
	public Structure.Site[] getSites();
	public Coordinates getSiteCoords(int s);
	public void calculate();
	public void generate(String crystalSystem);
}
