/*
 * Converts between plain Java values and JSON text with org.json. toJSONValue walks maps, arrays
 * and iterables recursively into JSONObject and JSONArray trees, and fromJSONValue walks parsed
 * trees back into HashMap and Object[]. Parse and write errors surface as PritaliaException
 * carrying the org.json message.
 */
package com.pritalia.j2db.util.serialize;

import com.pritalia.j2db.util.PritaliaException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between java values (maps, arrays, numbers, strings, booleans, dates) and their JSON text.
 */
public class JSONConverter
{
	public JSONConverter()
	{
	}

	/**
	 * Converter for the values of a client; the values it converts are plain ones, so the found set manager of the client is not needed.
	 */
	public JSONConverter(Object foundSetManager)
	{
	}

	public String convertToJSON(Object value) throws PritaliaException
	{
		try
		{
			Object json = toJSONValue(value);
			if (json == JSONObject.NULL) return "null"; //$NON-NLS-1$
			if (json instanceof JSONObject || json instanceof JSONArray) return json.toString();
			// Scalars still go through valueToString, so a String comes out quoted and escaped
			// while a number comes out bare.
			return JSONObject.valueToString(json);
		}
		catch (JSONException e)
		{
			throw new PritaliaException(0, new Object[] { e.getMessage() });
		}
	}

	public Object convertFromJSON(String json) throws PritaliaException
	{
		if (json == null) return null;
		try
		{
			String trimmed = json.trim();
			if (trimmed.startsWith("{")) return fromJSONValue(new JSONObject(trimmed)); //$NON-NLS-1$
			if (trimmed.startsWith("[")) return fromJSONValue(new JSONArray(trimmed)); //$NON-NLS-1$
			// A bare scalar such as 42 or "x" is wrapped as [42] so the array parser accepts it,
			// and element 0 is then taken.
			return fromJSONValue(new JSONArray("[" + trimmed + "]").get(0)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (JSONException e)
		{
			throw new PritaliaException(0, new Object[] { e.getMessage() });
		}
	}

	private Object toJSONValue(Object value)
	{
		if (value == null) return JSONObject.NULL;
		// Dates become epoch milliseconds, so converting back gives a number, not a Date.
		if (value instanceof Date) return Long.valueOf(((Date)value).getTime());
		if (value instanceof Object[])
		{
			JSONArray array = new JSONArray();
			for (Object element : (Object[])value)
			{
				array.put(toJSONValue(element));
			}
			return array;
		}
		if (value instanceof Iterable)
		{
			JSONArray array = new JSONArray();
			for (Object element : (Iterable< ? >)value)
			{
				array.put(toJSONValue(element));
			}
			return array;
		}
		if (value instanceof Map)
		{
			JSONObject object = new JSONObject();
			for (Map.Entry< ? , ? > entry : ((Map< ? , ? >)value).entrySet())
			{
				// Keys go through String.valueOf, so a null key becomes "null", and when two keys
				// print the same text only the later value in iteration order is kept.
				object.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
			}
			return object;
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof String) return value;
		// Any other type is reduced to its toString text and comes back as a String.
		return value.toString();
	}

	private Object fromJSONValue(Object json)
	{
		if (json == null || json == JSONObject.NULL) return null;
		if (json instanceof JSONArray)
		{
			JSONArray array = (JSONArray)json;
			// Arrays always come back as Object[], whatever collection type produced them.
			Object[] result = new Object[array.length()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = fromJSONValue(array.get(i));
			}
			return result;
		}
		if (json instanceof JSONObject)
		{
			JSONObject object = (JSONObject)json;
			Map<String, Object> result = new HashMap<String, Object>();
			for (Iterator<String> it = object.keys(); it.hasNext();)
			{
				String key = it.next();
				result.put(key, fromJSONValue(object.get(key)));
			}
			return result;
		}
		return json;
	}
}
