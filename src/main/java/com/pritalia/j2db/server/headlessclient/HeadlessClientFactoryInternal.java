package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IHeadlessClient;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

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
		if (ApplicationServerRegistry.get().getLocalRepository().getRootObjectMetaData(solutionName, IRepository.SOLUTIONS) == null)
		{
			throw new RepositoryException("No solution " + solutionName + " in the repository, no headless client started"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		SessionClient client = new SessionClient(null, username, password, null, solutionOpenMethodArgs, solutionName);
		try
		{
			client.loadSolution(solutionName);
		}
		catch (Exception e)
		{
			client.shutDown(true);
			throw e;
		}
		return client.userClient;
	}

	/**
	 * Creates a client that runs an import hook solution (its open method) while a solution is imported; its output goes to the import's
	 * user channel. The caller shuts it down.
	 */
	public static ISessionClient createImportHookClient(Solution solution, final IXMLImportUserChannel userChannel) throws Exception
	{
		SessionClient client = new SessionClient(null, null, null, null, null, solution.getName())
		{
			@Override
			protected int getSolutionTypeFilter()
			{
				return SolutionMetaData.PRE_IMPORT_HOOK | SolutionMetaData.POST_IMPORT_HOOK;
			}

			@Override
			public void output(String message)
			{
				userChannel.info(message, 0);
			}
		};
		try
		{
			client.loadSolution(solution.getName());
		}
		catch (Exception e)
		{
			client.shutDown(true);
			throw e;
		}
		return client;
	}
}
