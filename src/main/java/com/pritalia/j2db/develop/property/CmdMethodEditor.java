package com.pritalia.j2db.develop.property;

import java.util.List;

/**
 * Picks the method that replaces a form command: none (-1), the default command (0), or a method by element id.
 */
public class CmdMethodEditor extends MethodEditor
{
	@Override
	protected void addFirstEntries(List<Object> values, List<Object> items)
	{
		values.add(Integer.valueOf(-1));
		items.add("-");
		super.addFirstEntries(values, items);
	}
}
