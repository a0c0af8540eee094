package com.pritalia.j2db.server.servlets;

/**
 * Writes the include of a client (its start script or applet tag) for a solution into an admin page.
 */
interface ConfigIncludeHandler
{
	void include(String clientVar, String solutionName);

	void include(String clientVar, String solutionName, String preName, String postName);

	void include(String clientVar, String solutionName, String preName, String postName, boolean secure, String width, String height, String args,
		String method, String options);
}
