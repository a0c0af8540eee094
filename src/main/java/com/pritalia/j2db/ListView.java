package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataui.DataRenderer;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.util.editlist.EditableList;

import javax.swing.AbstractListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A form's list view: a row a record of the foundset (the selected row is its selected record), drawn by a data renderer of the form's
 * body part; a click on a row's field edits the row in a renderer of its own (ComponentCellEditor), and its values go to the row's record.
 */
public class ListView extends EditableList
{
	private final FoundSet foundSet;

	public ListView(IApplication application, FoundSet foundSet, Form form, Part body)
	{
		super(new RecordListModel(foundSet));
		this.foundSet = foundSet;
		DataRenderer renderer = new DataRenderer(application, form, body);
		setCellRenderer(renderer);
		setFixedCellHeight(renderer.getPreferredSize().height);
		// the list's renderer draws the other rows while the edited one is in the editor's
		setCellEditor(new ComponentCellEditor(new DataRenderer(application, form, body)));
		setSelectionModel(foundSet.getSelectionModel());
	}

	public FoundSet getFoundSet()
	{
		return foundSet;
	}

	public void addNotify()
	{
		super.addNotify();
		if (getModel() instanceof RecordListModel) ((RecordListModel)getModel()).attach();
	}

	public void removeNotify()
	{
		if (getModel() instanceof RecordListModel) ((RecordListModel)getModel()).detach();
		super.removeNotify();
	}

	/**
	 * The records of a foundset as the rows of a list.
	 */
	private static class RecordListModel extends AbstractListModel implements TableModelListener
	{
		private final FoundSet foundSet;

		RecordListModel(FoundSet foundSet)
		{
			this.foundSet = foundSet;
			foundSet.addTableModelListener(this);
		}

		void attach()
		{
			foundSet.removeTableModelListener(this);
			foundSet.addTableModelListener(this);
			fireContentsChanged(this, 0, Integer.MAX_VALUE);
		}

		void detach()
		{
			foundSet.removeTableModelListener(this);
		}

		public int getSize()
		{
			return foundSet.getSize();
		}

		public Object getElementAt(int index)
		{
			return foundSet.getRecord(index);
		}

		public void tableChanged(TableModelEvent e)
		{
			fireContentsChanged(this, 0, Integer.MAX_VALUE);
		}
	}
}
