package quadenor.io.reax;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

import quadenor.util.StringUtils;
import quadenor.util.arrays.ArrayUtils;

/**
 * Force field read from and written to a text file: a description line, then seven sections in
 * fixed order (general, atom, bond, off-diagonal, valence angle, torsion, hydrogen bond). Each
 * section opens with a line whose first token is its entry count. Reading and writing walk the
 * sections in the same order, so a written file reads back the same way.
 */
public class FField {
   //Number of leading type-index columns in each row, indexed by section number minus one.
   //The general (1) and atom (2) sections have none.
   private static int[] HEADER_SIZE_BY_SECTION = {0, 0, 2, 2, 3, 4, 3,};
   private static String GENERAL_HEADER = "       ! Number of general parameters   ";
   /**
    * The three embedded line breaks give the atom header four lines in all. readAtomParams skips
    * exactly the three lines after the count line, so both must change together.
    */
   private static String ATOM_HEADER = "    ! Nr of atoms; cov.r; valency;a.m;Rvdw;Evdw;gammaEEM;cov.r2;#\n"
                                      +"            alfa;gammavdW;valency;Eunder;Eover;chiEEM;etaEEM;n.u.               \n"
                                      +"            cov r3;Elp;Heat inc.;n.u.;n.u.;n.u.;n.u.                            \n"
                                      +"            ov/un;val1;n.u.;val3,vval4           ";
   /**
    * Two header lines; readBondParams skips the one line after the count line.
    */
   private static String BOND_HEADER = "      ! Nr of bonds; Edis1;LPpen;n.u.;pbe1;pbo5;13corr;pbo6   \n"
                                      +"                         pbe2;pbo3;pbo4;n.u.;pbo1;pbo2;ovcorr  ";
   private static String OFF_DIAGONAL_HEADER = "    ! Nr of off-diagonal terms; Ediss;Ro;gamma;rsigma;rpi;rpi2   ";
   private static String VALENCE_ANGLE_HEADER = "    ! Nr of angles;at1;at2;at3;Thetao,o;ka;kb;pv1;pv2;val(bo)";
   private static String TORSION_ANGLE_HEADER = "    ! Nr of torsions;at1;at2;at3;at4;;V1;V2;V3;V2(BO);vconj;n.u;n";
   private static String HYDROGEN_BOND_HEADER = "    ! Nr of hydrogen bonds;at1;at2;at3;Rhb;Dehb;vhb1             ";

   protected String m_Description;

   protected double[] m_GeneralParameters;
   /**
    * Parallel to m_GeneralParameters: comment i belongs to value i, and both lengths come from the
    * general section's count.
    */
   protected String[] m_GeneralComments;
   /**
    * One symbol per atom row, held apart from the numeric rows. This is why the atom section has
    * no leading index columns.
    */
   protected String[] m_AtomSymbols;

   // Indexed as (Section # -2, Force field type -1, column within the section's row)
   protected double[][][] m_ParametersBySection = new double[6][][];

   /**
    * Creates a new <code>FField</code> instance from the give ffield file.
    * <b>This doesn't yet expect the possible optional "extra lines" at the end of the file.</b>
    *
    * @param fileName a <code>String</code> value
    */
   public FField (String fileName) {
      // The read calls must stay in file order. Each one consumes exactly its section's lines, so
      // a miscount shifts every later section.
      try {
         LineNumberReader reader = new LineNumberReader(new FileReader(fileName));
         try {
         // Kept verbatim and written back as the first line.
         m_Description = reader.readLine();
         readGeneralParams(reader);
         readAtomParams(reader);
         readBondParams(reader);
         readOffDiagonalParams(reader);
         readValenceAngleParams(reader);
         readTorsionAngleParams(reader);
         readHydrogenBondParams(reader);
         } finally {
            reader.close();
         }
      } catch (IOException e) {
         // Wrapped so the constructor need not declare IOException. NumberFormatException from a
         // malformed number passes through unwrapped.
         throw new RuntimeException(e);
      }
   }

   /**
    * Creates a new <code>FField</code> instance by copying the given one.
    * @param ffield a <code>FField</code> value
    */
   public FField (FField ffield) {
      m_Description = ffield.m_Description;
      m_AtomSymbols = ArrayUtils.copyArray(ffield.m_AtomSymbols);
      m_GeneralComments = ArrayUtils.copyArray(ffield.m_GeneralComments);
      m_GeneralParameters = ArrayUtils.copyArray(ffield.m_GeneralParameters);
      m_ParametersBySection = ArrayUtils.copyArray(ffield.m_ParametersBySection);
   }

   /**
    * Gets a particular parameter of a particular section and element type.
    * @param sectionNum an <code>int</code> value between one and seven.
    * @param typeNum an <code>int</code> value representing the force field type number of the given section.
    * @param paramNum an <code>int</code> value, the one-based parameter number within the entry.
    * @return a <code>double</code> value
    */
   public double getValue (int sectionNum, int typeNum, int paramNum) {
      // The general section has one value per entry, so typeNum picks the value and paramNum is
      // ignored. getValue(1, 3, x) reads m_GeneralParameters[2].
      if (sectionNum == 1) {
         return m_GeneralParameters[typeNum - 1];
      } else {
         // Skips the leading type-index columns. For section 3 (two index columns), paramNum 1
         // maps to column 1 + 2 - 1 = 2, the first real value. For section 2 the offset is zero
         // because the symbol lives in m_AtomSymbols. A paramNum of 0 or less lands in the index
         // columns instead of failing.
         return m_ParametersBySection[sectionNum - 2][typeNum - 1][paramNum + HEADER_SIZE_BY_SECTION[sectionNum - 1] - 1];
      }
   }

   /**
    * Sets a particular parameter of a particular section and element type.
    * @param sectionNum an <code>int</code> value between one and seven.
    * @param typeNum an <code>int</code> value representing the force field type number of the given section.
    * @param paramNum an <code>int</code> value, the one-based parameter number within the entry.
    * @param value a <code>double</code> value
    */
   public void setValue (int sectionNum, int typeNum, int paramNum, double value) {
      if (sectionNum == 1) {
         m_GeneralParameters[typeNum - 1] = value;
      } else {
         // Same indexing as getValue. Writing into an index column changes which types the row
         // names, since the writers round those columns to integers.
         m_ParametersBySection[sectionNum - 2][typeNum - 1][paramNum + HEADER_SIZE_BY_SECTION[sectionNum - 1] - 1] = value;
      }
   }

   /**
    * Writes this <code>FField</code> to the given file.
    *
    * @param fileName a <code>String</code> value
    */
   public void writeFile (String fileName) {
      try {
         BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
         try {
         // An IOException here is rethrown unchecked, as in the reading constructor.
         write(writer);
         writer.flush();
         } finally {
            writer.close();
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Writes this <code>FField</code> to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void write (Writer writer)
                                    throws IOException {
      // Written in the order the constructor reads, so the output can be loaded back with new
      // FField(fileName).
      writer.write(m_Description);
      newLine(writer);
      writeGeneralParams(writer);
      writeAtomParams(writer);
      writeBondParams(writer);
      writeOffDiagonalParams(writer);
      writeValenceAngleParams(writer);
      writeTorsionAngleParams(writer);
      writeHydrogenBondParams(writer);
   }

   /**
    * Writes the "general parameters" section of a ffield.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeGeneralParams(Writer writer)
                                                throws IOException {
      // The count goes first on the line because the reader parses only the first token and treats
      // the rest as header text.
      writer.write(StringUtils.rightAlign(m_GeneralParameters.length, 3) + GENERAL_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int paramNum = 0; paramNum < m_GeneralParameters.length; paramNum++) {
         // Four decimals, so 0.5 becomes "0.5000" and is right-aligned to 10. The comment keeps
         // the leading whitespace it had when read, and that whitespace is what separates it from
         // the value.
         String outputString = StringUtils.rightAlign(formatter.format(m_GeneralParameters[paramNum]), 10);
         writer.write(outputString + m_GeneralComments[paramNum]);
         newLine(writer);
      }
   }

   /**
    * Writes the "atom parameters" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeAtomParams (Writer writer)
                                              throws IOException {
      double[][] parameters = m_ParametersBySection[0];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + ATOM_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         //Output 8 parameters in the first line.
         writer.write(" " + StringUtils.padRight(m_AtomSymbols[typeNum], 2));
         for (int paramNum = 0; paramNum < 8; paramNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum]);
            // Each value fills a 9-character column; "-12.3456" is 8 characters, leaving one
            // leading space.
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
         //Output 8 parameters each in the following three lines.
         int paramNum = 8;
         // Rows 1 to 3 carry columns 8 through 31, so every atom row must hold at least 32 values.
         for (int rowNum = 1; rowNum < 4; rowNum++) {
            writer.write("   ");
            for (int colNum = 0; colNum < 8; colNum++) {
               String formattedParam = formatter.format(parameters[typeNum][paramNum]);
               writer.write(StringUtils.padLeft(formattedParam, 9));
               paramNum++;
            }
            newLine(writer);
         }
      }
   }

   /**
    * Writes the "bond parameter" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeBondParams (Writer writer)
                                              throws IOException {
      double[][] parameters = m_ParametersBySection[1];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + BOND_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         // Type indices are stored as doubles and rounded back to integers so they print without
         // decimals.
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][0]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][1]), 3));
         //Output 16 parameters split over two lines.
         int paramNum = 2;
         for (int rowNum = 0; rowNum < 8; rowNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum++]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
         // Six spaces indent the second line past the two 3-wide index fields.
         writer.write("      ");
         for (int rowNum = 0; rowNum < 8; rowNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum++]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
      }
   }

   /**
    * Writes the "off-diagonal parameters" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeOffDiagonalParams (Writer writer)
                                                     throws IOException {
      double[][] parameters = m_ParametersBySection[2];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + OFF_DIAGONAL_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][0]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][1]), 3));
         //Output six parameters.
         for (int paramNum = 2; paramNum < parameters[typeNum].length; paramNum++) {
            // The loop runs to the row length, so columns left at zero by a short input line are
            // written as 0.0000.
            String formattedParam = formatter.format(parameters[typeNum][paramNum]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
      }
   }

   /**
    * Writes the "valence angle parameter" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeValenceAngleParams (Writer writer)
                                                      throws IOException {
      double[][] parameters = m_ParametersBySection[3];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + VALENCE_ANGLE_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][0]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][1]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][2]), 3));
         //Output seven parameters.
         for (int paramNum = 3; paramNum < parameters[typeNum].length; paramNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
      }
   }

   /**
    * Writes the "torsion angle parameter" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeTorsionAngleParams (Writer writer)
                                                      throws IOException {
      double[][] parameters = m_ParametersBySection[4];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + TORSION_ANGLE_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][0]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][1]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][2]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][3]), 3));
         //Output seven parameters.
         for (int paramNum = 4; paramNum < parameters[typeNum].length; paramNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
      }
   }

   /**
    * Writes the "hydrogen bond parameter" section of a ffield to the given <code>Writer</code>.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException if an error occurs
    */
   public void writeHydrogenBondParams (Writer writer)
                                                      throws IOException {
      double[][] parameters = m_ParametersBySection[5];
      writer.write(StringUtils.rightAlign(parameters.length, 3) + HYDROGEN_BOND_HEADER);
      newLine(writer);
      DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));
      for (int typeNum = 0; typeNum < parameters.length; typeNum++) {
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][0]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][1]), 3));
         writer.write(StringUtils.rightAlign((int) Math.round(parameters[typeNum][2]), 3));
         //Output four parameters.
         for (int paramNum = 3; paramNum < parameters[typeNum].length; paramNum++) {
            String formattedParam = formatter.format(parameters[typeNum][paramNum]);
            writer.write(StringUtils.padLeft(formattedParam, 9));
         }
         newLine(writer);
      }
   }

   /**
    * Writes a newline to the given writer.
    *
    * @param writer a <code>Writer</code> value
    * @exception IOException a request to write a new line failed
    */
   protected void newLine (Writer writer)
                                         throws IOException {
      // Always "\n" rather than the platform separator, so output is byte-identical on every
      // platform.
      writer.write("\n");
   }

   /**
    * Reads the general params from the given <code>LineNumberReader</code>.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   protected void readGeneralParams (LineNumberReader reader)
                                                             throws IOException {
      // A truncated file makes readLine return null, and the StringTokenizer constructor then
      // throws NullPointerException.
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numParams = Integer.parseInt(st.nextToken());
      m_GeneralParameters = new double[numParams];
      m_GeneralComments = new String[numParams];
      for (int paramNum = 0; paramNum < m_GeneralParameters.length; paramNum++) {
         st = new StringTokenizer(reader.readLine());
         m_GeneralParameters[paramNum] = Double.parseDouble(st.nextToken());
         // Each line must hold a comment after its value. A line with only a value makes nextToken
         // throw NoSuchElementException.
         m_GeneralComments[paramNum] = concatenateRemainingTokens(st);
      }
   }

   /**
    * Reads atom parameters for each atom type.  Note: always reads 32 columns in for now.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   protected void readAtomParams (LineNumberReader reader)
                                                          throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numAtoms = Integer.parseInt(st.nextToken());
      m_AtomSymbols = new String[numAtoms];
      // Skip the three continuation lines of the atom header.
      reader.readLine();
      reader.readLine();
      reader.readLine();
      // Fixed at 32 columns. More than 32 values across an atom's four lines throws
      // ArrayIndexOutOfBoundsException, and fewer leave trailing zeros. Values fill columns in
      // reading order however they are split across lines.
      m_ParametersBySection[0] = new double[numAtoms][32];
      for (int atomNum = 0; atomNum < numAtoms; atomNum++) {
         String line = reader.readLine();
         st = new StringTokenizer(line);
         //Read the first line of this atom's data.
         m_AtomSymbols[atomNum] = st.nextToken();
         int paramNum = 0;
         while (st.hasMoreTokens()) {
            m_ParametersBySection[0][atomNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
         //Read the second line of this atom's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[0][atomNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
         //Read the third line of this atom's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[0][atomNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
         //Read the fourth line of this atom's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[0][atomNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Reads the bond parameters, two lines per bond type.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   private void readBondParams (LineNumberReader reader)
                                                        throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numBonds = Integer.parseInt(st.nextToken());
      // Skip the second bond header line.
      reader.readLine();
      // 18 columns: two type indices followed by 16 values spread over two lines. A longer row
      // throws ArrayIndexOutOfBoundsException.
      m_ParametersBySection[1] = new double[numBonds][18];
      for (int bondNum = 0; bondNum < numBonds; bondNum++) {
         int paramNum = 0;
         //Read the first line of this bond's data.
         String line = reader.readLine();
         st = new StringTokenizer(line);
         while (st.hasMoreTokens()) {
            m_ParametersBySection[1][bondNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[1][bondNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Reads the off-diagonal parameters, one line per term.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   private void readOffDiagonalParams (LineNumberReader reader)
                                                               throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numTerms = Integer.parseInt(st.nextToken());
      // 8 columns: two type indices and six values. Extra tokens overflow the row and throw. This
      // section has a single header line, so nothing is skipped.
      m_ParametersBySection[2] = new double[numTerms][8];
      for (int termNum = 0; termNum < numTerms; termNum++) {
         int paramNum = 0;
         //Read the line of this term's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[2][termNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Reads the valence angle parameters, one line per term.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   private void readValenceAngleParams (LineNumberReader reader)
                                                                throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numTerms = Integer.parseInt(st.nextToken());
      // 10 columns: three type indices and seven values.
      m_ParametersBySection[3] = new double[numTerms][10];
      for (int termNum = 0; termNum < numTerms; termNum++) {
         int paramNum = 0;
         //Read the line of this term's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[3][termNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Reads the torsion angle parameters, one line per term.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   private void readTorsionAngleParams (LineNumberReader reader)
                                                                throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numTerms = Integer.parseInt(st.nextToken());
      // 11 columns: four type indices and seven values.
      m_ParametersBySection[4] = new double[numTerms][11];
      for (int termNum = 0; termNum < numTerms; termNum++) {
         int paramNum = 0;
         //Read the line of this term's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[4][termNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Reads the hydrogen bond parameters, one line per term.
    *
    * @param reader a <code>LineNumberReader</code> value
    * @exception IOException if an error occurs
    */
   private void readHydrogenBondParams (LineNumberReader reader)
                                                                throws IOException {
      StringTokenizer st = new StringTokenizer(reader.readLine());
      int numTerms = Integer.parseInt(st.nextToken());
      // 7 columns: three type indices and four values.
      m_ParametersBySection[5] = new double[numTerms][7];
      for (int termNum = 0; termNum < numTerms; termNum++) {
         int paramNum = 0;
         //Read the line of this term's data.
         st = new StringTokenizer(reader.readLine());
         while (st.hasMoreTokens()) {
            m_ParametersBySection[5][termNum][paramNum++] = Double.parseDouble(st.nextToken());
         }
      }
   }

   /**
    * Sets the ffield description line.
    *
    * @param description a <code>String</code> value
    */
   public void setDescription (String description) {
      m_Description = description;
   }

   /**
    * Concatenate all the remaining tokens of the given <code>StringTokenizer</code> into a
    * single <code>String</code>.
    *
    * @param st a <code>StringTokenizer</code> value
    * @return a <code>String</code> value
    */
   protected String concatenateRemainingTokens (StringTokenizer st) {
      // Switching the delimiter to newline returns the rest of the line, leading whitespace
      // included. The new delimiter also sticks for later calls on this tokenizer, so it should
      // not be used for whitespace-separated tokens afterwards.
      return st.nextToken("\n");
   }

}
