package com.pritalia.automation.jsunit.smartclient;

import com.pritalia.j2db.server.xmlimport.DefaultImportUserChannel;

import java.util.Properties;

/**
 * The import user channel of the test setups: answers as the default channel does, with the protection password and the new name of the
 * imported solution taken from the test's import configuration (keys "protectionPassword", or "protectionPassword." followed by the solution
 * name, and "newName").
 */
public class TestImportUserChannel extends DefaultImportUserChannel
{
	private static final TestImportUserChannel DEFAULT = new TestImportUserChannel(new Properties());

	private final Properties importConfig;

	public TestImportUserChannel(Properties importConfig)
	{
		this.importConfig = importConfig;
	}

	public static TestImportUserChannel defaultInstance()
	{
		return DEFAULT;
	}

	@Override
	public String askProtectionPassword(String solutionName)
	{
		return importConfig.getProperty("protectionPassword." + solutionName, importConfig.getProperty("protectionPassword"));
	}

	@Override
	public String getNewName()
	{
		return importConfig.getProperty("newName");
	}
}
