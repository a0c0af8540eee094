/*
 * Adapts FontEditor to fonts kept as strings, converting with PersistHelper as values come in
 * through setValue and go out through getValue.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.util.PersistHelper;

import java.awt.Font;

public class FontDefEditor extends FontEditor
{
	@Override
	public Object getValue()
	{
		Object object = super.getValue();
		return PersistHelper.createFontString((Font)object);
	}

	@Override
	public void setValue(Object object)
	{
		super.setValue(PersistHelper.createFont((String)object));
	}
}
