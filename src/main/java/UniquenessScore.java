import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.location.symmetry.CoordSetMapper;
import quadenor.structure.Structure;
import quadenor.util.MSMath;

public class UniquenessScore {
	public static void main(String[] args) throws InterruptedException{
		testSimilarityScore();
	}
	
	public static void testSimilarityScore() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}
	
	/**
	 * This changes CartesianBasis precision and angle tolerance, which are global, while it runs,
	 * and restores both before returning. The result is capped at exceptionThreshold.
	 */
	public static double calculateUniquenessScore(Structure structure1, Structure structure2, double exceptionThreshold) throws InterruptedException {
		// Collect the defining site coordinates of both structures.
		Coordinates[] inputCoords1 = new Coordinates[structure1.numDefiningSites()];
		for(int i = 0; i < inputCoords1.length; i++){
			inputCoords1[i] = structure1.getDefiningSite(i).getCoords();
		}

		Coordinates[] inputCoords2 = new Coordinates[structure2.numDefiningSites()];
		for(int i = 0; i < inputCoords2.length; i++){
			inputCoords2[i] = structure2.getDefiningSite(i).getCoords();
		}

		// Before we begin, we need to detect which array has the most sites.
		// We will need to use that in the coordsetmapper. We also keep a second
		// array that will be the opposite of whichever one we detected.
		Coordinates smallSet[];
		Coordinates bigSet[];
		
		// When both sets are the same size, structure2's coordinates become bigSet.
		if(inputCoords1.length > inputCoords2.length){
			bigSet = inputCoords1;
			smallSet = inputCoords2;
		}
		else{
			bigSet = inputCoords2;
			smallSet = inputCoords1;
		}

		// Store tolerance level
		double oldAngleTolerance = CartesianBasis.getAngleToleranceDegrees();
		double oldPrecision = CartesianBasis.getPrecision();
		// An infinite angle tolerance leaves precision as the only setting that decides
		// congruence.
		CartesianBasis.setAngleToleranceDegrees(Double.POSITIVE_INFINITY);
		
		// Now we continuously increase the tolerance level until the two structures we
		// are comparing are congruent.
		CoordSetMapper mapper = new CoordSetMapper(smallSet);
		
		// Precision doubles each pass. For example, with 0.001 and a threshold of 0.1 it stops at
		// 0.128 at the latest, because 0.127 is at least 0.1.
		while(CartesianBasis.getPrecision() - oldPrecision < exceptionThreshold && !mapper.areCongruent(bigSet)){
			CartesianBasis.setPrecision(CartesianBasis.getPrecision()*2.0);
		}
		
		double precision = CartesianBasis.getPrecision();
		double inc = precision/2.0;
		precision -= inc;
		CartesianBasis.setPrecision(precision);
		
		// A binary search goes here with the precision. This needs an if statement to establish bounds. If
		// areCongruent is false, don't increase precision once its difference is greater
		// than the given exception threshold.
		while (inc > oldPrecision - 1e-7) {
			inc = inc / 2.0;
			if (mapper.areCongruent(bigSet)){
				CartesianBasis.setPrecision(CartesianBasis.getPrecision() - inc);
			}
			else {
				if(CartesianBasis.getPrecision() - oldPrecision > exceptionThreshold) {
					break;
				}
				CartesianBasis.setPrecision(CartesianBasis.getPrecision() + inc);
			}
		}


		double returnValue = CartesianBasis.getPrecision();
		
		// The old precision is subtracted only when the final setting is congruent.
		if(mapper.areCongruent(bigSet)){
			returnValue -= oldPrecision;
		}


		// Then, we do not exceed the exceptionThreshold input
		returnValue = Math.min(returnValue, exceptionThreshold);
		
		// Now we revert the precision and restore angle tolerance
		CartesianBasis.setAngleToleranceDegrees(oldAngleTolerance);
		// This runs after both searches, so later callers see the original setting.
		CartesianBasis.setPrecision(oldPrecision);

		return MSMath.roundWithPrecision(returnValue, oldPrecision);
	}
}
