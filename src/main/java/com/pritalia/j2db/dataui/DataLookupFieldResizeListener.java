/*
 * When the DataLookupField is resized while its popup exists and is showing, calls
 * DataLookupField._access$300 on the field; otherwise resizing does nothing.
 */
package com.pritalia.j2db.dataui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DataLookupFieldResizeListener extends ComponentAdapter
{
	final DataLookupField dataLookupField;

	DataLookupFieldResizeListener(DataLookupField paramDataLookupField)
	{
		this.dataLookupField = paramDataLookupField;
	}

	@Override
	public void componentResized(ComponentEvent evt)
	{
		if (this.dataLookupField.popup != null && this.dataLookupField.popup.isVisible())
		{
			DataLookupField._access$300(this.dataLookupField);
		}
	}
}
