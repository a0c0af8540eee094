package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ISessionClient;
import com.pritalia.j2db.dataprocessing.ClientInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * Session client that runs the authenticator method of a login solution for a client login (see ClientLoginTask); the method sets the
 * login result in the runtime properties. Running a solution takes the headless client runtime, which this build does not hold, so loading
 * the solution fails and the login task logs it.
 */
class AuthenticatorClient implements ISessionClient
{
	final ClientLoginTask owner;
	private final String method;
	private final Map<Object, Object> runtimeProperties = new HashMap<Object, Object>();
	private boolean useLoginSolution = true;

	AuthenticatorClient(ClientLoginTask owner, ServletRequest request, String dataSource, String clientId, String method, Object[] methodArgs,
		String solutionName)
	{
		this.owner = owner;
		this.method = method;
	}

	public void setUseLoginSolution(boolean useLoginSolution)
	{
		this.useLoginSolution = useLoginSolution;
	}

	public void loadSolution(String name) throws Exception
	{
		// this build holds no headless client runtime (the client classes are not part of it)
		throw new UnsupportedOperationException("No headless client runtime in this build, authenticator " + name + "." + method + " cannot run"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Map<Object, Object> getRuntimeProperties()
	{
		return runtimeProperties;
	}

	/**
	 * No solution runs, so there are no foundsets.
	 */
	public Object getFoundSetManager()
	{
		return null;
	}

	/**
	 * No solution runs, so no user logged in.
	 */
	public ClientInfo getClientInfo()
	{
		return null;
	}

	public boolean shutDown(boolean force)
	{
		runtimeProperties.clear();
		return true;
	}
}
