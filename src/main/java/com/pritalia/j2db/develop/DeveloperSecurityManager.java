package com.pritalia.j2db.develop;

import java.security.Permission;

/**
 * The security manager of the developer: scripts and plugins that run inside the developer may not end its Java
 * process (System.exit) until the developer allows it on its own shut down. Every other check goes to the security
 * manager that was installed before, when there was one.
 */
public class DeveloperSecurityManager extends SecurityManager
{
	private final SecurityManager parent;
	private volatile boolean exitAllowed;

	public DeveloperSecurityManager(SecurityManager parent)
	{
		this.parent = parent;
	}

	public void setExitAllowed(boolean exitAllowed)
	{
		this.exitAllowed = exitAllowed;
	}

	@Override
	public void checkExit(int status)
	{
		if (!exitAllowed) throw new SecurityException(String.valueOf(status));
		if (parent != null) parent.checkExit(status);
	}

	@Override
	public void checkPermission(Permission perm)
	{
		if (parent != null) parent.checkPermission(perm);
	}

	@Override
	public void checkPermission(Permission perm, Object context)
	{
		if (parent != null) parent.checkPermission(perm, context);
	}
}
