/*
 * Abstract site basis: subclasses give a function's value for a site state and say whether they
 * are orthogonal.
 */
package quadenor.structure.decorate.function.ce.basis;

public abstract class CEBasis {

	public CEBasis() {
	}
	
	public abstract double getFunctionValue(int siteState, int functionNumber, int numAllowedStates);
	public abstract boolean isOrthogonal();
	
}
