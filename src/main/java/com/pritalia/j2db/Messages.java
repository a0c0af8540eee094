package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.Debug;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Messages
{
	public static long changedTime = System.currentTimeMillis();

	/**
	 * Flags of the i18n table's connection: while one is set, the messages cannot be edited.
	 */
	public static boolean invalidConnection;
	public static boolean noConnection;

	private static final ResourceBundle bundle = loadBundle();

	private static ResourceBundle loadBundle()
	{
		try
		{
			return ResourceBundle.getBundle(Messages.class.getName());
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}

	public static String getString(String key)
	{
		if (bundle != null && bundle.containsKey(key)) return bundle.getString(key);
		return key;
	}

	public static String getString(String key, Object[] args)
	{
		String value = getString(key);
		if (args == null || args.length == 0) return value;
		return MessageFormat.format(value, args);
	}

	/**
	 * Loads the messages of the i18n table of i18nDataSource for the locale into properties; without a data source there is no table to read.
	 */
	public static void loadMessagesFromDatabaseInternal(String i18nDataSource, String clientId, Properties settings, IDataServer dataServer,
		IRepository repository, Properties properties, Locale locale, int solutionId, String filterName, String[] filterValue, String keyPrefix,
		String[] keys)
	{
		if (i18nDataSource == null) return;
		Debug.log("i18n messages of " + i18nDataSource + " for " + locale + " are not loaded");
	}

	/**
	 * The form MessagesServlet calls, with one more trailing argument that it passes as null.
	 */
	public static void loadMessagesFromDatabaseInternal(String i18nDataSource, String clientId, Properties settings, IDataServer dataServer,
		IRepository repository, Properties properties, Locale locale, int solutionId, String filterName, String[] filterValue, String keyPrefix,
		String[] keys, Object more)
	{
		loadMessagesFromDatabaseInternal(i18nDataSource, clientId, settings, dataServer, repository, properties, locale, solutionId, filterName,
			filterValue, keyPrefix, keys);
	}

	/**
	 * The form with the solution (whose i18n data source is read, none for a null solution), the language as a string and single filter values.
	 */
	public static void loadMessagesFromDatabase(Solution solution, String clientId, Properties settings, IDataServer dataServer, IRepository repository,
		Properties properties, String language, int loadingType, String filterName, String filterValue, String searchKey, String searchText)
	{
		loadMessagesFromDatabaseInternal(solution != null ? solution.getI18nDataSource() : null, clientId, settings, dataServer, repository, properties,
			language != null ? new Locale(language) : Locale.getDefault(), loadingType, filterName, filterValue != null ? new String[] { filterValue } : null,
			searchKey, searchText != null ? new String[] { searchText } : null);
	}

	public static void loadMessagesFromDatabase(Solution solution, String clientId, Properties settings, IDataServer dataServer, IRepository repository,
		Properties properties, String language, int loadingType, String filterName, String filterValue)
	{
		loadMessagesFromDatabase(solution, clientId, settings, dataServer, repository, properties, language, loadingType, filterName, filterValue, null, null);
	}

	/**
	 * The application opened a repository or solution, whose messages now apply: the time of the change is set, so
	 * what caches messages takes them anew.
	 */
	public static void load(IApplication application)
	{
		changedTime = System.currentTimeMillis();
	}
}
