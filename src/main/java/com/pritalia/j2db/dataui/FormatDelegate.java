package com.pritalia.j2db.dataui;

import java.text.ParseException;

import javax.swing.Action;

/**
 * The format of a field that a DelegatingFormatter masks: it turns values into text and back, and gives the field's actions.
 */
interface FormatDelegate
{
	public String valueToString(Object value) throws ParseException;

	public Object stringToValue(String text) throws ParseException;

	public Action[] getActions();
}
