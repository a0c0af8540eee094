package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.property.IOptimizedPropertyEditor;

/**
 * Picks a component's place in the tab order: default (0), skipped (-2), or a position among the figures of the
 * form being designed.
 */
public class TabOrderEditor extends ComboBoxEditor implements IOptimizedPropertyEditor
{
	public void init(IApplication application)
	{
		int count = application instanceof IDeveloper && ((IDeveloper)application).getEditor() != null ? ((IDeveloper)application).getEditor().getFigs().size() : 0;
		Integer[] values = new Integer[count + 2];
		String[] names = new String[count + 2];
		values[0] = Integer.valueOf(0);
		names[0] = "";
		values[1] = Integer.valueOf(-2);
		names[1] = "-";
		for (int i = 1; i <= count; i++)
		{
			values[i + 1] = Integer.valueOf(i);
			names[i + 1] = Integer.toString(i);
		}
		Object value = getValue();
		setData(values, names);
		setValue(value);
	}

	public void prepareForVisible(IApplication application, boolean showing)
	{
		if (showing) init(application);
	}
}
