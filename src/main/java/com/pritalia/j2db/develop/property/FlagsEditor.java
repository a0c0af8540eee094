package com.pritalia.j2db.develop.property;

/**
 * Picks a combination of flags (bit i is flag i): each entry names the flags it sets, joined by '+'.
 */
public class FlagsEditor extends ComboBoxEditor
{
	public FlagsEditor(String[] flagNames)
	{
		int count = 1 << flagNames.length;
		Integer[] values = new Integer[count];
		String[] names = new String[count];
		for (int v = 0; v < count; v++)
		{
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < flagNames.length; i++)
			{
				if ((v & (1 << i)) != 0) name.append(name.length() == 0 ? "" : "+").append(flagNames[i]);
			}
			values[v] = Integer.valueOf(v);
			names[v] = name.toString();
		}
		setData(values, names);
	}
}
