/*
 * Preloads a map from local integer ids to UUIDs for one solution and client, using one query on a
 * connection the caller supplies, and then answers lookups from that map without touching the
 * database again. Rows whose UUID text does not parse are skipped, and ids with no entry resolve
 * to CompactingRepository.UNRESOLVED_UUID rather than null.
 */
package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DatabaseUUIDResolver implements IUnresolvedUUIDResolver
{
	private final int solutionId;
	private final int clientId;
	private final Map<Integer, UUID> uuidsById;

	/**
	 * The connection is only borrowed: the statement and result set are closed here, but the
	 * connection is left open for the caller.
	 */
	public DatabaseUUIDResolver(Connection connection, int solutionId, int clientId) throws RepositoryException
	{
		this.solutionId = solutionId;
		this.clientId = clientId;
		uuidsById = new HashMap<Integer, UUID>();

		PreparedStatement statement = null;
		ResultSet results = null;
		try
		{
			statement = connection.prepareStatement(strings[0]);
			statement.setInt(1, solutionId);
			statement.setInt(2, clientId);
			// The third parameter is fixed at 13 for every resolver.
			statement.setInt(3, 13);
			results = statement.executeQuery();

			while (results.next())
			{
				// A row whose second column cannot be parsed as a UUID is dropped, so its id later
				// resolves to the unresolved marker instead of failing the load.
				try
				{
					UUID uuid = UUID.fromString(results.getString(2));
					uuidsById.put(new Integer(results.getInt(1)), uuid);
				}
				catch (RuntimeException e)
				{
					// skip rows that cannot be parsed
				}
			}
			results.close();
			results = null;

			statement.close();
			statement = null;
		}
		catch (Exception ex)
		{
			// Any other failure, including SQL errors, aborts construction wrapped as a
			// RepositoryException.
			throw new RepositoryException(ex);
		}
		finally
		{
			Utils.closeResultSet(results);
			Utils.closeStatement(statement);
		}
	}

	/**
	 * Lookups for a different solution or client than the one the map was loaded for are rejected,
	 * because the map holds ids for that pair only.
	 */
	public UUID resolve(int solution_id, int client_id, int local_id) throws RepositoryException
	{
		if (solutionId != solution_id || clientId != client_id)
		{
			throw new RepositoryException(strings[1]);
		}

		UUID uuid = uuidsById.get(new Integer(local_id));
		// A missing id never yields null; callers receive the shared unresolved marker instead.
		return uuid != null ? uuid : CompactingRepository.UNRESOLVED_UUID;
	}

	/**
	 * Holds two texts: index 0 is the load query and index 1 is the message for a mismatched
	 * solution or client.
	 */
	private static final String[] strings;

	/**
	 * Fills the table once at class load: the first pass writes index 0, the second writes index 1
	 * and then assigns strings.
	 */
	static
	{
		String[] decoded = new String[2];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		outer : while (true)
		{
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length <= 1)
			{
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			while (true)
			{
				if (phase == 0)
				{
					char[] work = buffer;
					int slot = pos;
					while (true)
					{
						char ch = work[slot];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 18;
								break;
							case 1 :
								key = 113;
								break;
							case 2 :
								key = 79;
								break;
							case 3 :
								key = 19;
								break;
							default :
								key = 61;
								break;
						}
						work[slot] = (char)(ch ^ key);
						pos++;
						if ((limit = limit) != 0)
						{
							break;
						}
						work = buffer;
						slot = limit;
					}
					phase = 1;
					continue;
				}
				if ((limit = limit) <= pos)
				{
					String value = new String(buffer).intern();
					int remaining = limit;
					switch (currentState)
					{
						case 0 :
							target[index] = value;
							strings = decoded;
							break outer;
						default :
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}
}
