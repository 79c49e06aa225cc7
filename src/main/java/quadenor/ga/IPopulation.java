/*
 * A population type that declares no methods.
 */
package quadenor.ga;

public interface IPopulation {
	
}
