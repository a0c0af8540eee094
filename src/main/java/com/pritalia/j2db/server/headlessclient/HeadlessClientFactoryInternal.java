package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IHeadlessClient;

/**
 * Creates the headless clients the server runs itself (batch processors).
 */
public class HeadlessClientFactoryInternal
{
	private HeadlessClientFactoryInternal()
	{
	}

	/**
	 * Creates a headless client that logs in and opens the solution with the given arguments.
	 *
	 * @throws Exception when the application server is not running or the client cannot be started
	 */
	public static IHeadlessClient createHeadlessClient(String solutionName, String username, String password, String[] solutionOpenMethodArgs)
		throws Exception
	{
		if (!ApplicationServerRegistry.exists())
		{
			throw new IllegalStateException("The application server is not running, a headless client cannot be created"); //$NON-NLS-1$
		}
		// this build holds no headless client runtime (the client classes are not part of it)
		throw new UnsupportedOperationException("No headless client runtime in this build, solution " + solutionName + " cannot be started"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
