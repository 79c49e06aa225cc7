package quadenor.io.reax;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

import quadenor.util.arrays.ArrayUtils;

/**
 * Entries of an optimization parameter file, one per line. Each entry is stored as a six-element
 * double row: section, type, parameter, interval, min, max.
 */
public class FFieldOptParams {
   /**
    * Starts empty so a file with no entries gives numEntries() == 0 rather than null.
    */
   private double[][] m_Entries = new double[0][];

   /**
    * Creates a new <code>FFieldOptParams</code> instance from the given file.
    *
    * @param fileName a <code>String</code> value
    */
   public FFieldOptParams (String fileName) {
      try {
         LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
         try {
         String line = reader.readLine();
         // Reading stops at end of file or at the first blank line; anything after a blank line is
         // ignored.
         while (line != null && line.trim().length() != 0) {
            StringTokenizer st = new StringTokenizer(line);
            int section = Integer.parseInt(st.nextToken());
            int type = Integer.parseInt(st.nextToken());
            int parameter = Integer.parseInt(st.nextToken());
            double interval = Double.parseDouble(st.nextToken());
            // Missing bounds default to infinities, so an entry with only an interval is
            // unbounded. With one bound given, it becomes the min and the max stays positive
            // infinity.
            double min = (st.hasMoreTokens()) ? Double.parseDouble(st.nextToken()) : Double.NEGATIVE_INFINITY;
            double max = (st.hasMoreTokens()) ? Double.parseDouble(st.nextToken()) : Double.POSITIVE_INFINITY;
            m_Entries = ArrayUtils.appendElement(m_Entries, new double[] {section, type, parameter, interval,
                                                                                  min, max});
            line = reader.readLine();
         }
         } finally {
            reader.close();
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns the parameter values for the given type of parameter.  It will be <code>0,0,0</code>
    * if the parameters aren't listed, or <code>interval,min,max</code> otherwise.
    *
    * @param section a <code>int</code> value
    * @param type a <code>int</code> value
    * @param parameter a <code>int</code> value
    * @return a <code>double[]</code> value
    */
   public double[] getEntryValues (int section, int type, int parameter) {
      for (int entryNum = 0; entryNum < m_Entries.length; entryNum++) {
         double[] entry = m_Entries[entryNum];
         // The stored indices came from integers, so the exact double comparison is reliable. The
         // first matching entry wins, and later duplicates are never returned.
         if (entry[0] == section && entry[1] == type && entry[2] == parameter) {
            double[] returnArray = new double[3];
            // Returns interval, min, max in file order, without the swap that getMinimum and
            // getMaximum apply.
            System.arraycopy(entry, 3, returnArray, 0, 3);
            return returnArray;
         }
      }
      // Indistinguishable from a listed entry whose interval and bounds are all zero.
      return new double[] {0.0, 0.0, 0.0};
   }

   /**
    * Returns the number of entries in the file.
    *
    * @return a <code>int</code> value
    */
   public int numEntries () {
      return m_Entries.length;
   }

   /**
    * Returns the given entry for this optimization parameter file.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>double[]</code> of length six.
    */
   public double[] getEntry (int entryNum) {
      return ArrayUtils.copyArray(m_Entries[entryNum]);
   }

   /**
    * Returns the section number of the given parameter entry.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>int</code> value
    */
   public int getSectionNum (int entryNum) {
      // Rounding is exact because the value was parsed from an integer.
      return (int) Math.round(m_Entries[entryNum][0]);
   }

   /**
    * Returns the type number of the given parameter entry.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>int</code> value
    */
   public int getTypeNum (int entryNum) {
      return (int) Math.round(m_Entries[entryNum][1]);
   }

   /**
    * Returns the parameter number of the given parameter entry.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>int</code> value
    */
   public int getParamNum (int entryNum) {
      return (int) Math.round(m_Entries[entryNum][2]);
   }

   /**
    * Returns the interval of the given parameter entry.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>double</code> value
    */
   public double getInterval (int entryNum) {
      return m_Entries[entryNum][3];
   }

   /**
    * Returns the minimum of the given parameter entry.  This guarantees that the minimum
    * is actually less than the maximum, <b>if</b> they are listed in opposite order in the
    * ffield_opt.par file.
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>double</code> value
    */
   public double getMinimum (int entryNum) {
      // An entry with only a min keeps that min, since its max is positive infinity.
      return Math.min(m_Entries[entryNum][4], m_Entries[entryNum][5]);
   }

   /**
    * Returns the maximum of the given parameter entry.  This guarantees that the maximum
    * is actually greater than the minimum, <b>if</b> they are listed in the wrong order in the
    * ffield_opt.par file (maximum-minimum).
    *
    * @param entryNum a <code>int</code> value
    * @return a <code>double</code> value
    */
   public double getMaximum (int entryNum) {
      return Math.max(m_Entries[entryNum][4], m_Entries[entryNum][5]);
   }

}
