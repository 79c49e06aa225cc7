/*
 * Describes one real variable on the half-open interval [min, max), with a movable default that
 * starts at the midpoint. Random values are drawn uniformly from the interval. Random moves stay
 * within a window of the allowed increment around the old value, clipped to the interval; while no
 * non-negative increment has been set, they fall back to a fresh uniform draw. The varNum-taking
 * accessors reject only indices above zero and otherwise match the no-argument forms.
 */
package old.quadenor.structure.function.ce.functions.domain;

import java.util.Random;

/** ****************************************************************************
 Domain of a function with a single continuous input variable.
 The minimum is inclusive and the maximum is exclusive.
 ***************************************************************************** */
public class SingleContinuousDomain implements IFunctionDomain {

    private final double m_Min;
    private final double m_Max;
    /**
     * Static and final, so all instances draw from one shared generator.
     */
    private static final Random m_Generator = new Random();
    private double m_Default;
    /**
     * This is the half-width of the window used by changeValuesRandomly; the initial −1 marks it
     * as unset.
     */
    private double m_AllowedIncrement;

    public SingleContinuousDomain(double min, double max) {
        m_Min = min;
        m_Max = max;
        // For example, [0, 10) starts with default 5.
        m_Default = (m_Min + m_Max) / 2;
        m_AllowedIncrement = -1.0;
    }

    public double[] getDefaultValues(double[] template) {
        double[] returnArray = template == null ? new double[1] : template;
        returnArray[0] = m_Default;
        return returnArray;
    }

    public void setDefaultValues(double[] values) {
        // Because the maximum is exclusive, an attempt to set the default to m_Max itself is
        // ignored.
        if (!containsValues(values)) {
            return;
        }
        m_Default = values[0];
    }

    public int numVariables() {
        return 1;
    }

    public double getMinimum(int varNum) {
        // Only indices above zero throw; any varNum of 0 or less returns m_Min.
        if (varNum > 0) {
            throw new RuntimeException("There is not more than one variable in SingleContinuousDomain");
        }
        return m_Min;
    }

    public double getMaximum(int varNum) {
        if (varNum > 0) {
            throw new RuntimeException("There is not more than one variable in SingleContinuousDomain");
        }
        return m_Max;
    }

    public boolean isMinInclusive(int varNum) {
        if (varNum > 0) {
            throw new RuntimeException("There is not more than one variable in SingleContinuousDomain");
        }
        return true;
    }

    public boolean isMaxInclusive(int varNum) {
        if (varNum > 0) {
            throw new RuntimeException("There is not more than one variable in SingleContinuousDomain");
        }
        return false;
    }

    public double[] getRandomValues(double[] template) {
        double[] returnArray = template == null ? new double[1] : template;
        returnArray[0] = getRandomValue();
        return returnArray;
    }

    public double getMinimum() {
        return m_Min;
    }

    public double getMaximum() {
        return m_Max;
    }

    public boolean isMinInclusive() {
        return true;
    }

    public boolean isMaxInclusive() {
        return false;
    }

    public double getRandomValue() {
        // nextDouble lies in [0, 1), so the result is in [min, max), matching containsValues.
        return m_Min + (m_Max - m_Min) * m_Generator.nextDouble();
    }

    public IFunctionDomain copy() {
        // The copy keeps the bounds, the default and the allowed increment.
        SingleContinuousDomain copy = new SingleContinuousDomain(m_Min, m_Max);
        copy.m_Default = m_Default;
        copy.m_AllowedIncrement = m_AllowedIncrement;
        return copy;
    }

    public boolean containsValues(double[] values) {
        double value = values[0];
        if (value >= m_Min && value < m_Max) {
            return true;
        } else {
            return false;
        }
    }

    public double[] changeValuesRandomly(double[] oldValues, double[] template) {

        // Any negative increment, including the initial −1, means no window, so the move is a
        // fresh uniform draw.
        if (m_AllowedIncrement < 0) {
            return getRandomValues(template);
        }

        if (template == null) {
            // This array is sized to oldValues, whereas the other branches create one of length
            // one.
            template = new double[oldValues.length];
        }

        // Clipping keeps the window inside the domain. For example, [0, 10) with increment 2 and
        // old value 9 gives a window from 7 to 10.
        double min = Math.max(m_Min, oldValues[0] - m_AllowedIncrement);
        double max = Math.min(m_Max, oldValues[0] + m_AllowedIncrement);

        // An increment of zero makes min equal max for an in-range old value, so that value is
        // returned unchanged.
        template[0] = min + m_Generator.nextDouble() * (max - min);

        return template;
    }

    public void setAllowedIncrement(double increment) {
        m_AllowedIncrement = increment;
    }
}
