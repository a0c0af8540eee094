/*
 * Wraps server access so that solutions of type 32 stay out of reach. Definition queries have the
 * 0x20 bit cleared from the requested type mask, and a login solution of type 32 is replaced by
 * null. The underlying ApplicationServerAccess is handed out only for client ids the
 * ApplicationServer reports as authenticated.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.shared.IApplicationServerAccess;

import java.rmi.RemoteException;

public class FilteredApplicationServerAccess extends BaseApplicationServerAccess
{
	final ApplicationServer ApplicationServer;

	private FilteredApplicationServerAccess(ApplicationServer ApplicationServer, ApplicationServerAccess access)
	{
		super(ApplicationServer, access, null);
		this.ApplicationServer = ApplicationServer;
	}

	public IApplicationServerAccess getApplicationServerAccess(String clientId)
	{
		return ApplicationServer.isAuthenticated(clientId) ? serverAccess : null;
	}

	@Override
	public SolutionMetaData[] getSolutionDefinitions(int solutionType) throws RemoteException, RepositoryException
	{
		// Example: a request for 0x21 becomes 0x01, so only the 0x20 bit is dropped and the other
		// requested types stay.
		return super.getSolutionDefinitions(solutionType & ~0x20);
	}

	@Override
	public Solution getLoginSolution(SolutionMetaData solutionMetaData, SolutionMetaData previousSolution) throws RemoteException, RepositoryException
	{
		Solution solution = super.getLoginSolution(solutionMetaData, previousSolution);

		// Checks the loaded solution's own type, so a type 32 solution is dropped whatever was
		// requested; a null from super stays null.
		return solution != null && solution.getSolutionMetaData().getSolutionType() != 32 ? solution : null;
	}

	/**
	 * The trailing arguments are ignored; both package constructors delegate to the private one.
	 */
	FilteredApplicationServerAccess(ApplicationServer ApplicationServer, ApplicationServerAccess access, FilteredApplicationServerAccess unused)
	{
		this(ApplicationServer, access);
	}

	FilteredApplicationServerAccess(ApplicationServer ApplicationServer, ApplicationServerAccess access, FilteredApplicationServerAccess unused,
		FilteredApplicationServerAccess unused2)
	{
		this(ApplicationServer, access);
	}
}
