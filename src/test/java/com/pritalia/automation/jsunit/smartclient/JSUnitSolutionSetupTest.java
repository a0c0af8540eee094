package com.pritalia.automation.jsunit.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.automation.standalone.ClientContext;
import com.pritalia.automation.standalone.TestClientSetup;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs a solution test suite as the JUnit runner does: the test client setup starts the server and the client in this process (surefire's working
 * directory is the server directory, whose settings file the setup reads), and the suite's tear down shuts the client down.
 */
public class JSUnitSolutionSetupTest
{
	@Test
	public void startsServerAndClientInOneJvmAndShutsTheClientDown() throws Exception
	{
		final TestClientSetup setup = new TestClientSetup(LoggerFactory.getLogger(JSUnitSolutionSetupTest.class), false);
		final ClientContext[] client = new ClientContext[1];
		TestResult result = new TestResult();
		PritaliaJSUnitTestRunner.suite(new TestCase("client")
		{
			@Override
			protected void runTest()
			{
				client[0] = setup.getClient();
			}
		}, setup).run(result);
		assertEquals(0, result.errorCount() + result.failureCount());
		assertNull(setup.getStartupError());

		// the server runs in this process; the client registered with its client host, which (no licence) flagged it over the licensed
		// count, so the client got no server access: no data server and no repository for an import
		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		assertNotNull(server.getDataServer());
		String clientId = client[0].getClientInfo().getClientId();
		assertNotNull(clientId);
		assertNull(client[0].getApplicationServerAccess());

		// the tear down shut the client down on the event thread: it left the client host
		assertTrue(client[0].isShutDown());
		assertFalse(server.getClientHost().isRegistered(clientId));
	}
}
