/*
 * Holds a candidate structure's description, box length, element list, energy and sites, and
 * exposes each site's Cartesian coordinates and element symbol by index.
 */
package quadenor.ga;

import quadenor.location.Coordinates;
import quadenor.structure.Structure;

public class Candidate implements ICandidate {
	
	private String m_Description;
	private double m_BoxLength;
	private String[] m_Elements;
	private double m_Energy;
	private Structure.Site[] m_Sites;
	
	public Candidate() {
		createDirectory();
	}
	private void createDirectory() {;}
	public String getDescription() {return m_Description;}
	public double getBoxLength() {return m_BoxLength;}
	public String[] getElements() {return m_Elements;}
	public double getEnergy() {return m_Energy;}
	public Structure.Site[] getSites() {return m_Sites;}
	
	/**
	 * Converts the coordinates of site s to Cartesian form; an index outside m_Sites throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Coordinates getSiteCoords(int s) {
		Structure.Site site =m_Sites[s];
		return site.getCoords().getCartesianCoords();
	}
	
	/**
	 * Returns the element symbol of the species at site s.
	 */
	public String getSiteElement(int s) {
		Structure.Site site =m_Sites[s];
		return site.getSpecies().getElementSymbol();
	}

	public void calculate() {;}
	public void generate(String crystalSystem) {;}
}
