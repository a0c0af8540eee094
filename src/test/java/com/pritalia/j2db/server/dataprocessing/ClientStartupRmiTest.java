package com.pritalia.j2db.server.dataprocessing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.server.shared.IApplicationServer;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The client starts against the server over RMI: it registers at the client host (with no licence the host hands out an id but flags the
 * client over the unlicensed count, so the client goes no further) and unregisters on shut down.
 */
public class ClientStartupRmiTest
{
	@AfterClass
	public static void stopServer()
	{
		RmiServerFixture.release();
	}

	@Test
	public void clientRegistersAndUnregisters() throws Exception
	{
		J2DBClient client = new J2DBClient()
		{
			@Override
			protected IApplicationServer connectApplicationServer() throws Exception
			{
				return RmiServerFixture.lookup();
			}

			@Override
			protected void exitHard(int status)
			{
			}
		};
		client.startupApplication(new String[0]);
		String clientId = client.getClientID();
		assertNotNull(clientId);
		assertNull(client.getApplicationServerAccess());
		assertTrue(client.getClientHost().isRegistered(clientId));

		client.shutDown(false);
		assertTrue(client.isShutDown());
		assertFalse(client.getClientHost().isRegistered(clientId));
	}
}
