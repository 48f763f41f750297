package org.renvivel.oca.parser;

/**
 * Store information about a select/associate statement
 */
public class SelectAssociateState {
	/**
	 * Holds one select/associate statement while it is being built. The clause buffers are mutable
	 * and are returned without copying, so callers can append to them directly.
	 */
	String alias;
	String dataSource;
	/**
	 * Has a getter but no setter, so callers may only append to this buffer.
	 */
	StringBuffer columnClause = new StringBuffer();
	StringBuffer fromClause = new StringBuffer();
	StringBuffer whereClause = new StringBuffer();
	/**
	 * Default to 1, matching the defaults in OcaVisitorState.
	 */
	Integer minRet = 1;
	Integer maxRet = 1;
	Boolean addToInput = false;
	
	/**
	 * @return the addToInput
	 */
	public Boolean getAddToInput() {
		return addToInput;
	}
	
	/**
	 * Covers only the bounds, alias, data source and where clause; the column and from clauses are
	 * left out.
	 */
	@Override
	public String toString()
	{
		return
		"minRet = "+minRet+"\n"+
		"maxRet = "+maxRet+"\n"+
		"select frame as "+alias+" from "+dataSource + " where " + whereClause;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	/**
	 * @return the dataSource
	 */
	public String getDataSource() {
		return dataSource;
	}
	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	/**
	 * @return the fromClause
	 */
	public StringBuffer getFromClause() {
		return fromClause;
	}
	/**
	 * @param fromClause the fromClause to set
	 */
	public void setFromClause(StringBuffer fromClause) {
		this.fromClause = fromClause;
	}
	/**
	 * @return the maxRet
	 */
	public Integer getMaxRet() {
		return maxRet;
	}
	/**
	 * @param maxRet the maxRet to set
	 */
	public void setMaxRet(Integer maxRet) {
		this.maxRet = maxRet;
	}
	/**
	 * @return the minRet
	 */
	public Integer getMinRet() {
		return minRet;
	}
	/**
	 * @param minRet the minRet to set
	 */
	public void setMinRet(Integer minRet) {
		this.minRet = minRet;
	}
	/**
	 * @return the whereClause
	 */
	public StringBuffer getWhereClause() {
		return whereClause;
	}
	/**
	 * @param whereClause the whereClause to set
	 */
	public void setWhereClause(StringBuffer whereClause) {
		this.whereClause = whereClause;
	}
	/**
	 * @return the columnClause
	 */
	public StringBuffer getColumnClause() {
		return columnClause;
	}
}
