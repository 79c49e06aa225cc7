/*
 * Regularizer generator that also holds a multiplicity exponent and a set of active cluster
 * groups, each readable and settable.
 */
package quadenor.structure.decorate.function.ce.reg;

import quadenor.model.reg.IRegGenerator;
import quadenor.structure.decorate.function.ce.clusters.ClusterGroup;

public interface ICERegGenerator extends IRegGenerator {
	public double getMultiplicityExponent();
	public void setMultiplicityExponent(double value);
	public ClusterGroup[] getActiveGroups();
	public void setActiveGroups(ClusterGroup[] activeGroups);
}
