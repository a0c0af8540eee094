package com.pritalia.automation.jsunit.mobile;

/**
 * The runner of the JSUnit suites in the mobile client through a Selenium driven browser. Its suites are not part of this
 * build; its name is the log category of the browser starters (see CustomStarter).
 */
public class PritaliaMobileJSUnitTestRunner
{
}
