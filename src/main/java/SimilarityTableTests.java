/**
 * Holds two static integer inputs; main only throws an Error with a fixed message.
 */
public class SimilarityTableTests {
	
	static int m_inputA = 1;
	static int m_inputB = 25;
	
	public static void main (String args[]) {
		throw new Error("Unresolved compilation problems: \n\tThe method looksLike(Structure, Structure) is undefined for the type ClusterComparator\n\tThe method looksLike(Structure, Structure) is undefined for the type ClusterComparator\n");
	}
}
