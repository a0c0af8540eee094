/*
 * Tests CustomStarter with a starter class nested in this test. The starter records the parameter
 * it receives in a static field, so the test can check what CustomStarter passed on. It then
 * starts a Chromium session and loads a data URL to prove a working driver came back. Finally it
 * checks that three wrong parameters each raise IllegalArgumentException.
 */
package com.pritalia.automation.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * CustomStarter loads the starter class named first in its parameter and hands it the rest of the parameter; here that
 * starter runs Debian's headless Chromium through chromedriver.
 */
public class CustomStarterTest
{
	/**
	 * Static, so the starter instance that CustomStarter creates, which the test never holds, can
	 * hand the parameter back.
	 */
	static String parameterSeen;

	public static class HeadlessChromiumStarter implements ISeleniumStarter
	{
		public WebDriver createSeleniumWebDriver(String parameter)
		{
			parameterSeen = parameter;
			System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
			ChromeOptions options = new ChromeOptions();
			options.setBinary("/usr/bin/chromium");
			// The parameter is split on whitespace into separate browser arguments, such as the
			// five flags the test builds.
			options.addArguments(parameter.split("\\s+"));
			return new ChromeDriver(options);
		}
	}

	@Test
	public void loadsNamedStarterAndRefusesOtherClasses() throws Exception
	{
		CustomStarter starter = new CustomStarter();
		// A fresh temporary profile directory keeps separate runs from sharing browser state.
		String arguments = "--headless --no-sandbox --disable-gpu --disable-background-networking --user-data-dir=" + Files.createTempDirectory("chromium");
		WebDriver driver = starter.createSeleniumWebDriver(HeadlessChromiumStarter.class.getName() + " " + arguments);
		try
		{
			// Equality shows that the class name and its separating space were stripped before the
			// starter got the parameter.
			assertEquals(arguments, parameterSeen);
			driver.get("data:text/html,<title>started</title>");
			assertEquals("started", driver.getTitle());
		}
		finally
		{
			driver.quit();
		}

		// A class that is not a starter, a class name that does not exist and a blank parameter
		// must each be rejected; fail's AssertionError is not caught, so it ends the test when no
		// exception came.
		for (String wrong : new String[] { String.class.getName(), "com.pritalia.automation.browser.NoSuchStarter", " " })
		{
			try
			{
				starter.createSeleniumWebDriver(wrong);
				fail(wrong);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
