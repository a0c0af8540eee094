package com.pritalia.j2db.dataui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.CachedColumn;
import com.pritalia.j2db.dataprocessing.FoundSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/**
 * A form's table view: a row a record of the foundset (the selected row is its selected record), a column a data provider, edited in a data
 * field; a click on a column's header sorts the foundset on it (again: the other way).
 */
public class TableView extends JTable
{
	private final FoundSet foundSet;
	private final ColumnHeaderSupport headerSupport = new ColumnHeaderSupport(this);

	public TableView(IApplication application, FoundSet foundSet)
	{
		super(foundSet);
		this.foundSet = foundSet;
		setAutoCreateColumnsFromModel(false);
		while (getColumnModel().getColumnCount() > 0)
		{
			getColumnModel().removeColumn(getColumnModel().getColumn(0));
		}
		for (int i = 0; i < foundSet.getColumnCount(); i++)
		{
			DataField editor = new DataField(application);
			editor.setDataProviderID(foundSet.getColumnName(i));
			CachedColumn column = new CachedColumn(this, i, foundSet.getColumnName(i), editor);
			column.setCellEditor(new DefaultCellEditor(editor));
			addColumn(column);
		}
		setSelectionModel(foundSet.getSelectionModel());
		getTableHeader().addMouseListener(headerSupport);
	}

	/**
	 * The form whose header action and sort methods a header click runs.
	 */
	public void setFormController(FormController formController)
	{
		headerSupport.setFormController(formController);
	}

	public FoundSet getFoundSet()
	{
		return foundSet;
	}
}
