package com.pritalia.j2db.scripting;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments a solution or method is started with (name -> value), sent to the client.
 */
public class StartupArguments extends HashMap<String, Object>
{
	public StartupArguments()
	{
	}

	public StartupArguments(Map<String, ? extends Object> arguments)
	{
		super(arguments);
	}
}
