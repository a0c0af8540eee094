package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.CachedColumn;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataui.ColumnHeaderSupport;
import com.pritalia.j2db.dataui.DataField;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

/**
 * A form's table view: a row a record of the foundset (the selected row is its selected record), a column a data provider, edited in a data
 * field; a click on a column's header sorts the foundset on it (again: the other way). Resizing or moving a column gives its field that
 * width or place on the form; releasing the mouse in the rows saves the edited records. A column of a related data provider ("relation.column")
 * shows the record's related value once its cell adapter has loaded it.
 */
public class TableView extends JTable
{
	private final IApplication application;
	private final FoundSet foundSet;
	private final ColumnHeaderSupport headerSupport = new ColumnHeaderSupport(this);
	private TableColumn resizedColumn;
	private TableColumn movedColumn;
	private Integer dragRow;

	public TableView(IApplication application, FoundSet foundSet, String... relatedDataProviders)
	{
		super(foundSet);
		this.application = application;
		this.foundSet = foundSet;
		setAutoCreateColumnsFromModel(false);
		while (getColumnModel().getColumnCount() > 0)
		{
			getColumnModel().removeColumn(getColumnModel().getColumn(0));
		}
		for (int i = 0; i < foundSet.getColumnCount() + relatedDataProviders.length; i++)
		{
			// the related columns come after the foundset's, their model index past its columns
			String dataProviderID = i < foundSet.getColumnCount() ? foundSet.getColumnName(i) : relatedDataProviders[i - foundSet.getColumnCount()];
			DataField editor = new DataField(application);
			editor.setDataProviderID(dataProviderID);
			CachedColumn column = new CachedColumn(this, i, dataProviderID, editor);
			column.setCellEditor(new DefaultCellEditor(editor));
			addColumn(column);
		}
		setSelectionModel(foundSet.getSelectionModel());
		getTableHeader().addMouseListener(headerSupport);
		getTableHeader().addMouseListener(new ColumnCacheRestoreListener(this));
		getColumnModel().addColumnModelListener(new TableColumnListener(this));
		if (application != null) addMouseListener(new TableReleaseListener(this, application));
		TableViewMouseHandler dragHandler = new TableViewMouseHandler(this, null);
		addMouseListener(dragHandler);
		addMouseMotionListener(dragHandler);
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

	@Override
	public Object getValueAt(int row, int column)
	{
		CachedColumn cachedColumn = (CachedColumn)getColumnModel().getColumn(column);
		if (cachedColumn.getModelIndex() < foundSet.getColumnCount()) return super.getValueAt(row, column);
		return cachedColumn.getRelatedValue(application, this, foundSet, row, cachedColumn.getDataProviderID());
	}

	/**
	 * A related value is shown, not edited.
	 */
	@Override
	public boolean isCellEditable(int row, int column)
	{
		return getColumnModel().getColumn(column).getModelIndex() < foundSet.getColumnCount() && super.isCellEditable(row, column);
	}

	/**
	 * Keeps the column the header is resizing, until the mouse is released.
	 */
	@Override
	public void columnMarginChanged(ChangeEvent e)
	{
		super.columnMarginChanged(e);
		if (getTableHeader() != null && getTableHeader().getResizingColumn() != null) resizedColumn = getTableHeader().getResizingColumn();
	}

	/**
	 * Keeps the column the header is dragging, until the mouse is released.
	 */
	@Override
	public void columnMoved(TableColumnModelEvent e)
	{
		super.columnMoved(e);
		if (getTableHeader() != null && getTableHeader().getDraggedColumn() != null) movedColumn = getTableHeader().getDraggedColumn();
	}

	static TableColumn _access$100(TableView view)
	{
		return view.resizedColumn;
	}

	static TableColumn _access$102(TableView view, TableColumn column)
	{
		return view.resizedColumn = column;
	}

	static TableColumn _access$200(TableView view)
	{
		return view.movedColumn;
	}

	static TableColumn _access$202(TableView view, TableColumn column)
	{
		return view.movedColumn = column;
	}

	/**
	 * A column was moved: it is scrolled into view.
	 */
	static void _access$300(TableView view, TableColumn column)
	{
		int index = view.getColumnModel().getColumnIndex(column.getIdentifier());
		Rectangle cell = view.getCellRect(Math.max(0, view.getSelectedRow()), index, true);
		view.scrollRectToVisible(cell);
	}

	static Integer _access$402(TableView view, Integer row)
	{
		return view.dragRow = row;
	}

	/**
	 * A drag starts in the rows: the record under the mouse becomes the selected one (the row dragged).
	 */
	static void _access$500(TableView view, MouseEvent e)
	{
		int row = view.rowAtPoint(e.getPoint());
		if (row < 0) return;
		view.dragRow = Integer.valueOf(row);
		view.foundSet.setSelectedIndex(row);
	}
}
