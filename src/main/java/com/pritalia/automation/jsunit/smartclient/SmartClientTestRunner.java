package com.pritalia.automation.jsunit.smartclient;

import com.pritalia.automation.standalone.TestClientSetup;

import java.io.File;

import javax.swing.SwingUtilities;

import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Runs the tests of a solution in the smart client of the test client setup: imports the solution's export file, runs the tests, and closes the
 * solution again on the event thread, where the client runs its solution.
 */
public class SmartClientTestRunner
{
	private final TestClientSetup setup;

	public SmartClientTestRunner(TestClientSetup setup)
	{
		this.setup = setup;
	}

	public void runSolutionTests(File exportFile, String solutionName, Test tests, TestResult result) throws Exception
	{
		setup.importFile(exportFile, solutionName);
		try
		{
			tests.run(result);
		}
		finally
		{
			SwingUtilities.invokeAndWait(new CloseSolutionTask(this));
		}
	}

	static TestClientSetup _access$000(SmartClientTestRunner runner)
	{
		return runner.setup;
	}
}
