package com.pritalia.j2db.dataprocessing;

/**
 * A data set as scripts see it.
 */
public class JSDataSet
{
	private final IDataSet set;

	public JSDataSet()
	{
		this(new BufferedDataSet());
	}

	public JSDataSet(IDataSet set)
	{
		this.set = set;
	}

	public IDataSet getDataSet()
	{
		return set;
	}

	/**
	 * Adds a column at the end.
	 */
	public boolean js_addColumn(String name)
	{
		return set.addColumn(-1, name);
	}

	/**
	 * Adds a row at the end.
	 */
	public void js_addRow(Object[] row)
	{
		set.addRow(row);
	}

}
