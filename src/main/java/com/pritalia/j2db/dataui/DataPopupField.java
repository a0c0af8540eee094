package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

/**
 * A data field whose popup trigger (the right click) runs the field's right-click command.
 */
public class DataPopupField extends DataField
{
	public DataPopupField(IApplication application)
	{
		super(application);
		addMouseListener(new FieldPopupMouseHandler(this));
	}
}
