package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.scripting.StartupArguments;

/**
 * The callback the client exports to the server (the server holds its stub, not the client's window): the server's
 * messages and its shut down are handed on to the client on the Swing thread (ReportInfoTask, ShutDownTask), the other
 * calls go to the client as they come.
 */
public class RemoteClient implements IUserClient
{
	private final J2DBClient core;

	RemoteClient(J2DBClient core)
	{
		this.core = core;
	}

	static J2DBClient getCore(RemoteClient client)
	{
		return client.core;
	}

	public void alert(String message)
	{
		core.invokeLater(new ReportInfoTask(this, message));
	}

	public void shutDown()
	{
		core.invokeLater(new ShutDownTask(this));
	}

	public void closeSolution()
	{
		core.closeSolution();
	}

	public void notifyDataChange(String server_name, String table_name, IDataSet data, int action, Object[] pks)
	{
		core.notifyDataChange(server_name, table_name, data, action, pks);
	}

	public void flushCachedDatabaseData(String dataSource)
	{
		core.flushCachedDatabaseData(dataSource);
	}

	public void activateSolutionMethod(String methodName, StartupArguments arguments)
	{
		core.activateSolutionMethod(methodName, arguments);
	}

	public boolean isAlive()
	{
		return core.isAlive();
	}

	public String getClientStatusLine()
	{
		return core.getClientStatusLine();
	}
}
