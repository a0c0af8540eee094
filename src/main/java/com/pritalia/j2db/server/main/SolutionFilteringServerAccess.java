/*
 * Restricts server access to authenticated clients and hides authenticator solutions from clients,
 * both in solution listings and as login solutions.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;

import java.rmi.RemoteException;

public class SolutionFilteringServerAccess extends ServerAccessBase
{
	final ApplicationServer applicationServer;

	SolutionFilteringServerAccess(ApplicationServer a, ServerContext access)
	{
		super(a, access);
		applicationServer = a;
	}

	@Override
	public IApplicationServerAccess getApplicationServerAccess(final String client_id)
	{
		if (applicationServer.isAuthenticated(client_id))
		{
			return serverAccess;
		}

		return null;
	}

	// solution type 0x20 is filtered out
	@Override
	public SolutionMetaData[] getSolutionDefinitions(final int solutionTypeFilter) throws RemoteException, RepositoryException
	{
		// Only that bit is cleared and the rest of the filter is kept, so 0x21 becomes 0x01.
		return super.getSolutionDefinitions(solutionTypeFilter & ~0x20);
	}

	@Override
	public Solution getLoginSolution(SolutionMetaData solutionToOpen, SolutionMetaData calleeSolution) throws RemoteException, RepositoryException
	{
		Solution loginSolution = super.getLoginSolution(solutionToOpen, calleeSolution);
		// An authenticator used as login solution is treated the same as having no login solution.
		if (loginSolution == null || loginSolution.getSolutionMetaData().getSolutionType() == SolutionMetaData.AUTHENTICATOR)
		{
			return null;
		}
		return loginSolution;
	}
}
