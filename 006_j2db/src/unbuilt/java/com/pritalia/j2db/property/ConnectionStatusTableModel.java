/*
 * Table model for connection status rows whose cells are read-only, except column three while
 * Messages reports a usable connection.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.Messages;

import javax.swing.table.DefaultTableModel;

class ConnectionStatusTableModel extends DefaultTableModel
{
	private static final long serialVersionUID = 1L;

	final PropertyEditorPanel owner;

	ConnectionStatusTableModel(PropertyEditorPanel owner, Object[] columnNames, int rowCount)
	{
		super(columnNames, rowCount);
		this.owner = owner;
	}

	/**
	 * Editing turns off for all cells once either Messages flag is set.
	 */
	public boolean isCellEditable(int row, int col)
	{
		return col == 3 && !Messages.invalidConnection && !Messages.noConnection;
	}
}
