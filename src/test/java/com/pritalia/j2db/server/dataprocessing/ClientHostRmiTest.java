package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.ClientLogin;
import com.pritalia.j2db.Credentials;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServer;

import java.rmi.server.UnicastRemoteObject;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Clients register with the client host over RMI, get the server's alerts through their callbacks, log in, and are dropped when their callback
 * is gone.
 */
public class ClientHostRmiTest
{
	@AfterClass
	public static void release()
	{
		RmiServerFixture.release();
	}

	@Test
	public void registersAlertsAndDropsDeadClients() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		IClientHost clientHost = appServer.getClientHost();
		RmiServerFixture.Callback live = new RmiServerFixture.Callback();
		RmiServerFixture.Callback dead = new RmiServerFixture.Callback();
		String liveId = RmiServerFixture.register(appServer, live);
		String deadId = RmiServerFixture.register(appServer, dead);
		assertTrue(clientHost.isRegistered(liveId));
		assertNotNull("a registered client gets the server's services", appServer.getApplicationServerAccess(liveId));
		assertNull("an unknown client gets none", appServer.getApplicationServerAccess("p005-unknown"));

		// no user in the repository: the login answers with the client and no user
		ClientLogin login = appServer.login(new Credentials(liveId, null, null, "[\"p005_user\",\"p005_password\"]"));
		assertEquals(liveId, login.getClientId());
		assertNull(login.getUserUid());

		// a message to a client whose callback is gone fails, and the client is dropped
		UnicastRemoteObject.unexportObject(dead, true);
		((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().alertClients("p005 alert");
		long end = System.currentTimeMillis() + 20000;
		while ((live.alerts.isEmpty() || clientHost.isRegistered(deadId)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		assertEquals("p005 alert", live.alerts.get(0));
		assertFalse("the client whose callback is gone is dropped", clientHost.isRegistered(deadId));
		assertTrue(clientHost.isRegistered(liveId));

		clientHost.unregister(liveId);
		assertFalse(clientHost.isRegistered(liveId));
	}

	@Test
	public void holdsBackAFlushUntil500msAfterTheClientsFlushTime() throws Exception
	{
		IApplicationServer appServer = RmiServerFixture.lookup();
		RmiServerFixture.Callback callback = new RmiServerFixture.Callback();
		// the registration marks the client's flush time; a flush within 500 ms of it waits until those 500 ms have passed
		long registering = System.currentTimeMillis();
		String clientId = RmiServerFixture.register(appServer, callback);
		try
		{
			// a flush in the very millisecond of that mark is not held back
			Thread.sleep(50);
			((ApplicationServer)ApplicationServerRegistry.get()).getClientHost().alertClients("p005 soon");
			long end = System.currentTimeMillis() + 20000;
			while (!callback.alerts.contains("p005 soon") && System.currentTimeMillis() < end)
			{
				Thread.sleep(5);
			}
			long waited = System.currentTimeMillis() - registering;
			assertTrue("the alert arrives", callback.alerts.contains("p005 soon"));
			assertTrue("the flush waits out the rest of the 500 ms, arrived after " + waited, waited >= 450);
		}
		finally
		{
			appServer.getClientHost().unregister(clientId);
		}
	}
}
