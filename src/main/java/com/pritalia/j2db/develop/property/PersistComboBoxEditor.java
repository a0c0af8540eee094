package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IPersistVisitor;
import com.pritalia.j2db.persistence.Named;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.property.IOptimizedPropertyEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a persist of the given types (sorted ids) in the open solution (a method, a form, a relation ...): the value is its element id,
 * or its name; the first entry is none.
 */
public class PersistComboBoxEditor extends ComboBoxEditor implements IOptimizedPropertyEditor
{
	private final int[] typeIds;
	private final boolean byName;

	public PersistComboBoxEditor(int typeId, boolean byName)
	{
		this(new int[] { typeId }, byName);
	}

	public PersistComboBoxEditor(int[] typeIds, boolean byName)
	{
		this.typeIds = typeIds;
		this.byName = byName;
	}

	public void init(IApplication application)
	{
		fill(application);
	}

	public void prepareForVisible(IApplication application, boolean showing)
	{
		if (showing) fill(application);
	}

	/**
	 * Adds the entries before the persists: none.
	 */
	protected void addFirstEntries(List<Object> values, List<Object> items)
	{
		values.add(byName ? null : Integer.valueOf(0));
		items.add("");
	}

	/**
	 * @return what the list shows for the persist: its name
	 */
	protected Object itemFor(IPersist persist, String name)
	{
		return name;
	}

	protected void fill(IApplication application)
	{
		final List<Object> values = new ArrayList<Object>();
		final List<Object> items = new ArrayList<Object>();
		addFirstEntries(values, items);
		Solution solution = application instanceof J2DBClient ? ((J2DBClient)application).getSolution() : null;
		if (solution != null)
		{
			solution.acceptVisitor(new IPersistVisitor()
			{
				public Object visit(IPersist o)
				{
					if (java.util.Arrays.binarySearch(typeIds, o.getTypeID()) >= 0)
					{
						String name = o instanceof Named ? ((Named)o).getName() : String.valueOf(o.getID());
						values.add(byName ? name : Integer.valueOf(o.getID()));
						items.add(itemFor(o, name));
					}
					return IPersistVisitor.CONTINUE_TRAVERSAL;
				}
			});
		}
		Object value = getValue();
		setData(values.toArray(), items.toArray());
		setValue(value);
	}
}
