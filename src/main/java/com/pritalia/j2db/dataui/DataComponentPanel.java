package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The panel of a date field: the field falls back to the default date format when it has none.
 */
public class DataComponentPanel extends JPanel
{
	private final DataPopupField field;

	public DataComponentPanel(IApplication application)
	{
		super(new BorderLayout());
		field = new DefaultFormatTextField(this, application);
		add(field, BorderLayout.CENTER);
	}

	public DataPopupField getField()
	{
		return field;
	}
}
