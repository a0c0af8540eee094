package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

import java.text.SimpleDateFormat;

/**
 * Private datafield that falls back to the default date format when no format is specified.
 */
class DefaultFormatTextField extends DataPopupField
{
	final DataComponentPanel host;

	DefaultFormatTextField(DataComponentPanel host, IApplication application)
	{
		super(application);
		this.host = host;
	}

	@Override
	public void setFormat(int type, String format)
	{
		String propFormat = format;
		if (propFormat == null || propFormat.length() == 0)
		{
			// default date pattern of the current locale
			propFormat = new SimpleDateFormat().toPattern();
		} // else format supplied

		// always set as date format (type 91)
		super.setFormat(91, propFormat);
	}
}
