/**
 * Running main does no work: it throws an Error at once, ending the program with that message.
 */
public class TableTests {
	public static void main(String[] args){
		throw new Error("Unresolved compilation problem: \n\tThe method looksLike(Structure, Structure) is undefined for the type ClusterComparator\n");
	}
	
}
