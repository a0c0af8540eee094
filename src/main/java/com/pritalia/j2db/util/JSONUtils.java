package com.pritalia.j2db.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for org.json values.
 */
public class JSONUtils
{
	/**
	 * @return the value as java code reads it: a json array as a list, the json null as null, other values as they are
	 */
	public static Object toJava(Object value)
	{
		if (value == JSONObject.NULL) return null;
		if (value instanceof JSONArray) return new JSONArrayList((JSONArray)value);
		return value;
	}
}
