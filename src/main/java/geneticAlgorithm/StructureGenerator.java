package geneticAlgorithm;

import java.util.ArrayList;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

//Generates a structure for the user to start with.
//Use to generate the starting structure for probe algorithms


public class StructureGenerator {
	
	private String m_Element;
	private int m_individualSize;
	
	public StructureGenerator(String element, int individualSize) {
		m_Element = element;
		m_individualSize = individualSize;
	}
	
	/**
	 * Builds a cluster of m_individualSize atoms by a random walk from the centre of a 17-unit
	 * cube, then recentres it in a 20-unit cubic cell.
	 */
	public Structure generateStructure() {
	
				
		//defines the genes and individuals
		Coordinates[] genes = new Coordinates[m_individualSize];
		int cubeLength = 17;
		
		Species[] species = new Species[m_individualSize]; 
		for(int speciesNumber = 0; speciesNumber < species.length; speciesNumber++){
			species[speciesNumber] = Species.get(m_Element);
			} 
		
		double atomicRadius = Element.getElement(m_Element).getAtomicRadius();
		double minimumDistance = 1.6*atomicRadius;
		double maximumDistance = 3.2*atomicRadius;
		
		ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
	
		//first coordinate
		
		double nucleusZ = 0.5*(cubeLength);
		double nucleusY = 0.5*(cubeLength);
		double nucleusX = 0.5*(cubeLength);
		double[] nucleusDouble = {nucleusX,nucleusY,nucleusZ};
		
		Coordinates nucleusCoordinates = new Coordinates(nucleusDouble, CartesianBasis.getInstance());
		coords.add(nucleusCoordinates);
		
		// An offset of at most this size on each axis keeps the new atom within maximumDistance
		// along the cube diagonal. With atomicRadius 1, maximumDistance is 3.2 and this is
		// 3.2/sqrt(3), about 1.85.
		double permittedSpace = Math.sqrt(maximumDistance*maximumDistance/3);
		
		double coordX, coordY, coordZ;
		
		
		for(int geneNumber = 1; geneNumber < m_individualSize; geneNumber++) { //starting at 1 because the first atom is the center
		boolean coordOkay = false;
		int tries=0;
		while(coordOkay == false) {
		
		int plusMinusX = (Math.random()<0.5) ? -1:1;		
		// 20 exceeds cubeLength, so the loop body runs at least once. The sign stays fixed and
		// only the size is redrawn until the value lies in (0, 17].
		coordX = 20;
		while( coordX > cubeLength || coordX <= 0 ) {
		double randDoubleX = Math.random()*(plusMinusX);
		// Each new atom is offset from the last one added, not from the nucleus.
		coordX = randDoubleX*(permittedSpace) + (coords.get(coords.size()-1).getCartesianCoords().cartCoord(0));
		}	
		
		int plusMinusY = (Math.random()<0.5) ? -1:1;		
		coordY = 20;
		while( coordY > cubeLength || coordY <= 0 ) {
		double randDoubleY = Math.random()*(plusMinusY);
		coordY = randDoubleY*(permittedSpace) + (coords.get(coords.size()-1).getCartesianCoords().cartCoord(1));
		}
		
		int plusMinusZ = (Math.random()<0.5) ? -1:1;		
		coordZ = 20;
		while( coordZ > cubeLength || coordZ <= 0 ) {
		double randDoubleZ = Math.random()*(plusMinusZ);
		coordZ = randDoubleZ*(permittedSpace) + (coords.get(coords.size()-1).getCartesianCoords().cartCoord(2));
		}
		
		double[] doubles = {coordX,coordY,coordZ};
		
		Coordinates randomCoordinate = new Coordinates(doubles, CartesianBasis.getInstance()); //Cartesian basis, not unit cell basis
		
		coords.add(randomCoordinate);
		
		// The whole cluster so far is rechecked each time, so one bad candidate costs a try
		// without undoing earlier atoms.
		coordOkay = isOkay(coords, minimumDistance, maximumDistance);
		
		// After 500 rejected candidates for one atom the walk restarts from the nucleus.
		// geneNumber becomes 1 after the loop increment, and coordOkay is set so the removal below
		// does not drop the nucleus.
		if(tries==500) {
			geneNumber = 0;
			coords.removeAll(coords);
			tries = 0;
			coords.add(nucleusCoordinates);
			coordOkay = true;
		}
		
		if(coordOkay == false) {
			coords.remove(coords.size()-1);
			tries++;
		}
		}
		
		}
		////////////////
		for(int i = 0; i < genes.length; i++) {
			genes[i] = coords.get(i);
		}
		
		
		////////////////
		
		double[] xAxis = {20,0,0};
		double[] yAxis = {0,20,0};
		double[] zAxis = {0,0,20};
		
		Vector vectorA = new Vector(xAxis);
		Vector vectorB = new Vector(yAxis);
		Vector vectorC = new Vector(zAxis);
		
		Vector[] cellVectors = {vectorA, vectorB, vectorC};
		
		StructureBuilder builder = new StructureBuilder();
		
		builder.addSites(genes, species);
		builder.setCellVectors(cellVectors);
		

		Structure structure = new Structure( builder );
		
		////////////
		//Move all the coordinates to the middle of the cell
		
		Coordinates tail = structure.getDefiningAverageCoordinates().getCoordinates(structure.getDirectBasis()); //center of original structure, one tail of vector
		double[] centerDouble = {0.5,0.5,0.5};
		Coordinates head = new Coordinates(centerDouble, structure.getDirectBasis()); //center of unit cell, one head of vector
		
		// Shifts the average position to fractional (0.5, 0.5, 0.5) of the cell.
		Vector translationVector = new Vector(tail,head); //Head - Tail
		
		
		for(int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
			Coordinates coord = structure.getSiteCoords(siteNum).translateBy(translationVector); //Apply that vector to shift all coordinates to the center of the cell
			genes[siteNum] = coord;
		
		}
		
		// Structure is built from the builder, so the shifted sites have to go back into the
		// builder and a new Structure has to be built.
		builder.removeAllSites();
		builder.addSites(genes, species);
		
		
		Structure finalStructure = new Structure( builder );
		
		
	return finalStructure;
	
	
	}
	
	//Completes a cluster: the sites of the given structure are kept and new atoms are added next to them.
	public Structure generateStructure( Structure structure ) {
		
		//defines the genes and individuals
		Coordinates[] genes = new Coordinates[m_individualSize];

		
		Species[] species = new Species[m_individualSize]; 
		for(int speciesNumber = 0; speciesNumber < species.length; speciesNumber++){
			species[speciesNumber] = Species.get(m_Element);
			} 
				
		double atomicRadius = Element.getElement(m_Element).getAtomicRadius();
		double minimumDistance = 1.6*atomicRadius;
		double maximumDistance = 3.2*atomicRadius;
		
		ArrayList<Coordinates> coords = new ArrayList<Coordinates>();
		
		
		// The given sites are kept in Cartesian form, and each new atom is offset from a randomly
		// chosen existing one. No cube bound is applied here.
		for(int siteNumber = 0; siteNumber < structure.numDefiningSites(); siteNumber++) {
			coords.add(structure.getSiteCoords(siteNumber).getCartesianCoords());
		}
		
		// If the given structure already has m_individualSize sites or more, no atoms are added
		// and only the first m_individualSize are kept.
		int geneNumber = structure.numDefiningSites();
		
		double permittedSpace = Math.sqrt(maximumDistance*maximumDistance/3);
		
		generation:
		while(geneNumber < m_individualSize) {
		boolean coordOkay = false;
		int tries=0;
		while(coordOkay == false) {
		
		// After 50000 rejected candidates for one atom, coords is emptied and a new cluster is
		// generated from scratch instead.
		if(tries==50000) {
			geneNumber = 0;
			coords.removeAll(coords);
			tries = 0;
			return generateStructure();
		}
		
		int plusMinusX = (Math.random()<0.5) ? -1:1;		
		double randDoubleX = Math.random()*(plusMinusX);
		
		int plusMinusY = (Math.random()<0.5) ? -1:1;		
		double randDoubleY = Math.random()*(plusMinusY);
		
		int plusMinusZ = (Math.random()<0.5) ? -1:1;		
		double randDoubleZ = Math.random()*(plusMinusZ);
		
		int randomCoordsIndex = (int)(Math.random()*coords.size());
		
		double[] doubles = {randDoubleX*(permittedSpace) + (coords.get(randomCoordsIndex).getCartesianCoords().cartCoord(0)), randDoubleY*(permittedSpace) + (coords.get(randomCoordsIndex).cartCoord(1)), randDoubleZ*(permittedSpace) + (coords.get(randomCoordsIndex).cartCoord(2))};
		
		Coordinates randomCoordinate = new Coordinates(doubles, CartesianBasis.getInstance());
		
		coords.add(randomCoordinate);
		
		coordOkay = isOkay(coords, minimumDistance, maximumDistance);
			
		if(coordOkay == false) {
			coords.remove(coords.size()-1);
			tries++;
		}
		}
		geneNumber++;
		}
		
		for(int i = 0; i < genes.length; i++) {
			genes[i] = coords.get(i);
		}
		
		////////////////
		
		double[] xAxis = {20,0,0};
		double[] yAxis = {0,20,0};
		double[] zAxis = {0,0,20};
		
		Vector vectorA = new Vector(xAxis);
		Vector vectorB = new Vector(yAxis);
		Vector vectorC = new Vector(zAxis);
		
		Vector[] cellVectors = {vectorA, vectorB, vectorC};
		
		StructureBuilder builder = new StructureBuilder();
		
		
		builder.addSites(genes, species);
		builder.setCellVectors(cellVectors);
		

		structure = new Structure( builder );
		
		////////////
		//Move all the coordinates to the middle of the cell
		
		Coordinates tail = structure.getDefiningAverageCoordinates().getCoordinates(structure.getDirectBasis()); //center of original structure, one tail of vector
		double[] centerDouble = {0.5,0.5,0.5};
		Coordinates head = new Coordinates(centerDouble, structure.getDirectBasis()); //center of unit cell, one head of vector
		
		Vector translationVector = new Vector(tail,head); //Head - Tail
		
		
		for(int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
			Coordinates coord = structure.getSiteCoords(siteNum).translateBy(translationVector); //Apply that vector to shift all coordinates to the center of the cell
			genes[siteNum] = coord;
		
		}
		
		builder.removeAllSites();
		builder.addSites(genes, species);
		
		
		Structure finalStructure = new Structure( builder );
		
		
		return finalStructure;
		
	}
	
	
	
	
	
	/**
	 * A candidate passes only if StructureChecker finds the cluster connected within
	 * maximumDistance and every site's nearest neighbours lie between minimumDistance and
	 * maximumDistance, that is 1.6 and 3.2 atomic radii.
	 */
	private boolean isOkay( ArrayList<Coordinates> coords, double minimumDistance, double maximumDistance) {
		boolean isOkay = true;
		String algorithmType = EngineClass.getAlgorithmType();
		
		Coordinates[] coordArray = new Coordinates[coords.size()];
		Species[] species = new Species[coordArray.length];
		for(int i = 0; i < species.length; i++) {
			coordArray[i] = coords.get(i);
			species[i] = Species.get(m_Element);
		}
			
		
		double[] xAxis = {15,0,0};
		double[] yAxis = {0,15,0};
		double[] zAxis = {0,0,15};
		
		// The cell is 15 units on each side unless EngineClass reports an algorithm type, in which
		// case it is 20.
		if(algorithmType != null) {
		xAxis = new double[] {20,0,0};
		yAxis = new double[] {0,20,0};
		zAxis = new double[] {0,0,20};
		}

		

		
		Vector vectorA = new Vector(xAxis);
		Vector vectorB = new Vector(yAxis);
		Vector vectorC = new Vector(zAxis);
		
		Vector[] cellVectors = {vectorA, vectorB, vectorC};
		
		
		StructureBuilder builder = new StructureBuilder();
		builder.addSites(coordArray, species);
		builder.setCellVectors(cellVectors);
		
		Structure structure = new Structure( builder );
		AbstractBasis basis = structure.getDirectBasis();
		
		
		
		StructureChecker checker = new StructureChecker();
		
		
		isOkay = checker.checkStructure( maximumDistance, structure );
		//if isOkay is false, checkStructure is false
		if(isOkay == false) {
			return isOkay;
		}
		//if isOkay is true, checkStructure is also true, continue with program
		
		for(int siteNumber = 0; siteNumber < structure.numDefiningSites(); siteNumber++) {
			
			Structure.Site[] nearNeighbors = structure.getNearestNeighbors(structure.getDefiningSite(siteNumber));
			
			//Defining siteCoord for each site
			double[] transformedCoordArray = structure.getDefiningSite(siteNumber).getCoords().getCoordArray(basis);
			
			Coordinates transformedSiteCoord = new Coordinates(transformedCoordArray, basis);
					
			//If the nearest neighbors are too close or far, then it will return false
			for(int n = 0; n < nearNeighbors.length ; n++) {
				//Defining Coordinates of all the nearNeighbors, and collapsing into an array
				double[] neighborTransformedCoordArray = nearNeighbors[n].getCoords().getCoordArray(basis);
				
				Coordinates neighborTransformedSiteCoord = new Coordinates(neighborTransformedCoordArray, basis);
				
				//Cartesian coordinates of site and it's neighbors
				Coordinates CartSiteCoord = transformedSiteCoord.getCartesianCoords();
				Coordinates neighborCartSiteCoord = neighborTransformedSiteCoord.getCartesianCoords();
				
				//Distance from each neighbor
				double distance = CartSiteCoord.distanceFrom(neighborCartSiteCoord);				
				
				if((distance > maximumDistance) || (distance < minimumDistance)) {
					isOkay = false;	
					// Setting siteNumber to the end before the break leaves both loops at the
					// first distance out of range.
					siteNumber = structure.numDefiningSites();
					break;
				}
	}
		
}
		return isOkay;

	
	
}
	}
