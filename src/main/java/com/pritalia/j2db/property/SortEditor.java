package com.pritalia.j2db.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Edits a sort ("column asc, other desc"): with the table and its sort columns given, the columns are listed with
 * their order to change (a double click accepts); with none, the sort is kept as it is.
 */
public class SortEditor extends PropertyEditorSupport implements IOptimizedPropertyEditor
{
	private final JTable table = new JTable();
	private final JScrollPane scrollPane = new JScrollPane(table);
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private SortColumnTableModel model;

	public SortEditor()
	{
		scrollPane.setPreferredSize(new Dimension(300, 200));
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					for (ActionListener l : new ArrayList<ActionListener>(listeners))
					{
						l.actionPerformed(new java.awt.event.ActionEvent(SortEditor.this, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
					}
				}
			}
		});
	}

	public void init(IApplication application)
	{
		// the columns come with init(application, table, sortColumns)
	}

	public void init(IApplication application, Table t, List sortColumns)
	{
		try
		{
			model = new SortColumnTableModel(new ArrayList(sortColumns));
			table.setModel(model);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	public void prepareForVisible(IApplication application, boolean showing)
	{
		if (!showing && model != null)
		{
			// the accepted sort stays the value once the columns are let go
			Object value = getValue();
			model = null;
			setValue(value);
		}
	}

	@Override
	public Object getValue()
	{
		if (model == null) return super.getValue();
		StringBuilder sb = new StringBuilder();
		for (Object o : model.getSortColumns())
		{
			SortColumn sc = (SortColumn)o;
			if (sb.length() > 0) sb.append(", ");
			sb.append(sc.getDataProviderID()).append(sc.getSortOrder() == SortColumn.DESCENDING ? " desc" : " asc");
		}
		return sb.toString();
	}

	@Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Component getCustomEditor()
	{
		return scrollPane;
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		listeners.remove(l);
	}
}
