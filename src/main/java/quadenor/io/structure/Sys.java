/*
 * Reads, holds and writes a crystal structure in a plain-text layout: one set_cell line with three
 * cell lengths, then one atom line per site giving a label, a name and three coordinates, all in
 * SYS_BASIS units. Reading a file fills the cell vectors, the periodicity flags (all true), the
 * site coordinates and the species in file order. mergeData can fill the same fields from any
 * IStructureData instead. writeFile writes whichever fields are set, so one of the constructors
 * must run first.
 */
package quadenor.io.structure;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianScaleBasis;
import quadenor.structure.IStructureData;
import quadenor.util.arrays.ArrayUtils;

public class Sys implements IStructureData
{
	// Coordinates in the file are in Bohr radii
	private static CartesianScaleBasis SYS_BASIS =
		new CartesianScaleBasis(0.529177249);

	/**
	 * Set only when a file is read, and used in parse error messages; it stays null when the data
	 * comes from mergeData.
	 */
	private String m_FileName;
	private Vector[] m_CellVectors;
	private boolean[] m_IsVectorPeriodic;
	private Coordinates[] m_SiteCoords;
	private Species[] m_SiteSpecies;
	/**
	 * One entry per site, taken from the column after the site label when reading; it stays null
	 * when filled through mergeData.
	 */
	private String[] m_FullSpeciesNames;
	private String m_Description = "Unknown Structure";

	public Sys(String fileName)
	{
		try
		{
			readFile(fileName);
		}
		catch (IOException e)
		{
			throw new RuntimeException(
				"Error reading file " + fileName,
				e
			);
		}
	}
	
	public Sys(IStructureData data)
	{
		mergeData(data);
	}

	public CartesianScaleBasis getBasis()
	{
		return SYS_BASIS;
	}

	public void writeFile(String fileName)
	{
		try
		{
			FileWriter fileWriter = new FileWriter(fileName);
			BufferedWriter writer = new BufferedWriter(fileWriter);

			try
			{
				writeCellVectors(writer);
				writeSites(writer);

				writer.flush();
			}
			finally
			{
				writer.close();
			}
		} catch (IOException e)
		{
			throw new RuntimeException(
				"Failed to write Sys file " + fileName,
				e
			);
		}
	}
	
	protected void writeCellVectors(BufferedWriter writer) throws IOException
	{
		// Each entry starts at zero, so a negative component never raises a dimension. For a
		// diagonal cell such as (5,0,0), (0,6,0), (0,0,7), the per-axis maxima are exactly 5, 6
		// and 7.
		double[] maxDimensions = new double[m_CellVectors.length];
		
		for (int vecNum = 0; vecNum < m_CellVectors.length; vecNum++)
		{
			double[] thisBasisArray = m_CellVectors[vecNum].getDirectionArray(
				SYS_BASIS
			);
			for (int coordNum = 0; coordNum < thisBasisArray.length; coordNum++)
				maxDimensions[coordNum] = Math.max(
					maxDimensions[coordNum],
					thisBasisArray[coordNum]
				);
		}
		
		
		// Locale.ROOT keeps a dot as the decimal separator under any default locale, so
		// Double.parseDouble in readCell can read the output back.
		DecimalFormat formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ROOT));
		
		writer.write("set_cell     ");

		writer.write(
			formatter.format(maxDimensions[0]) + "   " +
			formatter.format(maxDimensions[1]) + "   " +
			formatter.format(maxDimensions[2])
		);

		writer.newLine();
	}

	protected void writeSites(BufferedWriter writer) throws IOException
	{
		DecimalFormat formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ROOT));
		
		// Species are listed in order of first appearance, and speciesCount holds the running
		// count at the same index.
		Species[] seenSpecies = new Species[0];
		int[] speciesCount = new int[0];
		
		for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++)
		{
			Species siteSpecies = m_SiteSpecies[siteNum];
			
			int speciesNum = 0;
			// Species are matched by reference, so distinct Species objects for one element are
			// counted separately.
			for ( ; speciesNum < seenSpecies.length; speciesNum++)
				if (seenSpecies[speciesNum] == siteSpecies)
					break;
			if (speciesNum == seenSpecies.length)
			{
				seenSpecies = ArrayUtils.appendElement(
					seenSpecies, siteSpecies
				);
				speciesCount = ArrayUtils.growArray(speciesCount, 1);
			}
			
			speciesCount[speciesNum]++;
			// The count is one-based within each species: the third site with symbol Si is
			// labelled Si3. readSites relies on this trailing digit to split the label.
			int occurenceNum = speciesCount[speciesNum];
			
			double[] coordArray = m_SiteCoords[siteNum].getCoordArray(
				SYS_BASIS
			);
			
			writer.write("atom ");
			
			String siteLabel = 
				siteSpecies.getElementSymbol() + occurenceNum;
			writer.write(
				siteLabel
			);
			// Pads the label to six columns; a label longer than six characters gives a negative
			// array size and throws.
			char[] pad = new char[6-siteLabel.length()];
			for (int spaceNum = 0; spaceNum < pad.length; spaceNum++)
				pad[spaceNum] = " ".charAt(0);
			writer.write(pad);

			String siteDescription = 
				siteSpecies.getElementSymbol();
			writer.write(
				siteDescription
			);
			// The name column runs to 15 characters before the first coordinate, or one fewer when
			// the value is negative, so the minus sign takes that space and the digits stay
			// aligned. For example, Si followed by -1.250 gets 12 spaces.
			int padLength = 15-siteDescription.length();
			if (coordArray[0] < 0)
				padLength--;
			pad = new char[padLength];
			for (int spaceNum = 0; spaceNum < pad.length; spaceNum++)
				pad[spaceNum] = " ".charAt(0);
			writer.write(pad);
			
			String coord0 = formatter.format(coordArray[0]);
			writer.write(
				coord0
			);
			
			padLength = 5;
			if (coordArray[1] < 0)
				padLength--;
			pad = new char[padLength];
			for (int spaceNum = 0; spaceNum < pad.length; spaceNum++)
				pad[spaceNum] = " ".charAt(0);
			writer.write(pad);

			String coord1 = formatter.format(coordArray[1]);
			writer.write(
				coord1
			);
			
			padLength = 5;
			if (coordArray[2] < 0)
				padLength--;
			pad = new char[padLength];
			for (int spaceNum = 0; spaceNum < pad.length; spaceNum++)
				pad[spaceNum] = " ".charAt(0);
			writer.write(pad);
			
			writer.write(
				formatter.format(coordArray[2])
			);

			writer.newLine();
		}
	}

	public void mergeData(IStructureData data)
	{
		// Each step overwrites its own fields from the source. Both site steps size their arrays
		// by numDefiningSites.
		readDescription(data);
		readCellVectors(data);
		readSiteCoords(data);
		readSiteSpecies(data);
	}

	public void readDescription(IStructureData data)
	{
		m_Description = data.getDescription();
	}

	public void readCellVectors(IStructureData data)
	{
		m_CellVectors = data.getCellVectors();
		m_IsVectorPeriodic = data.getVectorPeriodicity();
	}

	public void readSiteCoords(IStructureData data)
	{
		m_SiteCoords = new Coordinates[data.numDefiningSites()];

		for (int siteNum = 0; siteNum < m_SiteCoords.length; siteNum++)
			m_SiteCoords[siteNum] = data.getSiteCoords(siteNum);
	}

	public void readSiteSpecies(IStructureData data)
	{
		m_SiteSpecies = new Species[data.numDefiningSites()];
		for (int siteNum = 0; siteNum < m_SiteSpecies.length; siteNum++)
			m_SiteSpecies[siteNum] = data.getSiteSpecies(siteNum);
	}

	protected void readFile(String fileName) throws IOException
	{
		m_FileName = fileName;
		FileReader fileReader = new FileReader(fileName);
		LineNumberReader lineReader = new LineNumberReader(fileReader);

		try
		{
			// readCell consumes the lines up to and including set_cell, and readSites continues
			// from the next line, so this order is required.
			readCell(lineReader);
			readSites(lineReader);
		}
		finally
		{
			lineReader.close();
		}
	}

	protected void readCell(LineNumberReader reader) throws IOException
	{
		// Blank lines, spaces alone included, are skipped. End of file before any content throws
		// NullPointerException.
		String line = reader.readLine().trim();
		while (line.length() == 0)
			line = reader.readLine().trim();

		// Only the first token is checked, case-insensitively. The next three tokens are the cell
		// lengths, and any further tokens are ignored.
		StringTokenizer st = new StringTokenizer(line);
		String intro = st.nextToken();
		if (!intro.toLowerCase().equals("set_cell"))
			throw new RuntimeException(
				"Unexpected token in file " + m_FileName + ": " + intro
			);

		// Each length goes on the diagonal, so vector i lies along axis i only. For example,
		// set_cell 10 12 14 gives (10,0,0), (0,12,0) and (0,0,14). Fewer than three numbers throws
		// NoSuchElementException.
		double[][] directToCartesian = new double[3][3];
		m_CellVectors = new Vector[3];
		m_IsVectorPeriodic = new boolean[m_CellVectors.length];

		for (int vecNum = 0; vecNum < 3; vecNum++)
		{
			directToCartesian[vecNum][vecNum] =
				Double.parseDouble(st.nextToken());
			m_CellVectors[vecNum] = new Vector(
				directToCartesian[vecNum], SYS_BASIS
			);
			m_IsVectorPeriodic[vecNum] = true;
		}
	}

	protected void readSites(LineNumberReader reader) throws IOException
	{
		// Leading blank lines are skipped. Unlike in readCell, reaching end of file here just
		// leaves the structure with no sites.
		String line = reader.readLine();
		while (line != null && line.trim().length() == 0)
			line = reader.readLine();

		m_SiteCoords = new Coordinates[0];
		m_SiteSpecies = new Species[0];
		m_FullSpeciesNames = new String[0];

		// Site lines are read until the first blank line (spaces alone included) or end of file.
		while (line != null && line.trim().length() != 0)
		{
			StringTokenizer st = new StringTokenizer(line);
			String intro = st.nextToken();
			if (!intro.toLowerCase().equals("atom"))
				throw new RuntimeException(
					"Unexpected token in file " + m_FileName + ": " + intro
				);

			// Switching the delimiters to digits returns everything up to the first digit. For
			// atom Si3 Si 1.0 2.0 3.0 this is " Si", which trims to Si. A label with no digit
			// would let this token run into the coordinates.
			String speciesName = st.nextToken("0123456789").trim();
			m_SiteSpecies = ArrayUtils.appendElement(
				m_SiteSpecies,
				Species.get(speciesName)
			);

			// Skip the rest of the site label
			st.nextToken(" \t\n\r\f");
			
			// With whitespace delimiters restored, the previous call took the label's digits and
			// this token is the name column.
			m_FullSpeciesNames = ArrayUtils.appendElement(
				m_FullSpeciesNames,
				st.nextToken(" \t\n\r\f")
			);
			
			double[] coordArray = new double[3];
			for (int coordNum = 0; coordNum < coordArray.length; coordNum++)
				coordArray[coordNum] =
					Double.parseDouble(st.nextToken(" \t\n\r\f"));

			m_SiteCoords = ArrayUtils.appendElement(
				m_SiteCoords,
				new Coordinates(coordArray, SYS_BASIS)
			);

			line = reader.readLine();
		}
	}

	@Override
	public Vector[] getCellVectors()
	{
		return ArrayUtils.copyArray(m_CellVectors);
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}

	public void setVectorPeriodicity(int vecNum, boolean isPeriodic)
	{
		m_IsVectorPeriodic[vecNum] = isPeriodic;
	}
	
	public boolean isVectorPeriodic(int vecNum)
	{
		return m_IsVectorPeriodic[vecNum];
	}

	@Override
	public boolean[] getVectorPeriodicity()
	{
		return ArrayUtils.copyArray(m_IsVectorPeriodic);
	}

	@Override
	public int numDefiningSites()
	{
		return m_SiteCoords.length;
	}

	@Override
	public Coordinates getSiteCoords(int index)
	{
		return m_SiteCoords[index];
	}
	@Override
	public Species getSiteSpecies(int index)
	{
		return m_SiteSpecies[index];
	}
}
