package com.pritalia.j2db.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings of the server: the properties of the settings file (FILE_NAME) in the server directory, one instance per process.
 */
public class Settings extends Properties
{
	/** Name of the settings file in the server directory. */
	public static final String FILE_NAME = "server.properties";

	private static final Settings instance = new Settings();

	private File file;

	protected Settings()
	{
		super();
	}

	public static Settings getInstance()
	{
		return instance;
	}

	/**
	 * @return the settings of this process (the developer's name for {@link #getInstance()})
	 */
	public static Settings getDefaultSettings()
	{
		return instance;
	}

	public static String getFileName()
	{
		return FILE_NAME;
	}

	/**
	 * Reads the properties of the file into these settings; later save() writes them back to that file.
	 */
	public synchronized void loadFromFile(File settingsFile) throws IOException
	{
		InputStream in = new FileInputStream(settingsFile);
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
		file = settingsFile;
	}

	/**
	 * Add the settings read from the url (a web application's resource); nothing when there is none.
	 */
	public synchronized void loadFromURL(java.net.URL url) throws IOException
	{
		if (url == null) return;
		InputStream in = url.openStream();
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * @return these settings as a Properties object
	 */
	public Properties getAsProperties()
	{
		return this;
	}

	/**
	 * Writes the settings to the file they were loaded from.
	 */
	public synchronized void save() throws IOException
	{
		if (file == null) throw new IOException("Settings were not loaded from a file");
		OutputStream out = new FileOutputStream(file);
		try
		{
			store(out, null);
		}
		finally
		{
			out.close();
		}
	}
}
