package com.pritalia.j2db.server.headlessclient.dataui;

/**
 * A component that converts a value it receives from the browser before it is stored in the record.
 */
public interface ValueConverter
{
	public Object convertValue(Object value);
}
