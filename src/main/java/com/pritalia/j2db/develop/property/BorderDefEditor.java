package com.pritalia.j2db.develop.property;

/**
 * The border editor for a border kept as text in the repository (the kind's name).
 */
public class BorderDefEditor extends BorderEditor
{
	@Override
	public Object getValue()
	{
		return getAsText();
	}

	@Override
	public void setValue(Object object)
	{
		setAsText((String)object);
	}
}
