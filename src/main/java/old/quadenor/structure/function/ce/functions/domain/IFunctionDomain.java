package old.quadenor.structure.function.ce.functions.domain;

/** ****************************************************************************
 Interface specifying the domain of a function.  Use when the domain for the
 IBasisFunction needs to be described.

 Implementations also provide the option to generate random points within the
 domain using getRandomValues(double[]), changeValuesRandomly(double[], double[])
 and methods to set and get a default point.
 ***************************************************************************** */
public interface IFunctionDomain {

    /**
     Returns the number of variables needed to specify the domain.
     */
    public int numVariables();

    /**
     Returns an array of random values within the bounds given by all
     calls to getMinimum and getMaximum.
     
     @param template array to fill, or null to create a new one
     @return values within boundaries
     */
    public double[] getRandomValues(double[] template);

    /**
     Returns an array of new values near the given set
     
     @param oldValues the set of values to be replaced
     @return new values
     */
    public double[] changeValuesRandomly(double[] oldValues, double[] template);

    /**
     Returns an array of default values, by which this domain can
     be initialized.
     
     @param template array to fill, or null to create a new one
     @return default values
     */
    public double[] getDefaultValues(double[] template);

    /**
     Sets default values, by which this domain can
     be initialized.
     If the values are outside the domain, the default value
     remains  unchanged.
     
     @param values default values
     */
    public void setDefaultValues(double[] values);

    /**
     Describes whether the given value lie within the domain
     
     @return true if value inside the domain
     */
    public boolean containsValues(double[] values);

    /**
     Returns an object that is an identical copy of this domain
     
     @return identical copy
     */
    public IFunctionDomain copy();

    /**
     Returns the maximum valid value of a variable of this domain
     */
    public double getMaximum(int varNum);

    /**
     Returns the minimum valid value of a variable of this domain
     */
    public double getMinimum(int varNum);
}
