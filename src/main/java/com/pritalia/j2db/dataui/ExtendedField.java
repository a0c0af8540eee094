package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The panel of a field that paints its background whenever it is not editable.
 */
public class ExtendedField extends JPanel
{
	private final DataPopupField field;

	public ExtendedField(IApplication application)
	{
		super(new BorderLayout());
		field = new EditableOpaqueField(this, application);
		add(field, BorderLayout.CENTER);
	}

	public DataPopupField getField()
	{
		return field;
	}
}
