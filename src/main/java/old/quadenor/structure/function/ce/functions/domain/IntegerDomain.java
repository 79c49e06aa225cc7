/*
 * Represents a one-variable domain of all integers from min to max inclusive, handing values out
 * as doubles in one-element arrays. The default, random draws and random moves are all checked
 * against or built from that range. The random source is a static field that each constructor call
 * replaces, so it is shared by all instances.
 */
package old.quadenor.structure.function.ce.functions.domain;

import java.util.Random;

/** ****************************************************************************
 Simple implementation of IFunctionDomain over an inclusive range of integers.

 ***************************************************************************** */
public class IntegerDomain implements IFunctionDomain {

    private int m_Min;
    private int m_Max;
    /**
     * Static, so every instance uses whichever generator the most recent constructor created.
     */
    private static Random m_Generator;
    private int m_Default;

    public IntegerDomain(int min, int max) {
        m_Min = min;
        m_Max = max;
        m_Default = min;
        m_Generator = new Random();
    }

    public double[] getDefaultValues(double[] template) {
        double[] returnArray = template == null ? new double[1] : template;
        returnArray[0] = m_Default;
        return returnArray;
    }

    /**
     * Values failing containsValues, such as 2.5 or anything outside the range, leave the default
     * unchanged.
     */
    public void setDefaultValues(double[] values) {
        if (!containsValues(values)) {
            return;
        }
        m_Default = (int) values[0];
    }

    public int numVariables() {
        return 1;
    }

    public int numValues() {
        return m_Max - m_Min + 1;
    }

    public double getMinimum(int varNum) {
        return m_Min;
    }

    public double getMaximum(int varNum) {
        return m_Max;
    }

    public boolean isMinInclusive(int varNum) {
        return true;
    }

    public boolean isMaxInclusive(int varNum) {
        return true;
    }

    public double[] getRandomValues(double[] template) {
        double[] returnArray = template == null ? new double[1] : template;
        // nextInt returns 0..count−1, so adding m_Min gives each integer in the range with equal
        // chance. For example, [3, 5] draws from 0..2 and yields 3, 4 or 5.
        returnArray[0] = m_Generator.nextInt(m_Max - m_Min + 1) + m_Min;
        return returnArray;
    }

    public IFunctionDomain copy() {
        // The copy keeps this domain's default.
        IntegerDomain copy = new IntegerDomain(m_Min, m_Max);
        copy.m_Default = m_Default;
        return copy;
    }

    public boolean containsValues(double[] values) {
        int val = (int) values[0];
        // The truncating cast differs from the input for fractional values (2.5 becomes 2), so
        // those values are rejected.
        if (val != values[0]) {
            return false;
        }
        if (val >= m_Min && val <= m_Max) {
            return true;
        } else {
            return false;
        }
    }

    public double[] changeValuesRandomly(double[] oldValues, double[] template) {
        if (template == null) {
            template = new double[1];
        }

        int numValues = numValues();

        // nextInt needs a positive bound, so the domain must hold at least two values. delta falls
        // in 1..numValues-1.
        int delta = m_Generator.nextInt(numValues - 1) + 1;

        // Shifting by delta modulo the count wraps past the maximum, so the result differs from an
        // in-range old value. For example, range 0..4 with old value 3 and delta 4 gives (3+4)%5 =
        // 2.
        template[0] = m_Min + (oldValues[0] - m_Min + delta) % numValues;

        return template;
    }
}
