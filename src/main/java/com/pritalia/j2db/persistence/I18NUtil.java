/*
 * Holds i18n message entries and writes them into a database table of a repository server over a
 * plain JDBC connection. writeMessagesToRepository resolves the server and table, then takes the
 * columns that are not row identity columns as key, language and text. For each message it counts
 * the matching rows, then updates the text, inserts a new row or skips the message. The connection
 * is closed at the end whether the loop finishes or fails.
 */
package com.pritalia.j2db.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.util.Utils;

/**
 * Static helpers for i18n messages.
 */
public class I18NUtil
{
	/**
	 * One message: its language (or group), key and text.
	 */
	public static class MessageEntry
	{
		private final String language;
		private final String key;
		private final String value;

		public MessageEntry(String language, String key, String value)
		{
			// A null language is kept as empty so queries and getLanguageKey never see null.
			this.language = language == null ? "" : language;
			this.key = key;
			this.value = value;
		}

		public String getLanguage()
		{
			return language;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * @return the key that is unique within the messages of one language
		 */
		public String getLanguageKey()
		{
			return language + '.' + key;
		}
	}

	/**
	 * Write the messages to the i18n table of the server: the columns after its row identity column hold the key, the language
	 * and the text, in that order. Existing keys of a language are updated unless only new keys are inserted.
	 */
	public static void writeMessagesToRepository(String serverName, String tableName, AbstractRepository repository, IDataServer dataServer,
		String clientId, TreeMap<String, MessageEntry> messages, boolean insertNewKeysOnly, boolean commit) throws RepositoryException, SQLException
	{
		IServer server = repository.getServer(serverName);
		// Only an internal server gives access to its tables and JDBC data source, so any other
		// server is rejected.
		if (!(server instanceof IServerInternal)) throw new RepositoryException("No i18n server " + serverName);
		Table table = ((IServerInternal)server).getTable(tableName);
		if (table == null) throw new RepositoryException("No i18n table " + tableName + " on server " + serverName);
		List<String> columns = new ArrayList<String>();
		for (Column column : table.getColumns())
		{
			// Row identity columns are skipped; the first three remaining columns, in table order,
			// are taken as key, language and text.
			if (column.getRowIdentType() == 0) columns.add(column.getSQLName());
		}
		if (columns.size() < 3) throw new RepositoryException("The i18n table " + tableName + " has no key, language and text columns");
		String where = " WHERE " + columns.get(0) + " = ? AND " + columns.get(1) + " = ?";
		Connection connection = ((IServerInternal)server).getDataSource().getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			for (Map.Entry<String, MessageEntry> entry : messages.entrySet())
			{
				MessageEntry message = entry.getValue();
				ps = connection.prepareStatement("SELECT count(*) FROM " + table.getSQLName() + where);
				ps.setString(1, message.getKey());
				ps.setString(2, message.getLanguage());
				rs = ps.executeQuery();
				// A message counts as existing when at least one row has its key and language.
				boolean exists = rs.next() && rs.getInt(1) > 0;
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
				if (exists && insertNewKeysOnly) continue;
				if (exists)
				{
					// Parameters follow placeholder order: the new text for SET, then key and
					// language for the WHERE clause.
					ps = connection.prepareStatement("UPDATE " + table.getSQLName() + " SET " + columns.get(2) + " = ?" + where);
					ps.setString(1, message.getValue());
					ps.setString(2, message.getKey());
					ps.setString(3, message.getLanguage());
				}
				else
				{
					ps = connection.prepareStatement("INSERT INTO " + table.getSQLName() + " (" + columns.get(0) + ", " + columns.get(1) + ", " +
						columns.get(2) + ") VALUES (?, ?, ?)");
					ps.setString(1, message.getKey());
					ps.setString(2, message.getLanguage());
					ps.setString(3, message.getValue());
				}
				ps.executeUpdate();
				Utils.closeStatement(ps);
			}
			// A commit is issued only when asked for and auto-commit is off; under auto-commit
			// each statement is already committed.
			if (commit && !connection.getAutoCommit()) connection.commit();
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}
}
