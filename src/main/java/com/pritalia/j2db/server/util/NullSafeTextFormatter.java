package com.pritalia.j2db.server.util;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

/**
 * Implementation of the TextFormatter interface that handles null values. Returns empty strings where there is no value.
 * 
 */
public class NullSafeTextFormatter implements TextFormatter
{

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getEmpty()
	 */
	@Override
	public String getEmpty()
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#formatValue(java.lang.Object)
	 */
	@Override
	public String formatValue(Object value)
	{
		return (value == null) ? "" : value.toString();
	}

	static
	{
		if (getStates() == null) setStates(new XmlTraceHandler[2]);
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getBlank()
	 */
	@Override
	public String getBlank()
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getNone()
	 */
	@Override
	public String getNone()
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getEmptyFor(int)
	 */
	@Override
	public String getEmptyFor(int attribute)
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#formatValueFor(int, java.lang.Object)
	 */
	@Override
	public String formatValueFor(int atribute, Object value)
	{
		return (value == null) ? "" : value.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getBlankFor(int)
	 */
	@Override
	public String getBlankFor(int attribute)
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see TextFormatter#getNoneFor(int)
	 */
	@Override
	public String getNoneFor(int attribute)
	{
		return "";
	}

	public static void setStates(XmlTraceHandler[] states)
	{
		NullSafeTextFormatter.states = states;
	}

	public static XmlTraceHandler[] getStates()
	{
		return states;
	}

	private static XmlTraceHandler[] states;

}
