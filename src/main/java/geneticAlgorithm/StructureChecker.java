package geneticAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadenor.structure.Structure;

//Checks that no atom is completely separated from the other atoms

public class StructureChecker {
	
	/**
	 * Shared across all instances and calls. isOkay for index 1 replaces it with a fresh list, and
	 * later sites append to that same list, so sites must be checked in order starting at 1.
	 */
	public static ArrayList<Integer> m_neighborsBonded;
	
	
	//maximumDistance = 3.2*atomicRadius
	public boolean checkStructure( double maximumDistance, Structure structure ) {
		
		double distance = maximumDistance;
		int numDefiningSites = structure.numDefiningSites();
		//Find all nearby sites for each site, put in a Map
		Map<Integer, List<Integer>> bonds = new HashMap<Integer, List<Integer>>();
		
		
		// Keys are the site index plus one, so for n sites the map holds keys 1 to n.
		for(int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
		List<Integer> bondB = new ArrayList<Integer>();
			
			Structure.Site site = structure.getDefiningSite(siteNum);
			int aIndex = site.getIndex();
			aIndex++;
			bonds.put(aIndex, null);
			Structure.Site[] nearbySites = structure.getNearbySites(site.getCoords(), distance, false);
			
			for(int nearbySiteNum = 0; nearbySiteNum < nearbySites.length; nearbySiteNum++) {
				Structure.Site siteB = nearbySites[nearbySiteNum];
				int bIndex = siteB.getIndex();	
				bIndex++;
				bondB.add(bIndex);
			}
			bonds.put(aIndex, bondB);
		}
		
		//index values correspond to array values + 1. (0 index is "undefined")
		
		
		List<List<Integer>> bondsTest = new ArrayList<List<Integer>>();
		
		boolean everythingOkay = true;
		for(int index = 1; index <=numDefiningSites; index++) {
		}
		
		for(int index = 1; index <=numDefiningSites; index++) {
			bondsTest.add(bonds.get(index));
		}
		
		
		int caseSwitch = 0;
		// Site k is judged only against the bonds collected from sites 1 to k-1 that passed. The
		// first site that fails both checks ends the method with false.
		for(int index = 1; index <= numDefiningSites; index++) {
			List<Integer> neighborsArray = bondsTest.get(index-1);
			boolean isOkay = isOkay( neighborsArray, index );
			
			if(isOkay == true) {
				caseSwitch = 1;
			}else {
				caseSwitch = 0;
			}
			
			
			// Only case 0 does any work. A site that passed isOkay has already added its bonds to
			// m_neighborsBonded.
			switch(caseSwitch){
			case 0:
				//This will check each bond in the structure and ensure that it is bonded
				boolean arrayOkay = arrayOkay( bondsTest, index );
			 
				if(arrayOkay == false) {
					everythingOkay = arrayOkay;
					return everythingOkay;
				}
			}
			
			
			
			}
		
			
		return everythingOkay;
	}
	
	
	/**
	 * Only called for index above 1, since isOkay always passes index 1, so m_neighborsBonded is
	 * set by then. Searches the site's bonds, the bonds of those bonds and one step further for
	 * any value already in m_neighborsBonded; on success it adds only the site's direct bonds.
	 */
	public boolean arrayOkay( List<List<Integer>> bondsTest, int index ) { //Looks at the atom's bonds and the bonds of the atom's bonds (up to the third degree) to see if they reach the previously bonded atoms
		
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		boolean arrayOkay = false;
		neighbors = m_neighborsBonded;
		
		int bondsTestIndex = index-1;
		
		for(int i = 0; i < bondsTest.get(bondsTestIndex).size(); i++) { //For each bond of site i
			int newIndex = bondsTest.get(bondsTestIndex).get(i);
			int newBondsTestIndex = newIndex - 1;
			for(int j = 0; j < bondsTest.get(newBondsTestIndex).size(); j++) { //We want to now check every bond of the bond of site i
				int newIndex2 = bondsTest.get(newBondsTestIndex).get(j);
				if(neighbors.contains(newIndex2)) { //If that bond of the bond is bonded to one of the previous atoms, then we'll say it is bonded it's self
					arrayOkay = true;
					// Pushing i past its bound before the break makes the outer loop stop too, not
					// just the inner one.
					i=bondsTest.get(bondsTestIndex).size()+1;
					break;
				}else if(newIndex2-1 != bondsTestIndex) { //Otherwise, we want to check each of the second degree of bonds, but just for the second degree, not first
					int newBondsTestIndex2 = newIndex2-1;
					for(int k = 0; k < bondsTest.get(newBondsTestIndex2).size(); k++) { //We want to now check every bond of the bond of site i
						int newIndex3 = bondsTest.get(newBondsTestIndex2).get(k);
						if(neighbors.contains(newIndex3)) { //If that bond of the second degree bond is bonded to one of the previous atoms, then we'll say everything is bonded correctly because that means it bonds to itself
							arrayOkay = true;
							j=bondsTest.get(newBondsTestIndex).size()+1;
							i=bondsTest.get(bondsTestIndex).size()+1;
							break;
						}else if((newIndex3-1 != bondsTestIndex) && (newIndex3-1 != newBondsTestIndex)){ //Now, we want to check the third degree of bonds, but just for the third degree, not first or second
							int newBondsTestIndex3 = newIndex3-1;
							for(int l = 0; l < bondsTest.get(newBondsTestIndex3).size(); l++) { //We want to now check every bond of the bond of site i
								int newIndex4 = bondsTest.get(newBondsTestIndex3).get(l);
								if(neighbors.contains(newIndex4)) { //If that bond of the bond is bonded to one of the previous atoms, then we'll say everything is bonded correctly because that means it bonds to itself
									arrayOkay = true;
									l=bondsTest.get(newBondsTestIndex3).size()+1;
									k=bondsTest.get(newBondsTestIndex2).size()+1;
									j=bondsTest.get(newBondsTestIndex).size()+1;
									i=bondsTest.get(bondsTestIndex).size()+1;
									break;
								}
							}
						}
						
					}	
					
				}
				
			}
		}
		
		if(arrayOkay == true) {
			for(int bondIndex = 0; bondIndex<bondsTest.get(bondsTestIndex).size(); bondIndex++) {
				
			neighbors.add(bondsTest.get(bondsTestIndex).get(bondIndex));
			
			}
			
			m_neighborsBonded = neighbors; //Bonds of atom + bonds of atoms bonds
			return arrayOkay; //If everything is bonded, its bonds are added to the list of neighbors, m_neighborsBonded
		}
	
	return arrayOkay; //If the atom is not bonded, it returns false
	}
	
	
	public boolean isOkay( List<Integer> neighborsArray, int index ) {
		
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		boolean isOkay = true;
		// Index 1 skips the test and starts a new list from its own bonds.
		if(index > 1) {
		neighbors = m_neighborsBonded;
		//check array contains the index (i.e. 0,1,2 contains 1 means isOkay stays true)
		//look through array and see if there are any values that are in neighbors list
		//true if atom is bonded to one of the previous atoms
		
		for(int arrayIndex = 0; arrayIndex < neighborsArray.size(); arrayIndex++) {
			if(neighbors.contains(index)) { //if the bonds of index has itself as a bond (self-bonds, a cluster that will never be bonded to any other ranodm atoms)
				isOkay = true;
				break;
			}else if(neighbors.contains(neighborsArray.get(arrayIndex))) { //As soon as any one of the site's bonds is bonded to another atom, isOkay will be true
				
				isOkay = true;
				break;
				
			}
			
			isOkay = false;
		}}
		
		if(isOkay == true) {
			for(int bondIndex = 0; bondIndex < neighborsArray.size(); bondIndex++) {
			
			// neighbors is the shared list itself here, so this appends to m_neighborsBonded
			// directly, and duplicates are kept.
			neighbors.add(neighborsArray.get(bondIndex));
			}
			
			m_neighborsBonded = neighbors; //Bonds of atom + bonds of atoms bonds 
			return isOkay; //If everything is bonded, its bonds are added to the list of neighbors, m_neighborsBonded
		}
		
		return isOkay; //If the atom is not bonded to the previous atoms, it returns false
		
	}
}
