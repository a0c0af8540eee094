package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ApplicationServerStarter;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class DataServerImplTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	@Test
	public void commitsAndRollsBackClientTransactions() throws Exception
	{
		boolean started = !ApplicationServerRegistry.exists();
		if (started)
		{
			// the same start as ApplicationServerStartTest; startServices creates the DataServerImpl
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("", "postgres", "", URL,
				"org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// stops at the web server's port, a hidden string (README)
			}
		}
		ServerManager serverManager = (ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class);
		// same connection as the repository server: the server manager adds that server under the new name (an alias)
		serverManager.createNewServer("t_dstx_data", "postgres", "", URL, "org.postgresql.Driver", null, null, true, true, null);
		DataServerImpl dataServer = ((ApplicationServer)ApplicationServerRegistry.get()).getDataServer();
		// no client logs in here, so the server's own client id is used, as ApplicationServer.getClientId gives it
		String clientId = DataServerImpl.LOCALSERVER_CLIENT_ID;

		Connection check = DriverManager.getConnection(URL, "postgres", "");
		try
		{
			check.createStatement().execute("create table t_dstx_rows (id serial primary key)");
			for (boolean commit : new boolean[] { true, false })
			{
				String tid = dataServer.startTransaction(clientId, "t_dstx_data");
				ISQLStatement insert = dataServer.createSQLStatement(2, "t_dstx_data", "t_dstx_rows", null, tid, "insert into t_dstx_rows default values", null);
				dataServer.performUpdates(clientId, new ISQLStatement[] { insert });
				dataServer.endTransactions(clientId, new String[] { tid }, commit);
			}
			ResultSet rs = check.createStatement().executeQuery("select count(*) from t_dstx_rows");
			rs.next();
			assertEquals("the committed row only", 1, rs.getInt(1));
		}
		finally
		{
			check.createStatement().execute("drop table if exists t_dstx_rows");
			check.close();
			serverManager.deleteServer("t_dstx_data");
			if (started) ApplicationServerRegistry.clear(); // leaves the start to the next test of this JVM
		}
	}
}
