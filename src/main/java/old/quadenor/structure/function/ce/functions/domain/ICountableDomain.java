package old.quadenor.structure.function.ce.functions.domain;

/** ****************************************************************************
 Subinterface of IFunctionDomain.

 This interface is implemented by function domains that can map their
 values to integers starting from zero, the integer index.  getValue
 returns the value for that index.
 ***************************************************************************** */
public interface ICountableDomain extends IFunctionDomain {

    /**
     Returns the total number of values spanned by the domain.
     */
    public int numAllowedValues();

    /**
     Returns the value for the given index.
     */
    public double getValue(int index);
}
