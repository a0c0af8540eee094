package com.pritalia.automation.browser;

import org.openqa.selenium.WebDriver;

/**
 * Creates the Selenium WebDriver that the browser tests run with; a starter is named by its class in the test settings.
 */
public interface ISeleniumStarter
{
	/**
	 * @param parameter the starter's parameter from the test settings (its meaning is the starter's)
	 * @return the driver of the browser to test with
	 */
	WebDriver createSeleniumWebDriver(String parameter) throws IllegalArgumentException;
}
