import quadenor.structure.Structure;

/**
 * Compares two cluster structures by their sorted pair distances, species by species.
 */
public class ClusterComparator {

	/**
	 * The similarity score of two clusters: the summed relative difference of their sorted
	 * same-species pair distances plus the largest single difference, rounded to 1e-4
	 * (see {@link Weights#getSimilarityScore(Structure, Structure)}). Alike clusters score near 0.
	 * Both clusters must hold the same number of atoms of each species.
	 * 
	 * @param a the first cluster
	 * @param b the second cluster
	 * @return the similarity score, 0 for identical clusters
	 */
	public static double similar(Structure a, Structure b) {
		return Weights.getSimilarityScore(a, b);
	}
}
