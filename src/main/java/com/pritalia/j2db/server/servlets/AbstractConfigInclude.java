package com.pritalia.j2db.server.servlets;

/**
 * Base ConfigIncludeHandler implementation that forwards the short include calls to the full one.
 * 
 * 
 */
abstract class AbstractConfigInclude implements ConfigIncludeHandler
{
	final ConfigServlet servlet;

	AbstractConfigInclude(ConfigServlet servlet)
	{
		this.servlet = servlet;
	}

	@Override
	public void include(String clientVar, String solutionName)
	{
		include(clientVar, solutionName, null, null);
	}

	@Override
	public void include(String clientVar, String solutionName, String preName, String postName)
	{
		include(clientVar, solutionName, preName, postName, false, null, null, null, null, null);
	}
}
