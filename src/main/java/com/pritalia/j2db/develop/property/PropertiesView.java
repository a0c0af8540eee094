/*
 * Property sheet of the form designer: on each selection change it gathers the delegates of the
 * selected figs, introspects the first one's class and installs a fresh PropertyModel over them.
 * The table asks that model for an editor and a renderer per cell and falls back to its column
 * defaults. Header clicks and each new bean set go through the stored sort column and direction,
 * and the row selection drives the description label.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.develop.events.DeveloperHooks;
import com.pritalia.j2db.develop.events.SelectionInfo;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.util.Debug;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The developer's property view: the properties of the elements selected in the form designer (of the first one's
 * class), each edited by its own editor; a click on a column header sorts by it, a second click the other way. Below
 * (vertical) or beside (horizontal) the table the selected property's description is shown.
 */
public class PropertiesView extends JPanel implements DeveloperHooks, ListSelectionListener
{
	private final IDeveloper developer;
	/**
	 * Both caches are handed to each new PropertyModel and emptied in setBeans, so editors and
	 * renderers last only as long as one bean set.
	 */
	private final Map editorCache = new HashMap();
	private final Map rendererCache = new HashMap();
	private final JTable table;
	private final JLabel description = new JLabel();
	private PropertyModel model;
	/**
	 * -1 means unsorted; otherwise this is the model column that is reapplied, with ascending, to
	 * each new model.
	 */
	private int sortColumn = -1;
	private boolean ascending;

	public PropertiesView(IDeveloper developer)
	{
		super(new BorderLayout());
		this.developer = developer;
		table = new JTable()
		{
			@Override
			public TableCellEditor getCellEditor(int row, int column)
			{
				TableCellEditor ce = model == null ? null : model.getEditorFor(this, row, column);
				return ce != null ? ce : super.getCellEditor(row, column);
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				TableCellRenderer re = model == null ? null : model.getRendererFor(this, row, column);
				return re != null ? re : super.getCellRenderer(row, column);
			}
		};
		table.getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click beside the columns gives -1, which sort ignores.
				sort(table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())));
			}
		});
		table.getSelectionModel().addListSelectionListener(this);
		add(new JScrollPane(table), BorderLayout.CENTER);
		setOrientation(SwingConstants.VERTICAL);
		// This gives the table an empty model from the start.
		clear();
	}

	/**
	 * Shows the properties of the selected elements: the delegates of the selected figs, when all are of one class.
	 */
	public void selectionChanged(SelectionInfo e)
	{
		// Commits a pending edit to the old beans before the model is replaced.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		Vector beans = new Vector();
		Vector selection = e.getSelection();
		for (int i = 0; selection != null && i < selection.size(); i++)
		{
			Object fig = selection.get(i);
			if (fig instanceof FigComponent && ((FigComponent)fig).getDelegate() != null) beans.add(((FigComponent)fig).getDelegate());
		}
		for (int i = 1; i < beans.size(); i++)
		{
			// Mixed classes show nothing: two text fields and a label clear the list, and the
			// cleared size ends the loop.
			if (beans.get(i).getClass() != beans.get(0).getClass()) beans.clear();
		}
		setBeans(beans.isEmpty() ? null : beans);
	}

	private void setBeans(Vector beans)
	{
		editorCache.clear();
		rendererCache.clear();
		PropertyDescriptor[] descriptors = new PropertyDescriptor[0];
		if (beans != null)
		{
			try
			{
				descriptors = Introspector.getBeanInfo(beans.get(0).getClass()).getPropertyDescriptors();
			}
			catch (Exception ex)
			{
				Debug.error(ex);
				// A class that cannot be introspected shows as an empty sheet.
				beans = null;
			}
		}
		model = new PropertyModel(developer, editorCache, rendererCache, beans, descriptors);
		// Keeps the user's sort across selections.
		if (sortColumn >= 0) model.sort(sortColumn, ascending);
		table.setModel(model);
		description.setText(null);
	}

	void sort(int column)
	{
		if (column < 0 || model == null) return;
		// The same column flips the direction and a new one starts ascending: clicking column 0,
		// 0, then 1 gives ascending, descending, ascending.
		ascending = column == sortColumn ? !ascending : true;
		sortColumn = column;
		// The edit is cancelled rather than stopped, since the rows move under the editor.
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		model.sort(column, ascending);
		model.fireTableDataChanged();
	}

	public void clear()
	{
		setBeans(null);
	}

	/**
	 * @param orientation {@link SwingConstants#VERTICAL} puts the description below the table, else beside it
	 */
	public void setOrientation(int orientation)
	{
		// Removing first lets the label move between south and east; removing a component that is
		// not a child does nothing.
		remove(description);
		add(description, orientation == SwingConstants.VERTICAL ? BorderLayout.SOUTH : BorderLayout.EAST);
		revalidate();
	}

	/**
	 * Selects the named property and starts its edit.
	 */
	public void showProperty(String propertyName)
	{
		for (int row = 0; model != null && row < model.getRowCount(); row++)
		{
			if (model.getDescriptor(row).getName().equals(propertyName))
			{
				table.getSelectionModel().setSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 1, true));
				// Column 1 holds the value; with no matching name nothing is selected.
				table.editCellAt(row, 1);
				return;
			}
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{
		int row = table.getSelectedRow();
		// No selected row, or a row past the current model's end, clears the description.
		description.setText(row < 0 || model == null || row >= model.getRowCount() ? null : model.getDescriptor(row).getShortDescription());
	}
}
