package com.pritalia.j2db.dataui;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The scroll pane of a table view of records; a cell editor in it counts as the table for the focus scrolling.
 */
public class DataTablePanel extends JScrollPane
{
	private final JTable table;

	public DataTablePanel(JTable table)
	{
		super(table);
		this.table = table;
	}

	public JTable getTable()
	{
		return table;
	}
}
