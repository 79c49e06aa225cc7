import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import quadenor.structure.Structure;

/**
 * Allows you to interact with the matrix in an interactive format as well as outputting the values in a
 * neatly organized column and row manner.
 * 
 * Each pair of indexes maps to a single value.
 *
 * @param <I1> the individual object class along the row axis
 * @param <I2> the individual object class along the col axis
 * @param <B> Boolean types
 */
public class Table<I1,I2,B> {
	/**
	 * Each value is stored twice, once by row and once by column. Only put writes to both maps.
	 */
	private Map<I1,Map<I2,B>> 
		m_row=new HashMap<I1,Map<I2,B>>();
	private Map<I2,Map<I1,B>> 
		m_col=new HashMap<I2,Map<I1,B>>();
	
	/**
	 * Add an empty row to the table
	 * @param individualNumber
	 */
	public void addEmptyRow(I1 individualNumber){
		// An existing row is kept, so adding it again does not erase its values. The row is not
		// added to the column map.
		if (!m_row.containsKey(individualNumber))
		{
			m_row.put(individualNumber, new HashMap<I2,B>());
		}
	}

	/** 
	 * Add an empty column to the Table
	 * @param individualNumber
	 */
	public void addEmptyCol(I2 individualNumber){
		if (!m_col.containsKey(individualNumber))
		{
			m_col.put(individualNumber, new HashMap<I1,B>());
		}
	}
	
	/**
	 * Get the key of the table
	 * @return An arraylist containing all of the keys in the Table.
	 */
	
	public ArrayList<Structure> getKeys(){
		// The order follows HashSet iteration, not insertion order. Reading the keys as Structure
		// needs I1 to be Structure.
		return new ArrayList<>(new HashSet(m_row.keySet()));
	}

	/**
	 * This function returns the table as a string that is separated 
	 * into columns and rows in order to make the table easier to read.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		ArrayList<Structure> keys = getKeys();
		ArrayList<Map<I2,B>> list = new ArrayList<Map<I2,B>>();
		for (Structure key : keys) list.add(m_row.get(key));

		for (int i = 0; i < list.size(); ++i) 
		{ 	
			int numSpaces;
			String r=null;
		    StringBuilder row = new StringBuilder();
		    Map<I2,B> val = list.get(i);
		    // Cells are taken in the order of the keys, so each column stands under its header cell.
		    String[] array = new String[keys.size()];
		    for (int j = 0; j < array.length; ++j) array[j] = String.valueOf(val.get(keys.get(j)));
		    for (int j = 0; j < array.length; ++j) 
			{ 
		    	numSpaces = 2; //Default number of spaces is 2, but we edit if the cluster subset vector contains a true value
			 	String s = array[j];
			 	// "true" plus 3 spaces and "false" plus 2 spaces are both 7 characters wide, which
			 	// matches the header cell width.
			 	if (s.equals("true")) numSpaces = 3;				    
			 	StringBuilder space = new StringBuilder();
			 	for(int k = 0; k < numSpaces; k++){	
			 		space.append(" ");
			 	}
				String f = s + space.toString();
				row.append(f);
			}
			r = row.toString(); //translate the row to string format
			// The row label is the key's site count, so different keys with equal site counts get
			// the same label.
			String l = keys.get(i).numDefiningSites() + " " + r;
			sb.append("\n" + l); // This line adds a new struct key to the beginning of each row
		}	
		//I do this in order to count the length of the number in order to
		//determine the number of spaces needed to print the key on the row.
		StringBuilder header = new StringBuilder(); //header is the contents that make up the first row.
		for(int i = 0; i < keys.size(); i++){
			
			String key = Integer.toString(keys.get(i).numDefiningSites());
			
			// Header cells are 7 characters wide. For example, key "12" gets 5 trailing spaces.
			int numSpaces = 7; //Default
			for(int p = 0; p < key.length(); p++){
				numSpaces--;
			}

			StringBuilder space = new StringBuilder();
			for(int j = 0; j < numSpaces; j++){
				space.append(" ");
			}
			header.append(key + space.toString());
		}
		
		// With no rows, keys.get(0) throws IndexOutOfBoundsException. The pad equals the first
		// label's digit count plus one for its trailing space.
		int numSpaces = Integer.toString(keys.get(0).numDefiningSites()).length() +1;
		StringBuilder space = new StringBuilder();
		for(int i = 0; i < numSpaces; i++){
			space.append(" ");
		}
		String h = space.toString() + header.toString();
		return h + sb.toString();
	}

	/**
	 * Place an Object in the table
	 * @param rowKey
	 * @param colKey
	 * @param val
	 */
	public void put(I1 rowKey, I2 colKey, B val)
	{
		// Missing row and column maps are created on demand, so put never needs a prior
		// addEmptyRow or addEmptyCol.
		Map<I2,B> row;
		if (m_row.containsKey(rowKey))
		{
			row=m_row.get(rowKey);
		}
		else
		{
			row=new HashMap<I2,B>();
			m_row.put(rowKey, row);
		}
		Map<I1,B> col;
		if (m_col.containsKey(colKey))
		{
			col=m_col.get(colKey);
		}
		else
		{
			col=new HashMap<I1,B>();
			m_col.put(colKey, col);
		}
		row.put(colKey, val);
		col.put(rowKey, val);
	}
	
	/**
	 * Allows you to input the unique row and column values of an object and return it.
	 * @param rowKey
	 * @param colKey
	 * @return
	 */
	public B get(I1 rowKey, I2 colKey)
	{
		// Only the row map is read. Null is returned for an absent row, an absent column, or a
		// stored null.
		Map<I2,B> row=m_row.get(rowKey);
		if (row!=null)
		{
			return row.get(colKey);
		}
		return null;
	}

	/**
	 * Allows you to put in a column key and outputs a copy of that column's data
	 * @param ind
	 * @return
	 */
	public Map<I1,B> getCol(Structure ind)
	{
		// A copy is returned, so changing it does not change the table. An absent column gives
		// null.
		if (m_col.containsKey(ind)){
			return new HashMap<I1,B>(m_col.get(ind));
		}
		else {
			return null;
		}		
	}
	
}
