/*
 * Prints 1/sqrt(1+m) times 1/sqrt(1+n) for fixed m and n, rounded with precision 0.01.
 */
import quadenor.util.MSMath;

public class SimilarityScore {

	public static void main(String[] args) {

		int m = 5;
		int n = 455;
		double ss = (1/Math.sqrt(1+m)) * (1/Math.sqrt(1+n));
		
		System.out.println(MSMath.roundWithPrecision(ss, 0.01));
		
	}
}
