/*
 * Divides 21 by 36, about 0.583, rounds away from zero to a whole number and prints Ratio = 1.0.
 */
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Rounding {

	public static void main(String[] args) {

		double numAtoms = 21;
		double numPpn = 36;

		double ratio = numAtoms / numPpn;

		BigDecimal bd = new BigDecimal(ratio)
				.setScale(0, RoundingMode.UP);
		ratio = bd.doubleValue();

		System.out.println("Ratio = " + ratio);

	}

}
