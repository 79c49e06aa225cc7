/*
 * Represents one candidate atomic cluster in a genetic search: an array of Cartesian atom
 * positions that all share one element, plus its energy, fitness and the directory its relaxation
 * runs in. Individuals come from a structure generator, an existing structure, a POSCAR file or a
 * plain coordinate list. New ones come from crossover, which aligns two parents' centers of mass
 * and joins opposite halves cut by a random plane, and from mutate, which displaces round(0.4·N)
 * atoms; both screen candidates with isOkay and return null when they give up. After relax submits
 * a run, getEnergy reads the final energy from OSZICAR into m_Energy, and getFitness combines it
 * with similarity counts from isUnique, so energy must be read before fitness is computed. The
 * plane fields are shared state that constructPlane writes and that spliceCluster and getDistance
 * read during crossover.
 */
package geneticAlgorithm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import quadenor.Element;
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.AbstractBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.arrays.ArrayUtils;

/**
 * Only the generator constructor assigns a nonzero run number; the others leave it 0, and the
 * POSCAR and coordinate-list constructors also leave the directory null until setDirectory is
 * called.
 */
public class Individual implements IIndividual
{
    //Essential individual data
    private Coordinates[] m_Genes; //atom coordinates
    /**
     * Element symbol given to both Species.get and Element.getElement, so every site built from
     * the genes carries this one species.
     */
    private String m_Element; //type of atom to include in cluster
    /**
     * Set to individualNum + 1 by the first constructor and to the given value by
     * setDirectory(int); it is the last path component of the run directory.
     */
    private int m_individualNumber; //individual VASP run number (also tells directory that this individual will run in)
    /**
     * Built as clusterDirectory + "gen" + generation + "/" + number + "/", ending in a slash so
     * that file names such as OSZICAR and POSCAR are appended directly.
     */
    private String m_individualDirectory;
    /**
     * Stays 0 until getEnergy runs; getFitness reads it, so the energy has to be collected before
     * fitness is computed.
     */
    private double m_Energy; //individual's final energy (read from OSZICAR)
    /**
     * Holds the last value from getFitness or setFitness; getExistingFitness returns it without
     * recomputing.
     */
    private double m_Fitness; //individual's fitness
    /**
     * Unit normal of the cutting plane, written only by constructPlane and read by spliceCluster
     * and getDistance.
     */
    private double planeA, planeB, planeC; // Plane constants
    /**
     * Point the cutting plane passes through; constructPlane sets it to the center of mass it is
     * given.
     */
    private double originX, originY, originZ; // Plane coordinate origins

    //initial population
    public Individual(String element, int individualSize, int individualNum)
    {
        // The caller's zero-based index becomes a one-based run number, so individualNum 0 gives
        // the directory .../gen<G>/1/.
        m_individualNumber = individualNum + 1; 
        //generates structure using StructureGenerator based on input size
        StructureGenerator generator = new StructureGenerator(element, individualSize);
        Structure structure = generator.generateStructure();
        Coordinates[] genes = new Coordinates[individualSize];
        //defines m_Genes from generated structure
        for (int geneNumber = 0; geneNumber < individualSize; geneNumber++)
          genes[geneNumber] = structure.getSiteCoords(geneNumber).getCartesianCoords();
        // deep copy (m_Genes)
        m_Genes = (Coordinates[]) ArrayUtils.copyArray(genes);
        m_Element = element;
        // The generation number is read at construction time, so the path keeps that generation
        // until setDirectory(int) rebuilds it.
        m_individualDirectory = EngineClass.getComputer().getClusterDirectory()+"gen"+EngineClass.getGenerationNum()+"/"+m_individualNumber+"/";
    }
    //from structure
    public Individual(Structure structure) 
    {
        // One site more than the input: a 12-site structure yields a 13-atom individual, and the
        // generator is asked for that many sites based on the input structure.
        int individualSize = (structure.numDefiningSites())+1;
        // Every atom of the new individual is treated as the first distinct species of the input.
        String element = (structure.getDistinctSpecies())[0].toString();
        m_Element = element;

        Coordinates[] genes = new Coordinates[individualSize];
        StructureGenerator generator = new StructureGenerator(element, individualSize);
        Structure newStructure = generator.generateStructure(structure); //generates a new structure from the input structure
        for (int geneNumber = 0; geneNumber < individualSize; geneNumber++)
        {
            genes[geneNumber] = newStructure.getSiteCoords(geneNumber).getCartesianCoords(); //defines m_Genes from generated structure
        }
        // deep copy (m_Genes)
        m_Genes = (Coordinates[]) ArrayUtils.copyArray(genes);
        // m_individualNumber is still 0 here, so the path ends in /0/ until setDirectory(int) is
        // called.
        m_individualDirectory = EngineClass.getComputer().getClusterDirectory()+"gen"+EngineClass.getGenerationNum()+"/"+m_individualNumber+"/";
    }
    public Individual(POSCAR poscar)
    {
      // Called before the site loop; whatever the basis setting, each gene is stored through
      // getCartesianCoords.
      poscar.useDirectBasis(false);
      Coordinates[] genes = new Coordinates[poscar.numDefiningSites()];
      for (int siteNum = 0; siteNum < poscar.numDefiningSites(); siteNum++)
          genes[siteNum] = poscar.getSiteCoords(siteNum).getCartesianCoords();
      // deep copy (m_Genes)
      m_Genes = (Coordinates[]) ArrayUtils.copyArray(genes);
      // The element comes from site 0 alone, and number and directory stay unset, so setDirectory
      // must run before any call that builds a path from the directory.
      m_Element = poscar.getSiteSpecies(0).toString();
    }
    //Offspring
    //cluster only
    public Individual(String element, ArrayList<Coordinates> coordinates)
        {
            // Used by crossover and mutate for their candidates; the list is taken with no spacing
            // check and no directory, and callers run isOkay themselves.
            m_Element = element;
            Coordinates[] genes = new Coordinates[coordinates.size()];
            for (int geneNumber = 0; geneNumber < coordinates.size(); geneNumber++)
                genes[geneNumber] = coordinates.get(geneNumber);
            // Deep copy (m_Genes)
            m_Genes = (Coordinates[]) ArrayUtils.copyArray(genes);
        }

    /**
     * Returns the stored energy without reading OSZICAR; it is 0 until getEnergy has run.
     */
    @Override
    public double getExistingEnergy()
    {
       double energy = m_Energy;
       return energy;
    }
    /**
     * Returns the value from the last getFitness or setFitness, or 0 if neither has run.
     */
    public double getExistingFitness()
    {
       double fitness = m_Fitness;
       return fitness;
    }
    public String getIndividualDirectory()
    {
        String directory = m_individualDirectory;
        return directory;
    }
    /**
     * Rebuilds the path from the current cluster directory and generation, replacing any path set
     * by a constructor or by setDirectory(String).
     */
    public void setDirectory(int individualNumber)
    {
        m_individualNumber = individualNumber;
        m_individualDirectory = EngineClass.getComputer().getClusterDirectory()+"gen"+EngineClass.getGenerationNum()+"/"+m_individualNumber+"/";
    }
    /** Sets the directory directly, for individuals read back from an earlier generation. */
    void setDirectory(String directory)
    {
        m_individualDirectory = directory;
    }
    /** Sets the fitness the run recorded, for individuals read back on restart. */
    void setFitness(double fitness)
    {
        m_Fitness = fitness;
    }
    /** The POSCAR in this individual's directory (the relaxed structure once copyContcars has run). */
    public POSCAR getIndividualPOSCAR() throws IOException
    {
        return new POSCAR(getIndividualDirectory() + "POSCAR");
    }

    // Public Methods
    @Override
    public double getEnergy(int individualNumber) throws IOException
        {
            // Same parsing as getEnergy(), but the path is built from the given number and the
            // current generation rather than the stored directory; the result still overwrites
            // m_Energy.
            int generationNumber = EngineClass.getGenerationNum();
            Computer computer = EngineClass.getComputer();
            String clusterDirectory = computer.getClusterDirectory();

            String oszicarPath = clusterDirectory+"gen"+generationNumber+"/"+individualNumber+"/OSZICAR";
            File file = new File(oszicarPath);

            String search = "E0= ";

            FileInputStream fis = new FileInputStream(file); // reads file
            // wraps stream in a streamReader for parsing a line of data from an entire file
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            try
            {

            String extractedText = null;
            String extractedText2 = null;
            String lastLine = null;
            String line;

            // Only the final line is kept; an empty file leaves lastLine null and the substring
            // call below throws a NullPointerException.
            while ((line = br.readLine()) != null)
            {
              lastLine = line;
            }

            // Fixed columns: the text parsed as the energy runs from index 27 (23 plus the 4
            // characters of "E0= ") to 23 characters before the line end, and the two characters
            // at 39 and 40 are parsed as the power.
            int index1 = 23+ search.length();
            int index2 = lastLine.length() - 23;
            int index3 = 39;
            int index4 = 41;

            extractedText = lastLine.substring(index1, index2);
            extractedText2 = lastLine.substring(index3, index4);
            double energy = Double.parseDouble(extractedText);
            int power = Integer.parseInt(extractedText2);

            // The energy is scaled by an integer power of ten, so a power of 2 multiplies it by
            // 100; a zero or negative power never enters the loop and leaves the factor at 1.
            int powerOfTen = 1;
            for (int index = 0; index < power; index++)
                powerOfTen = powerOfTen*10;
            energy = energy*powerOfTen;
            m_Energy=energy;
            return energy;
            }
            finally
            {
                // Closing in finally releases the file even when parsing throws.
                br.close();
            }
        }
    //methods
    @Override
    public double getFitness(ArrayList<Individual> allCandidates, ArrayList<Individual> chosenCandidates)
    {
        double fitness=0;
        // The extremes come from Population's static state, not from the lists passed in, so
        // Population must hold current values before this runs.
        double minimumEnergy = Population.getMinimumEnergy(); // The minimum energy
        double maximumEnergy = Population.getMaximumEnergy(); // The maximum energy  
        double individualEnergy = m_Energy; //the energy of this candidate
        int n=0; // number of candidates too similar
        int m=0; // number of chosen candidates too similar

        // n counts the other candidates in allCandidates that isUnique judges too similar; this
        // object is skipped by reference so it does not count itself.
        for (int individualNumber=0;individualNumber < allCandidates.size();individualNumber++)
        {
            if (allCandidates.get(individualNumber) != this)
            {
                if(!isUnique(allCandidates.get(individualNumber)))
                    n++;
            }
        }
        // Every entry of chosenCandidates is compared, with no identity skip.
        for (int individualNumber=0; individualNumber<chosenCandidates.size(); individualNumber++)
        {
            if(!isUnique(chosenCandidates.get(individualNumber)))
                m++;
        }

        //finds energy fitness of candidate
        double rho = (individualEnergy-minimumEnergy)/(maximumEnergy-minimumEnergy);
        // rho is 0 at the minimum energy and 1 at the maximum, giving factors of about 0.881, 0.5
        // and 0.119 for rho 0, 0.5 and 1, so lower energies score higher. If the extremes are
        // equal, the denominator is zero and rho is not finite.
        double individualFitness = 0.5*(1-Math.tanh(2*rho-1)); //fitness

        //finds uniqueness fitness of candidate
        double uniqueFitness = 1/Math.sqrt(1+n)*(1/Math.sqrt(1+m));

        //overall fitness for candidate
        fitness = individualFitness * uniqueFitness;
        
        // The uniqueness factor scales the energy score: n = 3 and m = 0 give 1/2 × 1 = 0.5, which
        // halves it. The product is kept for getExistingFitness.
        m_Fitness = fitness;
        return fitness;
    }
    @Override
    public Individual crossover(Individual individual)
    {
        // Stays null when the splice loop gives up after 100 failures, which callers must handle.
        Individual crossoverCandidate = null;
        Element element = Element.getElement(m_Element);
        
        Structure structureA = getStructure(); //this
        // Parent B is read through its structure's sites, while parent A uses m_Genes directly.
        Structure structureB = individual.getStructure();
        
        // This is the live m_Genes array rather than a copy; crossover only reads it.
        Coordinates[] genesA = m_Genes; // this
        Coordinates[] genesB = new Coordinates[structureB.numDefiningSites()];
        
        for(int geneNum = 0; geneNum < genesB.length; geneNum++) // other
        {
            genesB[geneNum] = structureB.getSiteCoords(geneNum).getCartesianCoords();
        }
        
        ArrayList<Coordinates> coordListA  = new ArrayList<Coordinates>(); // This - aka left portion
        ArrayList<Coordinates> coordListB  = new ArrayList<Coordinates>(); // other - aka right portion
        ArrayList<Coordinates> combinedCoords  = new ArrayList<Coordinates>(); // child coordinates - aka coordListA (combine) coordListB
        
        // Both lists run to A's length, so the other parent needs at least as many sites as this
        // one; any extra sites in B are ignored.
        for(int index = 0; index < genesA.length; index++)
        {
            coordListA.add(genesA[index]); //adds this to coordListA as an ArrayList
            coordListB.add(genesB[index]); //adds other to coordListB as an ArrayList
        }

        // moves the center of mass of the other cluster onto this one's
        Coordinates centerOfMassA = structureA.getDefiningCenterOfMass();
        Coordinates centerOfMassB = structureB.getDefiningCenterOfMass();
   
        // The loop below runs until this distance falls below 1e-14 or 10000 single-atom steps
        // have been taken.
        double relativeDistance = Math.abs(centerOfMassA.distanceFrom(centerOfMassB));
        int attempts = 0;
        double epsilon = 1.e-14;
        
        //while relative distance is not equal to zero and attempts is fewer than 10000
        while(!(relativeDistance < epsilon) && attempts < 10000)
        {
          for (int index=0; index<coordListB.size(); index++)
          {
              if(relativeDistance == 0.0 || attempts == 10000)
              {
                //breaks after relative distance reaches zero or attempts equals 10000
                break;
              }
              
                // Each step moves one B atom by the whole current offset, then rebuilds B to
                // recompute its center, so the offset shrinks over repeated passes through the
                // list.
                Vector translationVector = new Vector(centerOfMassB, centerOfMassA);
                Coordinates coord = coordListB.get(index).translateBy(translationVector);
                coordListB.set(index, coord);

                // Only the local parameter is reassigned; the caller's individual object is not
                // touched.
                individual = new Individual(element.toString(), coordListB);
                structureB = individual.getStructure();
                centerOfMassB = structureB.getDefiningCenterOfMass();

                relativeDistance = Math.abs(centerOfMassA.distanceFrom(centerOfMassB));
                attempts++;
            }
        }
    
        // After alignment, A's center serves as the shared center for the cutting plane and for
        // the final shift.
        Coordinates centerOfMass = centerOfMassA; // both are the same

        //Splice two structure clusters
        //Random sides from which to cut
        String[] choices = new String[] {"left", "right"};
        
        boolean check = false;
        int tries = 0;
        while (!check) 
        {
            // Rounding a uniform draw gives 0 or 1, and B always gets the opposite side, so the
            // child takes one half of A and the other half of B.
            int randomIndexA = (int) Math.round(Math.random());
            String choiceA = choices[randomIndexA];
          
            String choiceB = null;
            int randomIndexB = 0;
            if(randomIndexA == 0)
            {
              randomIndexB = 1;
            }
          choiceB = choices[randomIndexB];
          
          ArrayList<Coordinates> leftCoords = new ArrayList<Coordinates>();
          ArrayList<Coordinates> rightCoords  = new ArrayList<Coordinates>();

          //constructs plane(random) passing though center of mass
          constructPlane(centerOfMass);
          // constructPlane must run first on each try because spliceCluster reads the plane fields
          // it sets; every retry draws a new plane.
          leftCoords = spliceCluster(coordListA, centerOfMass, choiceA); // calls on this
          rightCoords = spliceCluster(coordListB, centerOfMass, choiceB); // calls on other

          //discards the halves if either one contains the full number of atoms
          if(leftCoords.size() == coordListA.size() || rightCoords.size() == coordListA.size()) 
          {
            // If either half holds all N atoms, both halves are emptied, so the filling step below
            // builds the child entirely from randomly drawn parent atoms.
            leftCoords.clear();
            rightCoords.clear();
            check = false;
          }
          // combines left and right coordinate list into combinedCoordList
          for (int coordinateNumber=0; coordinateNumber<leftCoords.size(); coordinateNumber++)
          {
              combinedCoords.add(leftCoords.get(coordinateNumber));
          }
          for (int coordinateNumber=0; coordinateNumber<rightCoords.size(); coordinateNumber++)
          {
              combinedCoords.add(rightCoords.get(coordinateNumber));
          }
          
          // A result of zero or one atom is also emptied, which again leaves the child to the
          // random filling step.
          if(combinedCoords.size() == 0 || combinedCoords.size() == 1)
          {
            combinedCoords.clear();
            check = false;
          }
          //if new coordinates from combination have more atoms than parent
          if (combinedCoords.size() > genesA.length)
          {
              // When there are too many atoms, close pairs are dropped first and the rest are
              // trimmed by distance from the plane.
              double maxDistance = 0;
              int indexNumber = 0;
              // removes atoms closer than 1.6 atomic radii to another atom
              for (int i = 0; i < combinedCoords.size() - 1; i++)
              {
                  for (int j = i + 1; j < combinedCoords.size(); j++)
                  {
                      double distance = combinedCoords.get(i).distanceFrom(combinedCoords.get(j)); 
                      // The cutoff is 1.6 atomic radii, which is 2.24 for a radius of 1.4; the
                      // atom at i is removed and the loops continue over the shifted list.
                      if (distance < 1.6 * element.getAtomicRadius())
                      {
                          combinedCoords.remove(i);
                      }
                  }
              }
          // checks that number of combined coordinates is not greater than initial parent coordinates
          // If it is, it removes coordinates located the farthest away from the plane
              while (combinedCoords.size() > genesA.length)
              {
                  // Each pass removes the single farthest atom and resets maxDistance and
                  // indexNumber for the next pass; with 14 atoms and a 12-atom parent, two passes
                  // run.
                  for(int coordinateNumber = 0; coordinateNumber < combinedCoords.size(); coordinateNumber++)
                  {
                      double distance = getDistance(combinedCoords.get(coordinateNumber));
                      if(distance > maxDistance)
                      {
                          maxDistance = distance;
                          indexNumber = coordinateNumber;
                      }
                  }
                  combinedCoords.remove(indexNumber); //removes atom farther away than all other indexes
                  indexNumber = 0;
                  maxDistance = 0;
              }
          }
          //if fewer coordinates than the parent, adds random parent coordinates not yet included
          if (combinedCoords.size() < genesA.length)
          {
              // The pool is A's list followed by B's aligned list. Entries are matched by
              // reference, so the same object is added at most once even if it is drawn again.
              ArrayList<Coordinates> remainingCoords = new ArrayList<Coordinates>();
              remainingCoords.addAll(coordListA);
              remainingCoords.addAll(coordListB);

              // The loop ends only when the count reaches A's size; a draw that hits an object
              // already present is simply repeated.
              while (combinedCoords.size() < genesA.length)
              {
                  // Uniform index in [0, pool size).
                  int randomIndex = (int) Math.floor(Math.random()* remainingCoords.size());
                  boolean isAdded = false;
                  for (int coordNum = 0; coordNum < combinedCoords.size(); coordNum++)
                  {
                      if (remainingCoords.get(randomIndex) == combinedCoords.get(coordNum))
                      {
                          isAdded = true;
                      }
                  }
                  if (!isAdded)
                  {
                      combinedCoords.add(remainingCoords.get(randomIndex));
                  }
              }
          }
          // The candidate is rebuilt from the list, and isOkay decides whether this try is
          // accepted.
          crossoverCandidate = new Individual(element.toString(), combinedCoords);

          //create candidate within structure space
          check = crossoverCandidate.isOkay(); // ensures within boundaries

          /** puts down failure structure **/
          if(tries == 100) 
          {
            // Reaching 100 means 100 earlier tries failed; this try's candidate is written as
            // failed_loop.vasp in the cluster directory and dropped whatever its check, so
            // crossover returns null.
            Structure structure = crossoverCandidate.getStructureWithVacuum();
            POSCAR out = new POSCAR(structure);
            out.writeFile(EngineClass.getComputer().getClusterDirectory() + "failed_loop.vasp");
            crossoverCandidate = null;
            break;
          }
          if(!check)
          {
            // The child list is emptied so the next try starts from fresh halves.
            tries++;
            combinedCoords.clear();
          }
        }   
        if(crossoverCandidate != null)
        {
        //Small adjustments
          Structure candidateStructure = crossoverCandidate.getStructure();
          // Splicing, trimming and filling move the center, so the child is shifted back onto the
          // parents' shared center.
          Coordinates candidateCenter = candidateStructure.getDefiningCenterOfMass();
          double relativeDifference = centerOfMass.distanceFrom(candidateCenter);

          // shifts structure so that the center of mass is in relative correct position, giving
          // up after 10000 attempts like the matching of the parents' centers above
          attempts = 0;
          while(!(relativeDifference < epsilon) && attempts < 10000) 
          {
            for(int index = 0; index < combinedCoords.size(); index++) 
            {             
              if(relativeDifference == 0) 
              {
                break;
              }

              // Each step reads the site from the latest rebuilt structure, moves it by the
              // current offset and rebuilds the child; the shifted child is returned without
              // another isOkay call.
              Vector translationVector = new Vector(candidateCenter, centerOfMass);
              Coordinates coord = candidateStructure.getSiteCoords(index).getCartesianCoords().translateBy(translationVector);
              combinedCoords.set(index, coord);
              crossoverCandidate = new Individual(element.toString(), combinedCoords);
              candidateStructure = crossoverCandidate.getStructure();
              candidateCenter = candidateStructure.getDefiningCenterOfMass();
              relativeDifference = centerOfMass.distanceFrom(candidateCenter);             
              attempts++;
          }
        }
      }
      return crossoverCandidate;
  }
    
   @Override
   public Individual mutate()
   {
        // Works on the 30 Å cell copy: coordList holds the positions being changed, and coordCopy
        // keeps the originals for undoing a rejected move.
        Structure structure = getStructureWithVacuum();
        Individual individualCandidate = null;
        ArrayList<Coordinates> coordList = new ArrayList<Coordinates>();
        ArrayList<Coordinates> coordCopy = new ArrayList<Coordinates>();
        double maximumDistance = 0.8; //maximum displacement of an atom
        
        for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++)
        {
            coordList.add(structure.getSiteCoords(siteNum));
            coordCopy.add(structure.getSiteCoords(siteNum));
        }
        
        // The bound per axis is sqrt(0.8²/3) ≈ 0.462, so even when all three components reach it
        // the move is sqrt(3 × 0.2133) = 0.8 at most.
        double permittedSpace = Math.sqrt((maximumDistance * maximumDistance)/3);
        int atomNumber = 0;
        int tries = 0;
        ArrayList<Integer> chosenAtoms = new ArrayList<Integer>();
        // Rounding gives an index in 0..N−1, and the two end indices come up half as often as the
        // middle ones.
        int randomInt = (int) Math.floor(Math.round(Math.random()*(structure.numDefiningSites()-1)));

        for(int integerIndex = 0; integerIndex < chosenAtoms.size(); integerIndex++)
        {
          while(randomInt == chosenAtoms.get(integerIndex))
          {
              randomInt = (int) Math.floor(Math.round(Math.random()*(structure.numDefiningSites()-1)));
              integerIndex = 0;
          }
        }
        // 10 atoms give 4 moves and 13 give 5; a single-atom cluster gives 0, so the loop never
        // runs and null is returned.
        int totalAtoms = (int) Math.floor(Math.round(0.4*structure.numDefiningSites()));//total amount of atoms to perturb
        
        while(atomNumber < totalAtoms) 
        {
            if(atomNumber < totalAtoms)
            {
                // A random sign per axis puts each component in (−0.462, 0.462).
                int plusMinus1 = (Math.random() < 0.5)? -1: 1;
                int plusMinus2 = (Math.random() < 0.5)? -1: 1;
                int plusMinus3 = (Math.random() < 0.5)? -1: 1;

                double[] randomPosition = new double[]{permittedSpace*Math.random()*plusMinus1, permittedSpace*
                    Math.random()*plusMinus2, permittedSpace*Math.random()*plusMinus3};
                
                Vector translationVector = new Vector(randomPosition);

                //CARTESIAN COORDINATES FOR ATOM (NOT FRACTIONAL)

                Coordinates translatedAtom = coordList.get(randomInt).translateBy(translationVector);
                coordList.set(randomInt, translatedAtom);
                // The whole list is rebuilt into a candidate after each single-atom move, so every
                // move is checked against all atoms, including those moved earlier.
                individualCandidate = new Individual(m_Element, coordList);           
                boolean isOkay = individualCandidate.isOkay();
                // gives up after 9 failed attempts
                if(tries == 9)
                {
                    // This test comes before the current result is used: after 9 rejected moves in
                    // a row, the tenth candidate is dropped and mutate returns null.
                    individualCandidate = null;
                    break;
                }
                if(isOkay) 
                {
                    // On acceptance the atom is recorded, the failure count is reset and a new
                    // index not yet moved is picked, with integerIndex = -1 restarting the scan
                    // after a clash. Fewer than N atoms are ever recorded, so a free index always
                    // exists.
                    chosenAtoms.add(randomInt);
                    atomNumber++;
                    tries = 0;
                    randomInt = (int) Math.floor(Math.round(Math.random()*(structure.numDefiningSites() - 1)));
                    int indexStart = 0;
                    for(int integerIndex = indexStart;integerIndex<chosenAtoms.size();integerIndex++)
                    {
                        if(randomInt == chosenAtoms.get(integerIndex))
                        {
                            randomInt = (int) Math.floor(Math.round(Math.random()*(structure.numDefiningSites()-1)));
                            integerIndex = -1;
                        }
                    } 
                }
                else
                {
                    // On rejection the original position is restored and the same atom is retried
                    // with a new random displacement.
                    coordList.set(randomInt, coordCopy.get(randomInt));
                    tries++;
                }
             }
        }
      return individualCandidate;
   }
    
   /** sets up a 20 A cubic cell **/
    @Override
    public Structure getStructure() 
    {
        // Places the genes as given in a 20 Å cubic cell, with every site the stored element;
        // crossover, the distance comparisons and isOkay all work from this cell.
        StructureBuilder builder = new StructureBuilder();
        Coordinates[] genes = m_Genes;
        Species element = Species.get(m_Element);

        Species[] species = new Species[genes.length];
        for (int siteNumber = 0; siteNumber < genes.length; siteNumber++) 
        {
            species[siteNumber] = element;
        }

        double[] axisX = new double[] {20, 0, 0};
        double[] axisY = new double[] {0, 20, 0};
        double[] axisZ = new double[] {0, 0, 20};
        Vector vectorA = new Vector(axisX);
        Vector vectorB = new Vector(axisY);
        Vector vectorC = new Vector(axisZ);

        Vector[] cellVectors = new Vector[]{vectorA, vectorB, vectorC};
        builder.addSites(genes, species);
        builder.setCellVectors(cellVectors);

        Structure structure = new Structure(builder);
        return structure;
    }
    
    @Override
    public Structure getStructureWithVacuum() 
    {
        // Same as getStructure but in a 30 Å cube; it is used for the POSCAR files written out and
        // as the starting point of mutate.
        StructureBuilder builder = new StructureBuilder();
        Coordinates[] genes = m_Genes;
        Species element = Species.get(m_Element);

        Species[] species = new Species[genes.length];
        for (int siteNumber = 0; siteNumber < genes.length; siteNumber++) 
        {
            species[siteNumber] = element;
        }

        double[] axisX = new double[] {30, 0, 0};
        double[] axisY = new double[] {0, 30, 0};
        double[] axisZ = new double[] {0, 0, 30};
        Vector vectorA = new Vector(axisX);
        Vector vectorB = new Vector(axisY);
        Vector vectorC = new Vector(axisZ);

        Vector[] cellVectors = new Vector[]{vectorA, vectorB, vectorC};
        builder.addSites(genes, species);
        builder.setCellVectors(cellVectors);

        Structure structure = new Structure(builder);
        return structure;
    }

    //private methods
    //gets the relative difference of the interatomic distances of two candidates
    private double getRelativeDifference(Individual otherIndividual) 
    {
        // Both lists are sorted longest first, so distances of equal rank are paired, and only the
        // shorter list's length is compared.
        double[] interatomicDistance1 = getInteratomicDistances();
        double[] interatomicDistance2 = otherIndividual.getInteratomicDistances();
        
        // Example: [3.0, 2.0] against [2.8, 2.0] gives 0.2 / (0.5 × 9.8) ≈ 0.041, which is above
        // the 0.03 cutoff in isUnique.
        double numeratorSum = 0;
        double denominatorSum = 0;
        //sums up the difference between each bond length
        int stopIndex = interatomicDistance2.length;
        if(interatomicDistance1.length < interatomicDistance2.length) 
        {
            stopIndex = interatomicDistance1.length;
        }
        for(int distance = 0; distance < stopIndex; distance++) 
        {
            double difference = Math.abs(interatomicDistance1[distance]-interatomicDistance2[distance]);
            numeratorSum += difference;
            double sum = interatomicDistance1[distance] + interatomicDistance2[distance];
            denominatorSum += sum;
        }
      //relative difference
      double relativeDifference = numeratorSum/(0.5*denominatorSum);
      return relativeDifference;
    }
    
    /**
     * Returns all N(N−1)/2 pair distances of the 20 Å structure, sorted from longest to shortest,
     * so 4 atoms give 6 values.
     */
    private double[] getInteratomicDistances() 
    {
        //gets structure for this object
        Structure structure = getStructure();
        ArrayList<Double> interatomicDistances = new ArrayList<Double>();
        //finds all bond distances
        for (int siteNumber = 0; siteNumber < structure.numDefiningSites() - 1; siteNumber++)
        {
            for(int otherSiteNumber = siteNumber + 1; otherSiteNumber < structure.numDefiningSites(); otherSiteNumber++)
            {
                Double bondDistance = structure.getSiteCoords(siteNumber).distanceFrom(structure.getSiteCoords(otherSiteNumber));
                interatomicDistances.add(bondDistance);
            }
        }
        // The values are boxed into Double[] because Arrays.sort with Collections.reverseOrder
        // needs objects, then unboxed back into a double array.
        Double[] interatomicDistance = new Double[interatomicDistances.size()];
        for(int index = 0; index<interatomicDistance.length; index++)
        {
            interatomicDistance[index] = interatomicDistances.get(index);
        }
        //sorts the bond distances
        Arrays.sort(interatomicDistance, Collections.reverseOrder());
        double[] sortedDistances = new double[interatomicDistance.length];
        for(int index=0; index<sortedDistances.length;index++)
        {
            sortedDistances[index] = interatomicDistance[index];
        }
        return sortedDistances;
    }
    /**
     * Like getInteratomicDistances, but keeps only pairs between 1.8 and 2.56 atomic radii
     * inclusive; with a radius of 1.25 that window is 2.25 to 3.2.
     */
    private double[] getBondDistances() 
    {
        //gets structure for this object
        Structure structure = getStructure();
        String species = m_Element;
        //sets up min and max distance factors
        double atomicRadius = Element.getElement(species).getAtomicRadius();
        double minDistance = (1.8)*atomicRadius;
        double maxDistance = (2.56)*atomicRadius;
        ArrayList<Double> bondDistances = new ArrayList<Double>();
        //finds all bond distances
        for (int siteNumber = 0; siteNumber < structure.numDefiningSites() - 1; siteNumber++)
        {
            for(int otherSiteNumber = siteNumber + 1; otherSiteNumber < structure.numDefiningSites(); otherSiteNumber++)
            {
                double bondDistance = 
                    structure.getSiteCoords(siteNumber).distanceFrom(structure.getSiteCoords(otherSiteNumber));
                if(bondDistance >= minDistance && bondDistance <= maxDistance)
                {
                    bondDistances.add(bondDistance);
                }
            }
        }
      Double[] bonds = new Double[bondDistances.size()];
      double[] sortedBonds = new double[bonds.length];
      for(int index = 0; index<bonds.length; index++)
      {
          bonds[index] = bondDistances.get(index);
      }
      
      //sorts the bond distances
      Arrays.sort(bonds, Collections.reverseOrder());

      //assigns array bonds to sortedBonds and returns value
      for(int index = 0; index<bonds.length; index++)
      {
          sortedBonds[index] = bonds[index];
      }
      return sortedBonds;
    }
    /**
     * Largest gap between equal-rank entries of the two sorted full distance lists, over the
     * shorter length; it uses all pair distances, not the bond subset.
     */
    private double getMaximumDifference(Individual otherIndividual) 
    {
        //gets interatomic distances for both objects
        double[] bondDistance1 = getInteratomicDistances();
        double[] bondDistance2 = otherIndividual.getInteratomicDistances();
        //defines the maximum difference for both structures
        double maximumDifference = 0;

        int stopIndex = bondDistance2.length;
        if(bondDistance1.length < bondDistance2.length)
        {
            stopIndex = bondDistance1.length;
        }
        //compares the difference between the structures
        for(int i = 0; i < stopIndex; i++) 
        {
            double difference = Math.abs(bondDistance1[i] - bondDistance2[i]);

            //checks the difference
            if(difference > maximumDifference) 
            {
                maximumDifference = difference;
            }
        }
        return maximumDifference;
    }

  //isUnique method
    @Override
    public boolean isUnique(Individual otherIndividual) 
    {
        //two individual elements set to true to begin
        boolean isUnique = true;
        Individual individual = this;
        
        // Bond counts are compared first: 20 bonds against 25 differ by 5, which is above 4, so
        // the pair is declared unique at once.
        double[] individualBonds = individual.getBondDistances();
        double[] otherIndividualBonds = otherIndividual.getBondDistances();

        if(Math.abs(individualBonds.length-otherIndividualBonds.length) > 4) 
        {
            return isUnique;
        }

        // if both structures are too similar, writes them to POSCAR_A_loop and POSCAR_B_loop
        double relativeDifference = getRelativeDifference(otherIndividual);
        double maximumDifference = getMaximumDifference(otherIndividual);

        // The pair counts as similar only when the summed relative gap is below 0.03 and no single
        // gap reaches 0.7.
        if(relativeDifference < 0.03 && maximumDifference < 0.7)
        {
            Structure structureA = getStructureWithVacuum();
            Structure structureB = otherIndividual.getStructureWithVacuum();
            POSCAR poscarA = new POSCAR(structureA);
            POSCAR poscarB = new POSCAR(structureB);

            try
            {
                // Each similar pair overwrites the same two files in the cluster directory, so
                // only the latest pair remains; a NullPointerException while writing is ignored
                // and the result is still false.
                File dir = new File(EngineClass.getComputer().getClusterDirectory());
                dir.mkdirs();
                poscarA.writeFile(EngineClass.getComputer().getClusterDirectory() + "POSCAR_A_loop");
                poscarB.writeFile(EngineClass.getComputer().getClusterDirectory() + "POSCAR_B_loop");
            }

            catch(NullPointerException e)
            {

            }
            isUnique = false;
        }
        return isUnique; // returns as a boolean    
    }

    //constructs a random plane passing through the center of mass
    private void constructPlane(Coordinates centerOfMass)
    {
        // These signs apply to the b and c components; a stays nonnegative.
        int[] choices = new int[] {-1, 1};
        originX = centerOfMass.cartCoord(0);
        originY = centerOfMass.cartCoord(1);
        originZ = centerOfMass.cartCoord(2);

        // Starting with b = c = 1 makes the squared sum at least 2, so the loop always runs and
        // assigns the plane fields at least once.
        double a = Math.random();
        double b = 1;
        double c = 1;
        boolean isZero = (a*a + b*b + c*c == 0);
        boolean lessOne = (a*a + b*b + c*c <= 1);
        // draws random normal components until they lie inside the unit sphere and are not all zero
        while (!lessOne || isZero)
        {
            a = Math.random();
            b = Math.random()*choices[(int) Math.floor(Math.random()*choices.length)];
            c = Math.random()*choices[(int) Math.floor(Math.random()*choices.length)];
            // Accepting only draws inside the unit ball and then dividing by the length gives a
            // unit normal with a direction uniform over the half where planeA ≥ 0.
            planeA = a/Math.sqrt(a*a + b*b + c*c);
            planeB = b/Math.sqrt(a*a + b*b + c*c);
            planeC = c/Math.sqrt(a*a + b*b + c*c);
            lessOne = (a*a + b*b + c*c <= 1);
            isZero = (a*a + b*b + c*c == 0);
        }
    }

    //returns the coordinates on the chosen side of the plane
    private ArrayList<Coordinates> spliceCluster(ArrayList<Coordinates> coordList, Coordinates centerOfMass, String chooseSide)
    {
        // choice stays empty unless chooseSide is one of the literals "left" or "right" that
        // crossover passes.
        ArrayList<Coordinates> choice = new ArrayList<Coordinates>();
        ArrayList<Coordinates> leftCoords = new ArrayList<Coordinates>();
        ArrayList<Coordinates> rightCoords = new ArrayList<Coordinates>();
        for (int coordinateNum = 0; coordinateNum < coordList.size(); coordinateNum++)
        {
            Coordinates coord = coordList.get(coordinateNum);
            double x = coord.getCartesianCoords().cartCoord(0);
            double y = coord.getCartesianCoords().cartCoord(1);
            double z = coord.getCartesianCoords().cartCoord(2);
            // The sign of the offset from the plane origin along the normal picks the side: with
            // normal (1,0,0), origin x 5 and atom x 4, the value is −1, so the atom goes left.
            double planeEquation = planeA*(x - originX) + planeB*(y - originY) + planeC*(z - originZ);
            // atoms lying exactly on the plane go to neither side
            if (planeEquation < 0)
            {
                leftCoords.add(coordList.get(coordinateNum));
            }
            if (planeEquation > 0)
            {
                rightCoords.add(coordList.get(coordinateNum));
            }
        }
        if (chooseSide == "left")
        {
            choice = leftCoords;
        }
        if (chooseSide == "right")
        {
            choice = rightCoords;
        }
        return choice;
    }

    //distance of a coordinate from the plane
    private double getDistance(Coordinates coordinate)
    {
        // D makes the plane pass through the origin point, and the result is the absolute
        // point-to-plane distance: with normal (1,0,0), origin x 5 and atom x 8, it is 3.
        double D = -(planeA*originX + planeB*originY + planeC*originZ);
        double distance = Math.abs(planeA*coordinate.cartCoord(0) + planeB*coordinate.cartCoord(1)
            + planeC*coordinate.cartCoord(2) + D)/Math.sqrt(planeA*planeA + planeB*planeB + planeC*planeC);
        return distance;
    }

    //checks that the atoms are neither too far apart nor too close together
    public boolean isOkay()
    {
        boolean check = true;
        // The spacing window is in atomic radii: with a radius of 1.25, neighbors closer than
        // 1.625 fail, and 4.25 is passed to StructureChecker as the maximum.
        double minimumDistance = 1.3*Element.getElement(m_Element).getAtomicRadius();
        double maximumDistance = 3.4*Element.getElement(m_Element).getAtomicRadius();
        StructureBuilder builder = new StructureBuilder();
        Coordinates[] coords = new Coordinates[m_Genes.length];
        Species[] species = new Species[coords.length];
        for (int index = 0; index < species.length; index++)
        {
            species[index] = Species.get(m_Element.toString());
            coords[index] = m_Genes[index];
        }
        // The genes are rebuilt in the same 20 Å cell as getStructure, so this check sees the same
        // layout that crossover and fitness use.
        Vector[] cellVectors = getStructure().getCellVectors();
        builder.setCellVectors(cellVectors);
        builder.addSites(coords, species);
        Structure structure = new Structure(builder);
        AbstractBasis basis = structure.getDirectBasis();

        StructureChecker checker = new StructureChecker();
        // A false result from StructureChecker ends the check before the neighbor scan.
        check = checker.checkStructure(maximumDistance, structure);
        if (!check)
        {
            return check;
        }

        // checks the distances to the nearest neighbors
        for (int siteNumber = 0; siteNumber < structure.numDefiningSites(); siteNumber++)
        {
            // Each listed nearest neighbor is converted to the direct basis and back to Cartesian
            // before its distance is measured; the first one under the minimum fails the
            // structure, and setting siteNumber to the count also ends the outer loop.
            Structure.Site[] nearNeighbors = structure.getNearestNeighbors(structure.getDefiningSite(siteNumber));
            double[] transformedCoordArray = structure.getDefiningSite(siteNumber).getCoords().getCoordArray(basis);
            Coordinates transformedSiteCoord = new Coordinates(transformedCoordArray, basis);
            for (int n = 0; n < nearNeighbors.length; n++)
            {
                double[] neighborTransformedCoordArray = nearNeighbors[n].getCoords().getCoordArray(basis);
                Coordinates neighborTransformedSiteCoord = new Coordinates(neighborTransformedCoordArray, basis);
                Coordinates cartSiteCoord = transformedSiteCoord.getCartesianCoords();
                Coordinates neighborCartSiteCoord = neighborTransformedSiteCoord.getCartesianCoords();
                double distance = cartSiteCoord.distanceFrom(neighborCartSiteCoord);
                if (distance < minimumDistance)
                {
                    check = false;
                    siteNumber = structure.numDefiningSites();
                    break;
                }
            }
        }
        if (!check)
        {
            return check;
        }

        // checks for atoms sharing the same coordinates
        for (int atom1 = 0; atom1 < structure.numDefiningSites() - 1; atom1++)
        {
            for (int atom2 = atom1 + 1; atom2 < structure.numDefiningSites(); atom2++)
            {
                // Coordinates objects are compared by reference, so only sites holding the same
                // object count as duplicates.
                if (structure.getDefiningSite(atom1).getCoords() == structure.getDefiningSite(atom2).getCoords())
                {
                    check = false;
                    atom1 = structure.numDefiningSites() - 1;
                    break;
                }
            }
        }
        return check;
    }

    //Methods related to VASP run (individual-dependent)
    @Override
    public String relax() throws IOException, InterruptedException
    {
        String directory = getIndividualDirectory();
        Computer computer = EngineClass.getComputer();
        // Submission goes to Computer with this individual's directory, so setDirectory must
        // already have run for individuals built without one; the job ID is returned as received.
        String jobID = computer.relaxIndividual(directory);
        return jobID;
    } 
    @Override
    public double collectTime() throws IOException
    {
        // OUTCAR is read from the directory named by EngineClass's overall generation and
        // individual counters, not from this object's stored directory.
        Computer computer = EngineClass.getComputer();
        int generationNumber = EngineClass.getOverallGeneration();
        int individualNumber = EngineClass.getOverallIndividual();
        int totalProcessors = (computer.getNumberOfNodes()*computer.getNumProcessors());
        String clusterDirectory = computer.getClusterDirectory();
        String generationDirectory = clusterDirectory+"gen"+generationNumber+"/";
        String individualDirectory = generationDirectory+individualNumber+"/";
        String outcarPath = individualDirectory+"OUTCAR";
        File outcar = new File(outcarPath);
        // The parsed time passes through float and is then multiplied by nodes × processors: 120.5
        // on 2 nodes of 16 processors gives 3856.
        double time = (float) getTime(outcar)*totalProcessors;
        return time;
    }
    @Override
    public double getEnergy() throws IOException
    {
        // The stored directory is used, so setDirectory or a numbering constructor must have run;
        // the parsing below follows getEnergy(int) column for column.
        String individualDirectory = getIndividualDirectory();
        String oszicarPath = individualDirectory+"OSZICAR";
        File file = new File(oszicarPath);

        String search = "E0= ";

        FileInputStream fis = new FileInputStream(file); // reads file
        // wraps stream in a streamReader for parsing a line of data from an entire file
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        try
        {

        String extractedText = null;
        String extractedText2 = null;
        String lastLine = null;
        String line;

        while ((line = br.readLine()) != null)
            lastLine = line;
    
        int index1 = 23+ search.length();
        int index2 = lastLine.length() - 23;
        int index3 = 39;
        int index4 = 41;

        extractedText = lastLine.substring(index1, index2);
        extractedText2 = lastLine.substring(index3, index4);
        double energy = Double.parseDouble(extractedText);
        int power = Integer.parseInt(extractedText2);

        int powerOfTen = 1;
        for (int index = 0; index < power; index++)
            powerOfTen = powerOfTen*10;
            energy = energy*powerOfTen;
       
        // Stored so that getFitness and getExistingEnergy can use it without rereading the file.
        m_Energy=energy;
        return energy;
        }
        finally
        {
            br.close();
        }
    }
    private double getTime(File outcar) throws IOException
    {
        int totalLines = countLines(outcar);
        int linesToRead = totalLines-11;

        String line = getLine(outcar,linesToRead);
        double time = collectTime(line);

        return time;
    }

    private double collectTime(String line) {
        double time=0;
        try
        {
            // Takes the seven characters at indices 50 to 56; any failure, including a short or
            // null line, yields 0 instead of an exception.
            String string = (String) line.subSequence(50,57);
            time = Double.parseDouble(string);
        }
        catch(Exception e)
        {
            time=0;
        }
        return time;
    }
    /**
     * Skips linesToRead lines and returns the next one; past the end it returns null, and a zero
     * or negative count returns the first line.
     */
    private String getLine(File outcar, int linesToRead) throws IOException
    {
        String fileName = outcar.getAbsolutePath();
        FileInputStream fs = new FileInputStream(fileName);
      // wraps stream in a streamReader for parsing a line of data from an entire file
        BufferedReader br = new BufferedReader(new InputStreamReader(fs));
      // reads lines from file to get to the right one!
        for (int i = 0;i<linesToRead;i++)
            br.readLine();
       // gets correct line!
        String line = br.readLine();
        br.close();
        return line;

    }

    /**
     * Counts '\n' bytes in 1 KB chunks: a nonempty file with no newline counts as 1, an empty file
     * as 0, and a last line without a trailing newline is not counted when other newlines exist.
     */
    private int countLines(File outcar) throws IOException
    {
        String fileName = outcar.getAbsolutePath();
        InputStream is = new BufferedInputStream(new FileInputStream(fileName));
        try 
        {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean empty = true;

            while ((readChars = is.read(c)) != -1) 
            {
                empty = false;
                for (int i = 0; i < readChars; ++i)
                {
                    if (c[i] == '\n') 
                    {
                        ++count;
                    }
                }            
            }
            return (count == 0 && !empty) ? 1 : count;
        }
        finally 
        {
            is.close();
        }   
    }
}
