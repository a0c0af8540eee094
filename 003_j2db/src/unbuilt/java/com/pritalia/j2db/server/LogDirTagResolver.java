package com.pritalia.j2db.server;

import com.pritalia.j2db.util.ITagResolver;

class LogDirTagResolver implements ITagResolver
{
	final String logDir;

	LogDirTagResolver(String logDir)
	{
		this.logDir = logDir;
	}

	public String getStringValue(String name)
	{
		//if name equals this specific variable
		if (ApplicationServer.LogDir.equals(name))
		{
			return logDir;
		}

		//we don't know what it is, leave what it was
		return name;
	}
}
