package com.pritalia.j2db.develop;

import com.pritalia.j2db.multi.MultiDeveloperAccess;

/**
 * The developer working alone (no multi-developer server): its nick name is the system user's name.
 */
public class LocalMultiDeveloper implements MultiDeveloperAccess
{
	private final J2DBDeveloper developer;

	public LocalMultiDeveloper(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public String getNickName()
	{
		return System.getProperty("user.name");
	}

	public boolean isShared()
	{
		return false;
	}
}
