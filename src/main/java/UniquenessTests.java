import java.util.ArrayList;
import java.util.List;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class UniquenessTests {
	/**
	 * This list is shared by arrayOkay and isOkay. Both add to this same list, not a copy.
	 */
	public static ArrayList<Integer> m_neighborsBonded;
	public static void AtomDistribution(String[] args) { 
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	    
	public static int[] getAtomDistribution(Structure s){        
	        // This arraylist will store the number of atoms found at each radius
	        ArrayList <Integer> distributionList = new ArrayList<>();
	        // One entry is added per shell of width dr. For example, a maxDistance of 1.2 gives
	        // shells at r = 0, 0.5 and 1.0, so 3 entries.
	        double r = 0.0, maxDistance = 0.0;
	        double dr = 0.5;
	        
	        Coordinates centerCoords = s.getDefiningAverageCoordinates();
	        Structure.Site site = s.getNearbyDefiningSite(centerCoords);
	        centerCoords = site.getCoords().getCartesianCoords();
			
	        // We need to create a coordinates array in order to determine the max distance.
			Coordinates coordArray[] = new Coordinates[s.numDefiningSites()];
			
			// This loop is used to loop over all indexes in the coordinate array.
			// For each value I also check to see if it is the most distant from
			// the center coordinate. If we have a new maximum distance,
			// we set it equal to maxDistance.
			for(int siteNum = 0; siteNum < s.numDefiningSites(); siteNum++){
				// Distances are measured from the defining site nearest the average coordinate,
				// not from the average itself.
				double distance = centerCoords.distanceFrom(s.getSiteCoords(siteNum));
				coordArray[siteNum] = s.getSiteCoords(siteNum).getCartesianCoords();
				if(distance > maxDistance){maxDistance = distance;}
			}
	       
			// Make a new arraylist of coordinates. We will cycle over the angle values and add coordinates.
			// Once we add a certain coordinate to the arraylist, we can no longer add it to that growing arraylist.
			// If we already have a coordinate in the arraylist that is equal to the one we are testing,
			// continue on with the testing, so no site is counted twice.
			ArrayList<Coordinates> coordsChecked = new ArrayList<>();
	        
	        //This while loop increases the radius size of the sphere from 0 to the max possible value
	        while(r < maxDistance){
	        	int numAtoms = 0;
	        	
	            // Theta covers 0 to 360 inclusive in 5-degree steps, which is 73 values. Alpha
	            // covers 0 to 180 in the same steps, which is 37 values.
	            for(double theta = 0.0; theta <= 360.0; theta += 5.0){

	                double alpha = 0.0;
	                
	                while(alpha <= 180.0){
	                   
	                    // Theta is the azimuth and alpha the polar angle. At r = 0 every probe
	                    // lands on the center.
	                    double x = centerCoords.getCartesianArray()[0] + (r * Math.cos(Math.toRadians(theta))) * Math.sin(Math.toRadians(alpha));
	                    double y = centerCoords.getCartesianArray()[1] + (r * Math.sin(Math.toRadians(theta))) * Math.sin(Math.toRadians(alpha));
	                    double z = centerCoords.getCartesianArray()[2] + (r * Math.cos(Math.toRadians(alpha)));
	                    double coord[] = {x, y, z};
	                    //This step is what makes this function potentially very slow
	                    Coordinates testCoordinate = new Coordinates(coord, CartesianBasis.getInstance());
	                    
	                    Structure.Site testSite = s.getNearbyDefiningSite(testCoordinate);
	                    Coordinates testNeighbor = testSite.getCoords().getCartesianCoords();
	                    String coordString = testNeighbor.toCartesianString();
	                    
	                    // Determine which atoms we have already recorded using the arraylist of coordinates.
	                    if(!coordsChecked.isEmpty()){
                    		// Once a new site is counted, the alpha loop ends, so each theta adds
                    		// at most one atom per shell.
                    		boolean inArrayList = false;
                    		for(int i = 0; i < coordsChecked.size(); i++){
                				// Sites match only when their cartesian strings are identical, to
                				// the printed digits.
                				if(coordString.equals(coordsChecked.get(i).toCartesianString())){
                					// We have already counted this coordinate and don't want to count it twice. 
                					inArrayList = true;
                					break;
                				}
                    		}
                    		// Already counted: move on to the next alpha.
                    		if(inArrayList) {
                    			alpha += 5.0;
                    			continue;
                    		}
                    		// The coordinate has not been counted yet, so we count it and add it to the arraylist.
                    		numAtoms++;
                    		coordsChecked.add(testNeighbor);
                    		break;
                    	}
                    	// Make sure to count the first coordinate.
                    	else{
                    		numAtoms++;
                    		coordsChecked.add(testCoordinate);
                    		break;
                    	}
	                }
	            }
	            
	            distributionList.add(numAtoms);
	            
	            //Increases the radius outwards
	            r += dr; 
	        }
	        int[] atomDistribution = new int[distributionList.size()];
	        for (int i = 0; i < distributionList.size(); ++i) 
	        {
	            atomDistribution[i] = distributionList.get(i);
	        }
	        
	        return atomDistribution;
	}
	
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tUnhandled exception type FileNotFoundException\n\tUnhandled exception type FileNotFoundException\n");
	}

	public static void StructureOkay() {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	
	/**
	 * Atom n's bond list is at index n-1. Entry length-1 belongs to the current atom, and the
	 * search goes out up to three bonds.
	 */
	public static boolean arrayOkay(List<List<Integer>> bondsTest, int length) {
		ArrayList<Integer> neighbors = new ArrayList<>();
		boolean arrayOkay = false;
		neighbors = m_neighborsBonded;

		// Search up to three bonds away from the atom at this index for an atom that is already bonded.
		Loop1:
			for(int i = 0; i < bondsTest.get(length-1).size(); i++){      //Start with the atom index being looked at
				// The walk does not step back onto the current atom, and at the third level it
				// does not step back to the first-level neighbor.
				for (int j = 0; j < bondsTest.get(bondsTest.get(length-1).get(i)-1).size(); j++){ // This is the atom being bonded to
					if (neighbors.contains(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j))){
						arrayOkay = true;
						break Loop1;
					}
					else if (bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1 != length-1){
						for (int k = 0; k < bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).size(); k++){
							if (neighbors.contains(bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).get(k))){
								arrayOkay = true;
								break Loop1;
							}
							else if (bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).get(k)-1 != length-1
									&& bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).get(k)-1 != bondsTest.get(length-1).get(i)-1){
								for (int l = 0; l < bondsTest.get(bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).get(k)-1).size(); l++){
									if (neighbors.contains(bondsTest.get(bondsTest.get(bondsTest.get(bondsTest.get(length-1).get(i)-1).get(j)-1).get(k)-1).get(l))){
										arrayOkay = true;
										break Loop1;
									}
								}
							}
						}
					}
				}
			}
		// On success, the current atom's neighbors are added to the shared list.
		if (arrayOkay == true){
			for (int i = 0; i < bondsTest.get(length-1).size(); i++){
				neighbors.add(bondsTest.get(length-1).get(i));
			}
			m_neighborsBonded = neighbors;
		}
		return arrayOkay;
	}

	/**
	 * With length 1 or less the result is always true, and the shared list is replaced by
	 * neighborsArray alone. An empty neighborsArray also gives true.
	 */
	public static boolean isOkay(List<Integer> neighborsArray, int length) {
		ArrayList<Integer> neighbors = new ArrayList<>();
		boolean neighborsBonded = true;
		if (length > 1) {
			neighbors = m_neighborsBonded;
			Loop1: 
				for (int i = 0; i < neighborsArray.size(); i++) {
					// The atom counts as bonded if its own number is already recorded or any of
					// its neighbors is.
					if (neighbors.contains(length)) {
						neighborsBonded = true;
						break Loop1;
					} 
					else if (neighbors.contains(neighborsArray.get(i))) {
						neighborsBonded = true;
						break Loop1;
					} 
					else {
						neighborsBonded = false;
					}
				}
		}

		if (neighborsBonded == true) { // Record these neighbors for later checks
			for (int i = 0; i < neighborsArray.size(); i++) {
				neighbors.add(neighborsArray.get(i));
			}
			m_neighborsBonded = neighbors;
		}
		return neighborsBonded;
	}

	public void structure(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	/**
	 * A 30 x 30 x 30 cubic cell holds the sites. The check fails when any nearest-neighbor
	 * distance is outside the range.
	 */
	public boolean isOkay(Structure s, ArrayList<Coordinates> coordList, double minimumDistance, double maximumDistance){
		boolean check = true;
		StructureBuilder builder = new StructureBuilder();
		Coordinates[] coords = new Coordinates[coordList.size()];
		coordList.toArray(coords);
		Species[] species = new Species[coords.length];
		
		for(int i = 0; i < species.length; i++){
			// Every site is silicon.
			species[i] = Species.silicon;
		}
		
		double x[]={30, 0, 0};
		double y[]={0, 30, 0};
		double z[]={0, 0, 30};
		
		Vector a = new Vector(x);
		Vector b = new Vector(y);
		Vector c = new Vector(z);
		
		Vector[] cellVectors = {a, b, c};
		
		builder.setCellVectors(cellVectors);
		builder.addSites(coords, species);
		Structure structure = new Structure(builder);
		
		// Site coordinates are expressed in the direct basis, then converted back to cartesian
		AbstractBasis basis = structure.getDirectBasis();
		
		// For each site in the structure
		for(int siteNumber = 0; siteNumber < structure.numDefiningSites(); siteNumber++){
			// Each site is compared with its nearest neighbors, and each distance is printed.
			Structure.Site nearNeighbors[] = structure.getNearestNeighbors(structure.getDefiningSite(siteNumber));
			double[] transformedCoordArray = structure.getDefiningSite(siteNumber).getCoords().getCoordArray(basis);
			Coordinates transformedSiteCoord = new Coordinates(transformedCoordArray, basis); 
			
			// For each neighbor in the array of NearestNeighbors
			for(int n = 0; n < nearNeighbors.length; n++){
				double[] neighborTransformedCoordArray = nearNeighbors[n].getCoords().getCoordArray(basis);
				Coordinates neighborTransformedSiteCoord = new Coordinates(neighborTransformedCoordArray, basis); 
				
				Coordinates CartSiteCoord = transformedSiteCoord.getCartesianCoords();
				Coordinates neighborCartSiteCoord = neighborTransformedSiteCoord.getCartesianCoords();
				
				double distance = CartSiteCoord.distanceFrom(neighborCartSiteCoord);
				System.out.println("atom: " + (siteNumber+1) + "\n" + "neighbor " + (n+1) + ": "+ distance);

				if(distance > 30.0){
					System.out.println(x);
				}
				// Both bounds are exclusive, so a distance equal to either bound passes.
				if((distance > maximumDistance) || (distance < minimumDistance)){
					System.out.println(distance);
					check = false;
					// Setting siteNumber to the site count also ends the outer loop, so only the
					// first violation is reported.
					siteNumber = structure.numDefiningSites();
					break;
				}
			}
		}
		return check;
	}

}
