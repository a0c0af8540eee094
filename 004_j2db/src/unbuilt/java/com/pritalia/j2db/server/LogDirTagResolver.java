/*
 * Resolves tag names: the ApplicationServer.LogDir tag yields the configured log directory, and
 * any other name is returned unchanged.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.util.ITagResolver;

class LogDirTagResolver implements ITagResolver
{
	private final String logDir;

	LogDirTagResolver(String ld)
	{
		this.logDir = ld;
	}

	public String getStringValue(String name)
	{
		if (ApplicationServer.LogDir.equals(name))
		{
			return logDir;
		}
		return name;
	}

}
