/*
 * Converter that turns every value into null in both directions, ignoring the input and the
 * locale.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import java.util.Locale;

import org.apache.wicket.util.convert.IConverter;

class NullConverter implements IConverter
{
	final ConvertedComponent owner;

	NullConverter(ConvertedComponent owner)
	{
		this.owner = owner;
	}

	private static final long serialVersionUID = 1L;

	public Object convertToObject(String value, Locale locale)
	{
		return null;
	}

	public String convertToString(Object value, Locale locale)
	{
		return null;
	}
}
