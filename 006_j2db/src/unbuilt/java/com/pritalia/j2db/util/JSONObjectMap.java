package com.pritalia.j2db.util;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map that relies on a (possible lazily instantiated)JSONObject for all it's operations.
 */
public class JSONObjectMap extends AbstractMap<String, Object>
{

	//set by the constructor
	private JSONObject jsonObject;

	//set by the constructor, by getJSONObject and by toString
	protected String jsonText;

	/*
	 * CTOR that lazily uses the jsonText to create the JSONObject when it is needed
	 */
	public JSONObjectMap(String jsonTextArg)
	{
		jsonText = jsonTextArg;
	}

	public JSONObjectMap(JSONObject jsonObjectArg)
	{
		jsonObject = jsonObjectArg;
	}

	protected JSONObject getJSONObject()
	{
		if (jsonObject == null && jsonText != null)
		{
			try
			{
				// parse the json text
				jsonObject = new JSONUtils(jsonText, true);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}

		//we no longer need the json text as we have the jsonObject already
		jsonText = null;

		return jsonObject;
	}

	@Override
	public Set<String> keySet()
	{
		Set<String> keys = new HashSet<String>(size());
		Iterator<?> it = getJSONObject().keys();
		while (it.hasNext())
		{
			keys.add((String)it.next());
		}
		return keys;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet()
	{
		Set<Map.Entry<String, Object>> entries = new HashSet<Map.Entry<String, Object>>();
		Iterator<?> it = getJSONObject().keys();
		while (it.hasNext())
		{
			entries.add(new JSONMapEntry((String)it.next(), getJSONObject()));
		}

		return entries;
	}

	@Override
	public boolean containsKey(Object key)
	{
		if (key instanceof String)
		{
			return getJSONObject().has((String)key);
		}
		return false;
	}

	@Override
	public Object get(Object key)
	{
		if (key instanceof String)
		{
			return JSONUtils.toJava(getJSONObject().opt((String)key));
		}
		return null;
	}

	@Override
	public Object remove(Object key)
	{
		if (key instanceof String)
		{
			return JSONUtils.toJava(getJSONObject().remove((String)key));
		}
		return null;
	}

	@Override
	public Object put(String key, Object obj)
	{
		try
		{
			Object old = getJSONObject().opt(key);
			getJSONObject().put(key, obj);
			return JSONUtils.toJava(old);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public int size()
	{
		return getJSONObject().length();
	}

	@Override
	public String toString()
	{
		if (jsonText == null) jsonText = JSONUtils.toString(getJSONObject(), true, true, true);
		return jsonText;
	}

	public static JSONObjectMap mergeMaps(JSONObjectMap map1, JSONObjectMap map2)
	{
		if (map1 == null) return map2;
		if (map2 == null) return map1;

		JSONObjectMap returnObject = new JSONObjectMap(new JSONObject());

		// first copy all properties from map2 into the return object (recursively)
		for (String key : map2.keySet())
		{
			Object val = map2.get(key);
			if (map1.containsKey(key))
			{
				// if both maps have the key in question, either overwrite it or merge it recursively depending on its type
				Object val1 = map1.get(key);
				if (val instanceof JSONObjectMap && val1 instanceof JSONObjectMap)
				{
					returnObject.put(key, mergeMaps((JSONObjectMap)val1, (JSONObjectMap)val));
					continue;
				}
			}
			returnObject.put(key, val);
		}
		// then copy everything from map1 that is not present in map2
		for (String key : map1.keySet())
		{
			if (!map2.containsKey(key))
			{
				returnObject.put(key, map1.get(key));
			}
		}

		return returnObject;

	}
}
