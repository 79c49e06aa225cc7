/*
 * Stores a value under a row key and a column key by keeping it in two nested maps, one indexed
 * row-first and one column-first, so a single cell or a whole column is one map lookup away. put
 * writes both maps at once. addEmptyRow and addEmptyCol each touch only one of the maps.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimilarityTable<I1, I2, B> {

	private Map<I1, Map<I2, B>> m_row;
	private Map<I2, Map<I1, B>> m_col;
	
	public SimilarityTable() {
		m_row = new HashMap<I1, Map<I2, B>>();
		m_col = new HashMap<I2, Map<I1, B>>();
	}
	
	public void addEmptyRow(I1 individualNumber) {
		if(!m_row.containsKey(individualNumber)) {
			m_row.put(individualNumber, new HashMap<I2, B>());
		}
	}
	
	public void addEmptyCol(I2 individualNumber) {
		if(!m_col.containsKey(individualNumber)) {
			m_col.put(individualNumber, new HashMap<I1, B>());
		}
	}
	
	public void put(I1 rowKey, I2 colKey, B val) {
		Map<I2, B> row;
		if(m_row.containsKey(rowKey)) {
			row = m_row.get(rowKey);
		} else { 
			row = new HashMap<I2, B>();
			m_row.put(rowKey, row);
		}
		
		Map<I1, B> col;
		if(m_col.containsKey(colKey)) {
			col = m_col.get(colKey);
		} else { 
			col = new HashMap<I1, B>();
			m_col.put(colKey, col);
		}
		
		row.put(colKey, val);
		col.put(rowKey, val);
	}
	
	public B get(I1 rowKey, I2 colKey) {
		Map<I2, B> row = m_row.get(rowKey);
		if(row != null) {
			return row.get(colKey);
		} 
		
		return null;
	}
	
	/**
	 * The key parameter is an int, so containsKey matches only when the column keys are Integers;
	 * a match returns a copy of the column, and a miss returns null.
	 */
	public Map<I1, B> getCol(int ind) {
		if(m_col.containsKey(ind)) {
			return new HashMap<I1, B>(m_col.get(ind));
		} 
		
		return null;
	}

	//Returns a set of all Individual numbers in the population.
	public Set<I1> getKeys(){
		return (new HashSet<I1>(m_row.keySet()));
	}
	
	public int size() {
		// Squares the number of row keys, whatever the number of filled cells; 3 rows give 9.
		return (int) Math.pow((new HashSet<I1>(m_row.keySet())).size(), 2);
	}
	
}
