package com.pritalia.automation.jsunit.smartclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pritalia.automation.standalone.TestClientSetup;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.io.File;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs a solution's tests as the runner does on a new test client setup: it imports the solution's export first. The server starts in this
 * process (surefire's working directory is the server directory, whose settings file the setup reads), once per JVM, so this class holds one case.
 */
public class SmartClientTestRunnerTest
{
	@Test
	public void importOnANewSetupStartsTheServerAndClientFirst() throws Exception
	{
		TestClientSetup setup = new TestClientSetup(LoggerFactory.getLogger(SmartClientTestRunnerTest.class), false);
		File export = File.createTempFile("solution", ".jar");
		try
		{
			new SmartClientTestRunner(setup).runSolutionTests(export, "solution", new TestCase("none")
			{
				@Override
				protected void runTest()
				{
				}
			}, new TestResult());
			fail("imported without server access");
		}
		catch (Exception expected)
		{
			// no licence: the client the import started has no server access, so it gets no data server to import with
		}
		finally
		{
			export.delete();
		}
		// the import started the client, and with it the server in this process
		assertNull(setup.getStartupError());
		assertNotNull(ApplicationServerRegistry.get());
		setup.shutdown();
	}
}
