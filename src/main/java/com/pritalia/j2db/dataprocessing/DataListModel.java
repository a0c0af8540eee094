package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A value list read from a table: the shown values of one column and the real values (stored in the record) of another, in the shown
 * values' order. It is read again when the server reports a data change.
 */
public class DataListModel implements IValueList
{
	private final FoundSetManager fsm;
	private final Table table;
	private final String displayColumn;
	private final String realColumn;
	private final List<Object> displayValues = new ArrayList<Object>();
	private final List<Object> realValues = new ArrayList<Object>();
	final Map<ListDataListener, Object> listeners = new LinkedHashMap<ListDataListener, Object>();
	private Object selected;
	private boolean fixedList;
	private boolean suspended;

	public DataListModel(FoundSetManager fsm, Table table, String displayColumn, String realColumn)
	{
		this.fsm = fsm;
		this.table = table;
		this.displayColumn = displayColumn;
		this.realColumn = realColumn;
		fsm.addClientListener(new ContentsChangedNotifier(this));
		refresh();
	}

	/**
	 * Reads the values again.
	 */
	public void refresh()
	{
		try
		{
			IDataSet set = fsm.performQuery(table, "select " + displayColumn + ", " + realColumn + " from " + table.getSQLName() + " order by " +
				displayColumn, null);
			displayValues.clear();
			realValues.clear();
			for (int i = 0; i < set.getRowCount(); i++)
			{
				displayValues.add(set.getRow(i)[0]);
				realValues.add(set.getRow(i)[1]);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	/**
	 * A fixed list offers only its values; otherwise a typed value that is not in the list is kept.
	 */
	public boolean isFixedList()
	{
		return fixedList;
	}

	public void setFixedList(boolean fixedList)
	{
		this.fixedList = fixedList;
	}

	/**
	 * While suspended, typing does not complete from the list.
	 */
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public int getSize()
	{
		return displayValues.size();
	}

	public Object getElementAt(int index)
	{
		return displayValues.get(index);
	}

	public Object getRealElementAt(int index)
	{
		return index >= 0 && index < realValues.size() ? realValues.get(index) : null;
	}

	public int realValueIndexOf(Object realValue)
	{
		for (int i = 0; i < realValues.size(); i++)
		{
			Object value = realValues.get(i);
			if (value == null ? realValue == null : realValue != null && value.toString().equals(realValue.toString())) return i;
		}
		return -1;
	}

	public int indexOf(Object displayValue)
	{
		for (int i = 0; i < displayValues.size(); i++)
		{
			Object value = displayValues.get(i);
			if (value == null ? displayValue == null : displayValue != null && value.toString().equals(displayValue.toString())) return i;
		}
		return -1;
	}

	public boolean hasRealValues()
	{
		return !displayColumn.equals(realColumn);
	}

	public void setSelectedItem(Object item)
	{
		selected = item;
		ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
		for (ListDataListener l : new ArrayList<ListDataListener>(listeners.keySet()))
		{
			l.contentsChanged(event);
		}
	}

	public Object getSelectedItem()
	{
		return selected;
	}

	public void addListDataListener(ListDataListener l)
	{
		listeners.put(l, null);
	}

	public void removeListDataListener(ListDataListener l)
	{
		listeners.remove(l);
	}
}
