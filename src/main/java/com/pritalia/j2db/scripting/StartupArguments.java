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

	/**
	 * @return the argument's value: the first one of a request parameter's values
	 */
	private String getString(String name)
	{
		Object value = get(name);
		if (value instanceof Object[]) value = ((Object[])value).length == 0 ? null : ((Object[])value)[0];
		return value == null ? null : value.toString();
	}

	public String getSolutionName()
	{
		return getString("solution"); //$NON-NLS-1$
	}

	public void setSolutionName(String solutionName)
	{
		put("solution", solutionName); //$NON-NLS-1$
	}

	public String getMethodName()
	{
		return getString("method"); //$NON-NLS-1$
	}

	public void setClientIdentifier(String clientIdentifier)
	{
		put("client_identifier", clientIdentifier); //$NON-NLS-1$
	}
}
