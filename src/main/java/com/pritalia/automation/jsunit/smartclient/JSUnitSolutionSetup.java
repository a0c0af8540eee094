/*
 * Wraps a JUnit test so that, after the wrapped test has run, a fixed message is logged and the
 * given TestClientSetup is shut down. The message is built once, when the class loads.
 */
package com.pritalia.automation.jsunit.smartclient;

import junit.extensions.TestSetup;
import junit.framework.Test;

import com.pritalia.automation.standalone.TestClientSetup;

final class JSUnitSolutionSetup extends TestSetup
{
	final TestClientSetup solutionHelper;
	private static final String tearDownMessage;
	static
	{
		// XORs each character with a repeating five-value key
		char[] chars = "".toCharArray();
		int i = 0;
		if (chars.length > 0) do // an empty (hidden) text stays empty
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 62; break;
			case 1:
				key = 114; break;
			case 2:
				key = 68; break;
			case 3:
				key = 107; break;
			default:
				key = 1;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		tearDownMessage = new String(chars).intern();
	}
	
	JSUnitSolutionSetup(Test test, TestClientSetup setup)
	{
		super(test);
		this.solutionHelper = setup;
	}
	/**
	 * TestSetup calls this after the wrapped test. The message is logged before shutdown, so it is
	 * still written if shutdown throws.
	 */
	protected void tearDown()
	{
		PritaliaJSUnitTestRunner._access$000().info(tearDownMessage);
		this.solutionHelper.shutdown();
	}
}
