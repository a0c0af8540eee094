package com.pritalia.j2db.develop.multi;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.multi.IMultiDeveloper;
import com.pritalia.j2db.multi.MultiDeveloperAccess;

/**
 * The developer registered with a multi-developer server under its nick name (exported over RMI by the developer).
 */
public class MultiDeveloper implements IMultiDeveloper, MultiDeveloperAccess
{
	private final J2DBDeveloper developer;
	private final String nickName;

	public MultiDeveloper(J2DBDeveloper developer, String nickName)
	{
		this.developer = developer;
		this.nickName = nickName;
	}

	public String getNickName()
	{
		return nickName;
	}

	public boolean isShared()
	{
		return developer.getMultiServer() != null;
	}
}
