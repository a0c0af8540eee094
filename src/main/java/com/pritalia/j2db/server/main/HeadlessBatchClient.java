/*
 * Wraps one headless client, described by a solution, user, password and start arguments.
 * startClient creates the client through HeadlessClientFactoryInternal and holds it only through a
 * WeakReference. getClient treats the client as present only while that reference is live and the
 * client reports a client id. The delegating methods go through getClient and do nothing or return
 * null otherwise. The application-style callbacks run work at once on the calling thread and
 * report that thread as the event thread.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.plugins.IClientPluginAccess;
import com.pritalia.j2db.server.headlessclient.HeadlessClientFactoryInternal;
import com.pritalia.j2db.server.shared.IBatchClient;
import com.pritalia.j2db.server.shared.IHeadlessClient;
import com.pritalia.j2db.util.Debug;

import java.lang.ref.WeakReference;

import net.jcip.annotations.ThreadSafe;

/**
 * This is a client for manage headless client(s) 
 */
@ThreadSafe
class HeadlessBatchClient implements IBatchClient
{
	/**
	 * Volatile, so a reference set by startClient on the batch thread is seen by other callers of
	 * getClient; being weak, it does not by itself keep the client alive.
	 */
	private volatile WeakReference<IHeadlessClient> clientRef;
	private final String solutionName;
	private final String userName;
	private final String password;
	private final String startArguments;
	private volatile boolean disabled;
	/**
	 * Cleared at each start attempt and set on failure, so it reflects only the latest attempt.
	 */
	private volatile Exception startupException;

	HeadlessBatchClient(String solutionName, String userName, String password, String startArguments, boolean disabled)
	{
		this.solutionName = solutionName;
		this.userName = userName;
		this.password = password;
		// A null argument string is stored as empty, so startClient can split it without a null
		// check.
		this.startArguments = startArguments != null ? startArguments : ""; //$NON-NLS-1$
		this.disabled = disabled;
	}
		


	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getStartArguments()
	 */
	public String getStartArguments()
	{
		return startArguments;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getSolutionName()
	 */
	public String getSolutionName()
	{
		return solutionName;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getUserName()
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#isDisabled()
	 */
	public boolean isDisabled()
	{
		return disabled;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#setDisabled(boolean)
	 */
	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#isValid()
	 */
	public boolean isValid()
	{
		if (getClient() != null) return true;
		return false;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#shutDown(boolean)
	 */
	public void shutDown(boolean force)
	{
		IHeadlessClient client = getClient();
		if (client != null)
		{
			client.shutDown(force);
		}
	}

	/**
	 * Returns the headless client only while it is still referenced and has a client id.
	 */
	private IHeadlessClient getClient()
	{
		IHeadlessClient c = clientRef == null ? null : clientRef.get();
		// A client without a client id counts as absent, so isValid returns false and the
		// delegating methods return null.
		if (c != null && c.getPluginAccess().getClientID() != null) return c;
		return null;
	}


	/**
	 * Starts the headless client, only when this batch client is enabled and not already running.
	 */
	public boolean startClient()
	{
		// Returns false without creating anything if a live client already exists or this client
		// is disabled, so each wrapper has at most one running client.
		if (isValid() || isDisabled()) return false;
		String userX = userName;
		String passwordX = password;
		// A user or password made only of whitespace, such as "  ", is passed as null; other
		// values are passed unchanged and untrimmed.
		if (userName != null && userName.trim().length() == 0) userX = null;
		if (password != null && password.trim().length() == 0) passwordX = null;
		startupException = null;
		try
		{
			// Arguments are split on commas, so "a,b" becomes {"a","b"}; only a weak reference to
			// the created client is kept.
			clientRef = new WeakReference<IHeadlessClient>(HeadlessClientFactoryInternal.createHeadlessClient(solutionName, userX, passwordX, startArguments.split(","))); //$NON-NLS-1$
			return true;
		}
		catch (Exception e)
		{
			// The exception is kept for getStartupException and logged, and the method returns
			// false.
			startupException = e;
			Debug.error(e);
		}
		return false;
	}


	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getStartupException()
	 */
	public Exception getStartupException()
	{
		return startupException;
	}

	/**
	 * @see com.pritalia.j2db.util.IClientServicesProvider#getClientID()
	 */
	public String getClientID()
	{
		IHeadlessClient client = getClient();		
		return client != null ? client.getPluginAccess().getClientID() : null;
	}

	
	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getDataProviderValue(java.lang.String formName, java.lang.String formElementName)
	 */
	public Object getDataProviderValue(String formName, String formElementName)
	{
		IHeadlessClient client = getClient();
		if (client != null) return client.getDataProviderValue(formName, formElementName);
		return null;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#getPluginAccess()
	 */
	public IClientPluginAccess getPluginAccess()
	{
		IHeadlessClient client = getClient();
		if (client != null) return client.getPluginAccess();
		return null;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchClient#setDataProviderValue(java.lang.String, java.lang.String, java.lang.Object)
	 */
	public Object setDataProviderValue(String formName, String formElementName, Object entity)
	{
		IHeadlessClient client = getClient();
		if (client != null) return client.setDataProviderValue(formName, formElementName, entity);
		return null;
	}



	/**
	 * @see com.pritalia.j2db.IApplication#loadSolution(java.lang.String)
	 */
	public void loadSolution(String solutionName) throws RepositoryException
	{
		// don't do nuttin
	}


	/**
	 * @see com.pritalia.j2db.IApplication#invokeLater(java.lang.Runnable)
	 */
	public void invokeLater(Runnable r)
	{
		// Runs synchronously on the caller's thread with no queueing, so invokeLater and
		// invokeAndWait behave the same here.
		r.run();
	}


	/**
	 * @see com.pritalia.j2db.IApplication#invokeAndWait(java.lang.Runnable)
	 */
	public void invokeAndWait(Runnable runnable)
	{
		runnable.run();		
	}

	/**
	 * @see com.pritalia.j2db.IApplication#closeSolution(boolean)
	 */
	public boolean closeSolution(boolean force)
	{
		// Always returns false; nothing is closed.
		return false; // do nothing
	}

	/**
	 * @see com.pritalia.j2db.IApplication#isEventDispatchThread()
	 */
	public boolean isEventDispatchThread()
	{
		// Always true, which fits invokeLater and invokeAndWait running their work inline.
		return true;
	}
}
