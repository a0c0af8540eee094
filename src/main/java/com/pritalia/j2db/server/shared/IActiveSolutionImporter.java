package com.pritalia.j2db.server.shared;

/**
 * Imports the solutions that a deployed web application brings into the server, and tells when each was loaded.
 */
public interface IActiveSolutionImporter
{
	/**
	 * @return per solution id the time its solution was loaded, -1 for a solution this importer did not load
	 */
	long[] getSolutionLastModified(int[] solutionIds);

	/**
	 * Import the web application's solutions into the server's repository.
	 */
	void doActiveSolutionImport() throws Exception;
}
