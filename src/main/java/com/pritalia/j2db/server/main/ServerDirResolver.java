package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.ITagResolver;

/**
 * Resolves the log directory tag in the logging settings to the server directory.
 */
class ServerDirResolver implements ITagResolver
{
	private final String serverDir;

	ServerDirResolver(String serverDir)
	{
		this.serverDir = serverDir;
	}

	public String getStringValue(String name)
	{
		if (ApplicationServer.LogDir.equals(name))
		{
			return serverDir;
		}
		return name;
	}
}
