/*
 * Basis where every function gives 0 for site state 0 and 1 for any other state, and reports
 * itself as not orthogonal.
 */
package quadenor.structure.decorate.function.ce.basis;

public class ANDBasis extends CEBasis
{
	public ANDBasis()
	{
	}
	
	@Override
	public double getFunctionValue(int siteState, int functionNumber, int numAllowedStates)
	{
		return siteState == 0 ? 0 : 1;
	}
	
	@Override
	public boolean isOrthogonal()
	{
		return false;
	}
}
