package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.MaskFormatter;

import java.text.ParseException;

import javax.swing.Action;

class DelegatingFormatter extends MaskFormatter
{
	final FormatDelegate delegate;

	DelegatingFormatter(FormatDelegate delegate, String mask) throws ParseException
	{
		super(mask);
		this.delegate = delegate;
	}

	/*
	 * converts the object to the displayed string (to show in the JTextComponent)
	 */
	@Override
	public String valueToString(Object value) throws ParseException
	{
		return super.valueToString(delegate.valueToString(value));
	}

	/*
	 * converts the displayed string back to the value through the delegate.
	 */
	@Override
	public Object stringToValue(String string) throws ParseException
	{
		Object stringToValue = super.stringToValue(string);
		if (stringToValue instanceof String)
		{
			return delegate.stringToValue((String)stringToValue);
		}
		else
		{
			return stringToValue;
		}
	}

	@Override
	protected Action[] getActions()
	{
		return delegate.getActions();
	}
}
