/*
 * Builds a 14-atom gold cell from fractional coordinates, writes it to out.vasp in the working
 * directory and prints its per-atom energy in Sutton–Chen form. For each atom the pair term sums
 * (a/r)^n and the density term sums (a/r)^m over all other atoms; the atom's energy is epsilon
 * times (half the pair sum minus c times the square root of the density sum).
 */
import quadenor.Species;
import quadenor.io.vasp.POSCAR;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;
import quadenor.util.MSMath;

public class EAM 
{
	static Species specie = Species.gold;
	static double a = 4.08;
	static double n = 10;
	static double m = 8;
	static double c = 34.408;
	static double epsilon = .012793;
	
	public static void main(String[] args)
	{
		 double[][] v = {
				 {0,1,0.363636},
				 {0,1,0.454545},
				 {0,1,0.545455},
				 {0,1,0.636364},
				 {0,1,0.727273},
				 {0,1,0.818182},
				 {0,1,0.909091},
				 
				 {.5,.5,0.409091},
				 {.5,.5,0.5},
				 {.5,.5,0.590909},
				 {.5,.5,0.681818},
				 {.5,.5,0.772727},
				 {.5,.5,0.863636},
				 {.5,.5,0.954545}
		 };
		 
		Coordinates[] coords = new Coordinates[v.length];
		Species[] species = new Species[coords.length];
		
		double[][] vectorVals = {{0,0,4.080079},
								 {-2.040039,2.040039,0},
								 {24.480474,24.480474,0}
		};
		
		// Each row of v times the cell-vector rows gives a Cartesian position; {.5,.5,0.5} becomes
		// half of each vector summed, (11.22, 13.26, 2.04).
		double[][] cartesianCoords = MSMath.matrixMultiply(v, vectorVals);
		
		for(int i = 0; i < cartesianCoords.length; i++)
		{
			Coordinates coord = new Coordinates(cartesianCoords[i], CartesianBasis.getInstance());
			System.out.println(coord);
			coords[i] = coord;
			species[i] = specie;
		}
		
		Vector[] cellVectors = {new Vector(vectorVals[0]), new Vector(vectorVals[1]), new Vector(vectorVals[2])};
		StructureBuilder builder = new StructureBuilder();
		builder.setCellVectors(cellVectors);
		builder.addSites(coords, species);
		Structure structure = new Structure(builder);
		POSCAR out = new POSCAR(structure);
		out.writeFile(System.getProperty("user.dir") + "/out.vasp");
		
		double e_tot = 0.0;
		double P = 0.0;
		double A = 0.0;
		for(int i = 0; i < structure.numDefiningSites(); i++)
		{
			double pot = 0.0;
			double att = 0.0;
			for(int j = 0; j < structure.numDefiningSites(); j++)
			{
				if(i != j)
				{
					double rij = structure.getSiteCoords(i).distanceFrom(structure.getSiteCoords(j));
					pot += Math.pow((a/rij), n);
					att += Math.pow((a/rij), m);
				}
			}
			
			// Every pair appears twice over i and j, so the pair term is halved; the density term
			// is not.
			e_tot += epsilon * ((pot) / 2 - c*Math.sqrt(att));
			P += epsilon * (pot) / 2;
			A += epsilon * Math.sqrt(att);
		}
		
		// Total energy is divided by the atom count, while the two parts are printed as totals.
		System.out.println("E_tot = " + (e_tot / structure.numDefiningSites()) + " Interatomic potentials = " + P + " Many-body potentials = " + -c*A);
		System.exit(0);
	}
}
