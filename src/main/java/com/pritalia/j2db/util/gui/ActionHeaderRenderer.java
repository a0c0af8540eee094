package com.pritalia.j2db.util.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The header renderer of a table column that has an action method: a click on the header runs that method (by its id) with the arguments
 * stored for it.
 */
public class ActionHeaderRenderer extends DefaultTableCellRenderer
{
	private final TableCellRenderer headerRenderer;
	private final int onActionMethodID;
	private final Map<String, List<Object>> instanceMethodArguments = new HashMap<String, List<Object>>();

	public ActionHeaderRenderer(TableCellRenderer headerRenderer, String name, int onActionMethodID)
	{
		this.headerRenderer = headerRenderer;
		this.onActionMethodID = onActionMethodID;
		setName(name);
	}

	public int getOnActionMethodID()
	{
		return onActionMethodID;
	}

	public void putInstanceMethodArguments(String methodKey, List<Object> arguments)
	{
		instanceMethodArguments.put(methodKey, arguments);
	}

	public List<Object> getInstanceMethodArguments(String methodKey)
	{
		return instanceMethodArguments.get(methodKey);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		return headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
