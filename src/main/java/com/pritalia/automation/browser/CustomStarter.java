/*
 * Creates a Selenium WebDriver by handing off to another ISeleniumStarter that is named in the
 * parameter. The first whitespace-separated token is loaded as a class, checked to implement
 * ISeleniumStarter and instantiated. The rest of the parameter, trimmed, or null if there is none,
 * is passed to that instance's createSeleniumWebDriver. A blank parameter, an unrelated class or a
 * failed load becomes an IllegalArgumentException, with its text built from the decoded string
 * table.
 */
package com.pritalia.automation.browser;

import com.pritalia.automation.jsunit.mobile.PritaliaMobileJSUnitTestRunner;

import java.util.StringTokenizer;

import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomStarter implements ISeleniumStarter
{
	protected final Logger log = LoggerFactory.getLogger(PritaliaMobileJSUnitTestRunner.class);
	private static final String[] strings;

	static
	{
		// The indexes are used as follows: 4 for a blank parameter, 5 as a message prefix, 3 when
		// the class is not a starter, 2 when it is not found, 1 when instantiation fails, and 0
		// for illegal access.
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Reverses the XOR encoding of the string constants of this class.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key repeats every five characters, so the character at index 7 uses case 2 and
			// key 2; XOR with the same key turns a character back into its input.
			switch (i % 5)
			{
				case 0 :
					key = 100;
					break;
				case 1 :
					key = 59;
					break;
				case 2 :
					key = 2;
					break;
				case 3 :
					key = 29;
					break;
				default :
					key = 22;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public WebDriver createSeleniumWebDriver(String parameter) throws IllegalArgumentException
	{
		if (parameter == null || parameter.trim().length() == 0)
			throw new IllegalArgumentException(strings[4]);

		String name = parameter;
		StringTokenizer st = new StringTokenizer(parameter);
		// The blank check above ensures a token exists, so "a.b.Foo x y" gives name "a.b.Foo".
		if (st.hasMoreTokens()) name = st.nextToken();

		try
		{
			Class< ? > clazz = Class.forName(name);
			if (!ISeleniumStarter.class.isAssignableFrom(clazz)) throw new IllegalArgumentException(strings[5] + parameter + strings[3]);

			// This needs an accessible no-argument constructor; if there is none, the catches
			// below turn the failure into an IllegalArgumentException.
			ISeleniumStarter cls = (ISeleniumStarter)clazz.newInstance();
			// nextToken("") empties the delimiter set and returns all remaining text, leading
			// space included, so " x y" is trimmed to "x y".
			return cls.createSeleniumWebDriver(st.hasMoreTokens() ? st.nextToken("").trim() : null);
		}
		catch (ClassNotFoundException e)
		{
			log.warn("", e);
			throw new IllegalArgumentException(strings[5] + parameter + strings[2]);
		}
		catch (InstantiationException e)
		{
			log.warn("", e);
			throw new IllegalArgumentException(strings[5] + parameter + strings[1]);
		}
		catch (IllegalAccessException e)
		{
			log.warn("", e);
			throw new IllegalArgumentException(strings[5] + parameter + strings[0]);
		}
	}
}
