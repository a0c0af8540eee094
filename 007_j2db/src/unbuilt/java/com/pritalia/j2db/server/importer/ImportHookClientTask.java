package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.headlessclient.HeadlessClientFactoryInternal;

/**
 * Creates the import hook client for a solution, storing the client (or the failure) in the first slot of the given arrays.
 */
class ImportHookClientTask implements Runnable
{
	final ImportContext context;

	private final ISessionClient[] clients;
	private final Solution solution;
	private final Exception[] exceptions;

	ImportHookClientTask(ImportContext context, ISessionClient[] clients, Solution solution, Exception[] exceptions)
	{
		this.context = context;

		this.clients = clients;
		this.solution = solution;
		this.exceptions = exceptions;
	}

	/*
	 * @see Runnable#run()
	 */
	public void run()
	{

		try
		{
			clients[0] = HeadlessClientFactoryInternal.createImportHookClient(solution, context.userChannel);
		}
		catch (Exception e)
		{
			clients[0] = null;
			exceptions[0] = e;
		}
	}

}
