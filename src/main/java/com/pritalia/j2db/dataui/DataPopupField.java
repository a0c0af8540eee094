package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.dataprocessing.IValueList;

import java.text.ParseException;

/**
 * A data field whose popup trigger (the right click) runs the field's right-click command. With a value list, bound to a record, it shows
 * the list's shown value of the record's real value, and a typed shown value goes to the record as its real value.
 */
public class DataPopupField extends DataField
{
	IValueList valueList;
	DataEditListener editProvider;
	private final ValueListFormatter formatter = new ValueListFormatter(this);

	public DataPopupField(IApplication application)
	{
		super(application);
		addMouseListener(new FieldPopupMouseHandler(this));
	}

	public void setValueList(IValueList valueList)
	{
		this.valueList = valueList;
	}

	@Override
	public void addEditListener(IEditListener listener)
	{
		super.addEditListener(listener);
		editProvider = dataEditListener;
	}

	@Override
	Object parseText(String text) throws ParseException
	{
		return valueList != null && editProvider != null ? formatter.stringToValue(text) : super.parseText(text);
	}

	@Override
	String formatValue(Object value)
	{
		if (valueList == null || editProvider == null) return super.formatValue(value);
		try
		{
			String text = formatter.valueToString(value);
			return text == null ? "" : text;
		}
		catch (ParseException e)
		{
			return super.formatValue(value);
		}
	}
}
