package com.pritalia.j2db.multi;

/**
 * The developer's own side of multi-developing: registered with a multi-developer server, or working alone.
 */
public interface MultiDeveloperAccess
{
	public String getNickName();

	/**
	 * @return whether other developers work on the same repository through a multi-developer server
	 */
	public boolean isShared();
}
