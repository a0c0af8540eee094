package com.pritalia.automation.jsunit.smartclient;

import com.pritalia.automation.standalone.TestClientSetup;

import junit.framework.Test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JUnit suite of the solution tests: the tests run against the client and server that the test client setup starts in this process,
 * and the client is shut down once they all ran.
 */
public class PritaliaJSUnitTestRunner
{
	private static final Logger log = LoggerFactory.getLogger(PritaliaJSUnitTestRunner.class);

	public static Test suite(Test tests, TestClientSetup setup)
	{
		return new JSUnitSolutionSetup(tests, setup);
	}

	static Logger _access$000()
	{
		return log;
	}
}
