package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.plugins.IClientPluginAccess;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.headlessclient.SessionClient;
import com.pritalia.j2db.server.shared.IHeadlessClient;

/**
 * The user client of a session client: the callback the session client registers at the client host (a client of the server process, so
 * not counted against the licensed clients), and the headless client the batch processors hold. It hands each call to its session client.
 */
public class HeadlessUserClient extends LocalUserClient implements IHeadlessClient
{
	private final SessionClient client;

	public HeadlessUserClient(SessionClient client)
	{
		this.client = client;
	}

	public void alert(String message)
	{
		client.output(message);
	}

	public void closeSolution()
	{
		client.closeSolution(true);
	}

	public void notifyDataChange(String server_name, String table_name, IDataSet data, int action, Object[] pks)
	{
		// a session client holds no cached data sets
	}

	public void flushCachedDatabaseData(String dataSource)
	{
		// a session client holds no cached data sets
	}

	public void activateSolutionMethod(String methodName, StartupArguments arguments)
	{
		client.runGlobalMethod(methodName, arguments == null ? null : new Object[] { arguments });
	}

	public boolean isAlive()
	{
		return client.getClientInfo().getClientId() != null;
	}

	public void shutDown()
	{
		client.shutDown(true);
	}

	public String getClientStatusLine()
	{
		return client.getClientStatusLine();
	}

	public IClientPluginAccess getPluginAccess()
	{
		return client.getPluginAccess();
	}

	public Object getDataProviderValue(String contextName, String dataprovider)
	{
		return client.getDataProviderValue(contextName, dataprovider);
	}

	public Object setDataProviderValue(String contextName, String dataprovider, Object value)
	{
		return client.setDataProviderValue(contextName, dataprovider, value);
	}

	public void shutDown(boolean force)
	{
		client.shutDown(force);
	}
}
