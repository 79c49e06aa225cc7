/*
 * Joins ILinearRegGenerator and ICERegGenerator into one type without adding members.
 */
package quadenor.structure.decorate.function.ce.reg;

import quadenor.model.reg.ILinearRegGenerator;

public interface ILinearCERegGenerator extends ILinearRegGenerator, ICERegGenerator {

}
