package com.pritalia.automation.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.openqa.selenium.WebDriver;

/**
 * CustomStarter loads the starter class named first in its parameter and hands it the rest of the parameter.
 */
public class CustomStarterTest
{
	static String parameterSeen;
	static final WebDriver DRIVER = (WebDriver)Proxy.newProxyInstance(WebDriver.class.getClassLoader(), new Class< ? >[] { WebDriver.class },
		new InvocationHandler()
		{
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				return null;
			}
		});

	public static class HeadlessStarter implements ISeleniumStarter
	{
		public WebDriver createSeleniumWebDriver(String parameter)
		{
			parameterSeen = parameter;
			return DRIVER;
		}
	}

	@Test
	public void loadsNamedStarterAndRefusesOtherClasses()
	{
		CustomStarter starter = new CustomStarter();
		assertSame(DRIVER, starter.createSeleniumWebDriver(HeadlessStarter.class.getName() + " --headless  --no-sandbox"));
		assertEquals("--headless  --no-sandbox", parameterSeen);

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
