/*
 * Table model whose only editable column is index 3, and that only while the Messages flags report
 * neither an invalid nor a missing connection.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.Messages;

import javax.swing.table.DefaultTableModel;

class ConnectionAwareTableModel extends DefaultTableModel
{
	private static final long serialVersionUID = 1L;

	ConnectionAwareTableModel(I18NPanel i18nPanel, Object[] columnNames, int rowCount)
	{
		super(columnNames, rowCount);
		panel = i18nPanel;
	}

	final I18NPanel panel;

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return (column == 3 && !Messages.invalidConnection && !Messages.noConnection);
	}
}
