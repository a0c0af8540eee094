package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The server runs with no licence: the client host takes the few clients the licence checker allows unlicensed and refuses the next one.
 */
public class UnlicensedClientLimitTest
{
	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void refusesClientsPastTheUnlicensedCount() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		IClientHost clientHost = appServer.getClientHost();
		ClientHostAdapter host = ((ApplicationServer)ApplicationServerRegistry.get()).getClientHost();
		List<String> registered = new ArrayList<String>();
		try
		{
			String clientId;
			while ((clientId = RmiServerFixture.register(appServer, new RmiServerFixture.Callback())) != null)
			{
				registered.add(clientId);
				if (registered.size() > 50) break;
			}
			assertNull("refused", clientId);
			// no licence: the checker answers -4 users, the client manager allows ceil(4 * 1.1) clients
			assertEquals(5, host.getClientCount());
		}
		finally
		{
			for (String id : registered)
			{
				clientHost.unregister(id);
			}
		}
	}
}
