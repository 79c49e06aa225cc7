import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quadenor.structure.Structure;

public class StructureChecker {

	/**
	 * Shared by all instances and calls: isOkay for site 1 starts a new list, and every later
	 * accepted site appends its neighbors to it.
	 */
	public static ArrayList<Integer> m_neighborsBonded;
	
	/**
	 * Sites closer than maximumDistance count as bonded; sites are then checked in index order, so
	 * each must connect to the neighbors already gathered from earlier sites.
	 */
	public boolean checkStructure(double maximumDistance, Structure structure) {
		double distance = maximumDistance;
		int numDefiningSites = structure.numDefiningSites();
		Map<Integer,  List<Integer>> bonds = new HashMap<Integer, List<Integer>>();
		/* loops through each site and compares it to all of the sites. If they are within
		 * specified distance we say that they bond to each other 
		 */
		for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
			List<Integer> bondB = new ArrayList<>();
			Structure.Site site = structure.getDefiningSite(siteNum);
			// Keys are 1-based; the loops below read keys 1 to numDefiningSites.
			int aIndex = site.getIndex() + 1;
			bonds.put(aIndex, null);
			Structure.Site[] nearbySites = structure.getNearbySites(site.getCoords(), distance, false);
			for (int nearbySiteNum = 0; nearbySiteNum < nearbySites.length; nearbySiteNum++) {
				Structure.Site siteB = nearbySites[nearbySiteNum];
				int bIndex = siteB.getIndex() + 1;
				bondB.add(bIndex);
			}
			bonds.put(aIndex, bondB);
		}
		/* Converts the map called bonds into the list called bondsTest.
		 * 
		 * bondsTest[index] contains the nearest neighbor indices of site index+1. Neighbor indices
		 * are +1 relative to the list index.
		 */
		
		List<List<Integer>> bondsTest = new ArrayList<>();
		boolean everythingOkay = true;
		
		for (int index = 1; index <= numDefiningSites; index++) {}
		
		/* this for loop converts the map to the list, but it doesn't have the same index-1
		 *  so we add 1 to the index when calling it to get the right result
		 */
		for (int index = 1; index <= numDefiningSites; index++){
		
			bondsTest.add(bonds.get(index));
			
		}
		// A site that passes isOkay needs no further check; one that fails gets the wider
		// arrayOkay search.
		int caseSwitch = 0;
		// now that the big list is made, loop through it and check to make sure it is the right structure
		for (int index = 1; index <= numDefiningSites; index++) {
			List<Integer> neighborsArray = bondsTest.get(index-1);
			boolean isOkay = isOkay(neighborsArray, index);
			if (isOkay) {	caseSwitch = 1;	}
			else {	caseSwitch = 0;		}
			switch (caseSwitch) {
			// Case 0 falls through into the empty default, so a passing arrayOkay just continues
			// to the next site.
			case 0:
				//make sure that all of the neighbors base neighbors are also angle neighbors
				boolean arrayOkay = arrayOkay(bondsTest,  index);
				if (arrayOkay == true) {
				} else {
					everythingOkay = arrayOkay;
					// Stops at the first site that fails both checks.
					return everythingOkay;
				}
			default:
			}
		}
		return everythingOkay;
	}
	
	/* 
	 *  Make sure all of the neighbors are actually neighbors. For instance if the base neighbor of index 1 
	 *  is 5 the angle neighbor for 1 is 2 and neither 2 nor 5 are angle neighbors for 5 then the structure
	 *  is bad.
	 */
	public boolean arrayOkay(List<List<Integer>> bondsTest, int index){
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		boolean arrayOkay = false;
		neighbors = m_neighborsBonded;
		int bondsTestIndex = index - 1;
		loop1:
		for (int index1 = 0; index1 < bondsTest.get(bondsTestIndex).size(); index1++){
			int newIndex = bondsTest.get(bondsTestIndex).get(index1);
			int newBondsTestIndex = newIndex-1;
			for (int index2 = 0; index2 < bondsTest.get(newBondsTestIndex).size(); index2++){
				int newIndex2 = bondsTest.get(newBondsTestIndex).get(index2);
				if (neighbors.contains(newIndex2)){
					arrayOkay = true;
					break loop1;
				}
				// Does not walk back into the starting site.
				if (newIndex2-1 == bondsTestIndex) {
					continue;
				} else {
					int newBondsTestIndex2 = newIndex2-1;
					for (int index3 = 0; index3 < bondsTest.get(newBondsTestIndex2).size();
							index3++) {
						int newIndex3 = bondsTest.get(newBondsTestIndex2).get(index3);
						if (neighbors.contains(newIndex3)){
							arrayOkay = true;
							break loop1;
						}
						// Skips stepping back to the starting site or the first hop.
						if (newIndex3-1 == bondsTestIndex || newIndex3-1 == newBondsTestIndex) {
							continue;
						} else {
							int newBondsTestIndex3 = newIndex3-1;
							for (int index4 = 0; index4 < bondsTest.get(newBondsTestIndex3).size();
									index4++) {
								int newIndex4 = bondsTest.get(newBondsTestIndex3).get(index4);
								if (neighbors.contains(newIndex4)){
									arrayOkay = true;
									break loop1;
								} else {
									continue;
								}
							}
						}
					}
				}
			}
		}
		if (arrayOkay == true) {
			for (int neighborIndex = 0; neighborIndex < bondsTest.get(bondsTestIndex).size(); 
					neighborIndex++) {
				// Appends to the shared list in place, since neighbors aliases m_neighborsBonded.
				neighbors.add(bondsTest.get(bondsTestIndex).get(neighborIndex));
			}
			m_neighborsBonded = neighbors;
			return arrayOkay;
		} else {
			return arrayOkay;
		}
	}
	
	//	isOkay checks the bond neighbors of every atom to the angle neighbors all along the length
	//	of the structure making sure that every neighbor node is either an angle neighbor OR a bond
	// 	neighbor of every atom it is bonded to.
	public boolean isOkay(List<Integer> neighborsArray, int index){
		ArrayList<Integer> neighbors = new ArrayList<Integer>();
		boolean isOkay = true;
		if (index > 1) {
			// Aliases the shared list, so the additions below change it in place.
			neighbors = m_neighborsBonded;
			for (int arrayIndex = 0; arrayIndex < neighborsArray.size(); arrayIndex++) {
				if (neighbors.contains(index)){
					isOkay = true;
					break;
				} else if (neighbors.contains(neighborsArray.get(arrayIndex))) {
					isOkay = true;
					break;
				} else {
					isOkay = false;
				}
			}
		}
		if (isOkay == true) {
			for (int neighborIndex = 0; neighborIndex < neighborsArray.size(); neighborIndex++){
				neighbors.add(neighborsArray.get(neighborIndex));
			}
			m_neighborsBonded = neighbors;
			return isOkay;
		} else {
			return isOkay;
		}
	}
}
