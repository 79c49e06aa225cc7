/*
 * Compares two clusters of "label x y z" lines in two ways. isSimilar and isIsomorphic pass only
 * when two weighted sums over distances from each cluster's mass center, one of squares and one of
 * fourth powers, differ by less than limits built from the first cluster's mean atomic weight. The
 * fourth-power test runs only after the square test passes, and each test prints its difference.
 * isUnique instead sorts all pairwise distances of each cluster largest first and calls the
 * clusters duplicates only when both the relative total gap and the largest single gap between
 * those lists are small.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import quadenor.Element;
import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.basis.CartesianBasis;
import quadenor.util.MSMath;

public class RotationInertia {

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type FileNotFoundException\n");
	}

	/**
	 * Returns exactly what isIsomorphic returns.
	 */
	public static boolean isSimilar(ArrayList<String> clus1,
			ArrayList<String> clus2) {

		boolean isIsomorphic = isIsomorphic(clus1, clus2);
		if (isIsomorphic) {

			return true;

		} else
			return false;

	}

	public static boolean isIsomorphic(ArrayList<String> clus1, ArrayList<String> clus2) {

		boolean firstDegree = isFirstDegreeIsomorphic(clus1, clus2);
		if (firstDegree) {

			boolean secondDegree = isSecondDegreeIsomorphic(clus1, clus2);
			if (secondDegree) {

				return true;
			}
		}

		return false;
	}

	public static boolean isSecondDegreeIsomorphic(ArrayList<String> clus1,
			ArrayList<String> clus2) {

		double iso1 = calculateSecondDegree(clus1);
		double iso2 = calculateSecondDegree(clus2);
		double d = Math.abs(iso2 - iso1);
		System.out.println("Second d = " + d);

		double averageMass = getAverageMass(clus1);

		// The limit grows with the square of the mean atomic weight; a mean of 10 allows d below
		// 40.
		if (d < averageMass * .4 * averageMass)
			return true;
		else
			return false;
	}

	public static boolean isFirstDegreeIsomorphic(ArrayList<String> clus1,
			ArrayList<String> clus2) {

		double iso1 = calculateFirstDegree(clus1);
		double iso2 = calculateFirstDegree(clus2);
		double d = Math.abs(iso2 - iso1);
		System.out.println("First d = " + d);

		double averageMass = getAverageMass(clus1);

		// Mean atomic weight comes from clus1 only; a mean of 10 allows d below 4.
		if (d < averageMass * .4)
			return true;
		else
			return false;
	}

	/**
	 * An empty list gives 0 / 0, which is NaN.
	 */
	public static double getAverageMass(ArrayList<String> clus) {

		double averageMass = 0;
		for (int i = 0; i < clus.size(); i++) {
			averageMass += Element.getElement(clus.get(i).split(" ")[0])
					.getAtomicWeight();
		}
		return averageMass / clus.size();

	}

	/**
	 * The weight is a counter, not an atomic weight: it starts at 1 and rises at each label change
	 * from the line before, so labels A A B B A weigh 1, 1, 2, 2, 3 and the sum depends on line
	 * order.
	 */
	public static double calculateFirstDegree(ArrayList<String> clus) {

		Coordinates centerOfMass = getDefiningCenterOfMass(clus);
		double mass = 1;
		double inertia = 0;
		for (int i = 0; i < clus.size(); i++) {

			String[] atom = clus.get(i).split(" ");
			if (i > 0) {
				if (!clus.get(i - 1).split(" ")[0].equals(atom[0]))
					mass++;
			}
			double[] vals = new double[] { Double.parseDouble(atom[1]),
					Double.parseDouble(atom[2]), Double.parseDouble(atom[3]) };
			Coordinates coord = new Coordinates(vals, CartesianBasis
					.getInstance());
			double distance = coord.distanceFrom(centerOfMass);

			inertia += distance * distance * mass;

		}
		return inertia;
	}

	/**
	 * The counter starts at the number of distinct labels and falls at each label change, so A A B
	 * B A weigh 2, 2, 1, 1, 0.
	 */
	public static double calculateSecondDegree(ArrayList<String> clus) {
		Coordinates centerOfMass = getDefiningCenterOfMass(clus);
		int mass = getNumberOfDistinctSpecies(clus);
		double inertia = 0;
		for (int i = 0; i < clus.size(); i++) {

			String[] atom = clus.get(i).split(" ");
			if (i > 0) {
				if (!clus.get(i - 1).split(" ")[0].equals(atom[0]))
					mass--;
			}

			double[] vals = new double[] { Double.parseDouble(atom[1]),
					Double.parseDouble(atom[2]), Double.parseDouble(atom[3]) };
			Coordinates coord = new Coordinates(vals, CartesianBasis
					.getInstance());
			double distance = coord.distanceFrom(centerOfMass);

			inertia += distance * distance * distance * distance * mass;
		}
		return inertia;
	}

	/**
	 * Linear search over labels already seen; seenElements has one slot per line, so it cannot run
	 * out.
	 */
	public static int getNumberOfDistinctSpecies(ArrayList<String> clus) {

		String[] seenElements = new String[clus.size()];
		int numDistinctSpecies = 0;

		for (int i = 0; i < clus.size(); i++) {

			String ele = clus.get(i).split(" ")[0];

			boolean seenBefore = false;

			for (int j = 0; j < numDistinctSpecies; j++) {
				String seenEle = seenElements[j];
				if (seenEle.equals(ele)) {
					seenBefore = true;
					break;
				}

			}

			if (!seenBefore) {

				seenElements[numDistinctSpecies] = ele;
				numDistinctSpecies++;

			}

		}

		return numDistinctSpecies;
	}

	/**
	 * Parses each line, then forms the mean of positions weighted by atomic weight.
	 */
	public static Coordinates getDefiningCenterOfMass(ArrayList<String> clus) {
		Coordinates[] coords = new Coordinates[clus.size()];
		Species[] species = new Species[clus.size()];

		for (int i = 0; i < clus.size(); i++) {
			String[] split = clus.get(i).split(" ");
			double[] vals = new double[] { Double.parseDouble(split[1]),
					Double.parseDouble(split[2]), Double.parseDouble(split[3]) };

			coords[i] = new Coordinates(vals, CartesianBasis.getInstance());

			species[i] = Species.get(split[0]);

		}
		double totalMass = 0;

		double[] comArray = new double[3];
		for (int i = 0; i < coords.length; i++) {

			double siteMass = species[i].getElement().getAtomicWeight();
			totalMass += siteMass;
			for (int j = 0; j < comArray.length; j++) {
				comArray[j] += coords[i].cartCoord(j) * siteMass;
			}
		}
		comArray = MSMath.arrayDivide(comArray, totalMass);
		return new Coordinates(comArray, CartesianBasis.getInstance());
	}

	public static boolean isUnique(ArrayList<String> clus1,
			ArrayList<String> clus2) {

		double relativeDifference = getRelativeDifference(clus1, clus2);

		double maximumDifference = getMaximumDifference(clus1, clus2);

		// A NaN from either measure fails its test, so such clusters are reported as unique.
		if (relativeDifference < .03 && maximumDifference < .7)
			return false;

		else
			return true;

	}

	private static double getRelativeDifference(ArrayList<String> clus1,
			ArrayList<String> clus2) {
		double[] interatomicDistance1 = getInteratomicDistances(clus1);
		double[] interatomicDistance2 = getInteratomicDistances(clus2);
		double numeratorSum = 0;
		double denominatorSum = 0;

		// Only as many entries as the shorter list holds are compared.
		int stopIndex = interatomicDistance2.length;
		if (interatomicDistance1.length < interatomicDistance2.length)
			stopIndex = interatomicDistance1.length;

		for (int distance = 0; distance < stopIndex; distance++) {
			double difference = Math.abs(interatomicDistance1[distance]
					- interatomicDistance2[distance]);

			numeratorSum += difference;

			double sum = interatomicDistance1[distance]
					+ interatomicDistance2[distance];
			denominatorSum += sum;
		}

		// Lists [2, 1] and [2.2, 1] give 0.2 / 3.1, about 0.065, above the 0.03 limit in isUnique;
		// empty lists give 0 / 0, which is NaN.
		double relativeDifference = numeratorSum / (.5 * denominatorSum);

		// Rounding noise below 1e-11 is snapped to exactly zero.
		if (relativeDifference < .00000000001)
			relativeDifference = 0;

		return relativeDifference;

	}

	private static double[] getInteratomicDistances(ArrayList<String> clus1) {

		ArrayList<Double> distances = getBonds(clus1);

		Double[] interatomicDistance = new Double[distances.size()];

		for (int index = 0; index < interatomicDistance.length; index++) {
			interatomicDistance[index] = distances.get(index);
		}

		// Boxed Doubles are needed because Collections.reverseOrder() compares objects; the result
		// runs largest first.
		Arrays.sort(interatomicDistance, Collections.reverseOrder());

		double[] sortedDistances = new double[interatomicDistance.length];

		for (int index = 0; index < sortedDistances.length; index++) {

			sortedDistances[index] = interatomicDistance[index];
		}

		return sortedDistances;
	}

	private static double getMaximumDifference(ArrayList<String> clus1,
			ArrayList<String> clus2) {

		double[] bondDistance1 = getInteratomicDistances(clus1);

		double[] bondDistance2 = getInteratomicDistances(clus2);

		double maximumDifference = 0;

		int stopIndex = bondDistance2.length;

		if (bondDistance1.length < bondDistance2.length)
			stopIndex = bondDistance1.length;

		for (int i = 0; i < stopIndex; i++) {

			double difference = Math.abs(bondDistance1[i] - bondDistance2[i]);
			if (difference > maximumDifference)
				maximumDifference = difference;

		}
		// Values below 1e-11 are snapped to exactly zero.
		if (maximumDifference < .00000000001)
			maximumDifference = 0;

		return maximumDifference;
	}

	/**
	 * Every ordered pair i ≠ j is measured, so each distance appears twice and n atoms give n(n -
	 * 1) entries.
	 */
	private static ArrayList<Double> getBonds(ArrayList<String> clus) {
		ArrayList<Double> distances = new ArrayList<>();

		for (int i = 0; i < clus.size(); i++) {

			String[] split = clus.get(i).split(" ");
			String x1 = split[1];
			String y1 = split[2];
			String z1 = split[3];

			for (int j = 0; j < clus.size(); j++) {

				if (i != j) {
					split = clus.get(j).split(" ");
					String x2 = split[1];
					String y2 = split[2];
					String z2 = split[3];

					double x = Double.parseDouble(x2) - Double.parseDouble(x1);
					double y = Double.parseDouble(y2) - Double.parseDouble(y1);
					double z = Double.parseDouble(z2) - Double.parseDouble(z1);

					double distance = Math.sqrt(x * x + y * y + z * z);
					distances.add(distance);
				}
			}

		}
		return distances;
	}
}
