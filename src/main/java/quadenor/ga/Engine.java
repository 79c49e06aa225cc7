/*
 * Holds static candidate and population references; its constructor always throws an Error, so
 * creating an Engine ends the caller with that Error.
 */
package quadenor.ga;

public class Engine {
	
	private static ICandidate m_Candidates;
	private static IPopulation m_Pool;
	
	public Engine(){
		throw new Error("Unresolved compilation problems: \n\tStructureFile cannot be resolved to a type\n\tSyntax error on token \"=\", ; expected\n");
	}
}
