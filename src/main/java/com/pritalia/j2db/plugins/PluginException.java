/*
 * Checked exception that plugins raise, carrying a message, a cause or both.
 */
package com.pritalia.j2db.plugins;

public class PluginException extends Exception
{
	public PluginException(String message)
	{
		super(message);
	}

	public PluginException(Throwable cause)
	{
		super(cause);
	}

	public PluginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
