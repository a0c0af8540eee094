/*
 * Builds a map from integer ids to UUIDs in its constructor by running one prepared query for the
 * two keys it is given, then answers resolve calls for that same key pair from memory. The query
 * text and an error message come from a static table that is filled once when the class loads.
 * resolve throws a RepositoryException for a different key pair and returns
 * PersistEditor.UNRESOLVED_UUID for an id that is not in the map.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.XmlImport.XmlTraceHandler;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class UUIDResolver implements IUnresolvedUUIDResolver
{
	private final int firstKey;
	private final int secondKey;
	/**
	 * Filled only in the constructor, so lookups in resolve never go back to the database.
	 */
	private final Map<Integer, UUID> uuidsById;
	private static final String[] encodedStrings;

	/**
	 * Runs once at class load and fills encodedStrings: the constructor uses entry 0 as the SQL
	 * text for prepareStatement, and resolve uses entry 1 as the message for a key-pair mismatch.
	 */
	static
	{
		String[] dst = new String[2];
		int count = 0;
		String src = "";
		int size = src.length();
		char chunk = '\u00c2';
		int offset = -1;
		while (true)
		{
			offset++;
			char[] data = src.substring(offset, offset + chunk).toCharArray();
			int length = data.length;
			int pos = 0;
			// chunks of at most one char are decoded once before the bounds check
			boolean decodeFirst = length <= 1;
			while (decodeFirst || pos < length)
			{
				decodeFirst = false;
				int key;
				switch (pos % 7)
				{
					case 0 :
						key = 14;
						break;
					case 1 :
						key = 41;
						break;
					case 2 :
						key = 18;
						break;
					case 3 :
						key = 97;
						break;
					case 4 :
						key = 40;
						break;
					case 5 :
						key = 109;
						break;
					default :
						key = 13;
						break;
				}
				data[pos] = (char)(data[pos] ^ (112 ^ key));
				pos++;
			}
			// Each decoded entry is interned before it is stored.
			dst[count++] = new String(data).intern();
			if ((offset += chunk) < size)
			{
				chunk = src.charAt(offset);
				continue;
			}
			break;
		}
		encodedStrings = dst;
	}

	public UUIDResolver(Connection con, int i, int j) throws RepositoryException
	{
		XmlTraceHandler[] handlers = DatabaseServer.getTraces();
		firstKey = i;
		secondKey = j;
		uuidsById = new HashMap();
		PreparedStatement preparedstatement = null;
		ResultSet resultset = null;
		try
		{
			preparedstatement = con.prepareStatement(encodedStrings[0]);
			preparedstatement.setInt(1, i);
			preparedstatement.setInt(2, j);
			// The third query parameter is fixed at 13 for every resolver, whatever keys are
			// passed in.
			preparedstatement.setInt(3, 13);
			resultset = preparedstatement.executeQuery();
			// when traces are present the first row is read without calling next
			boolean checkNext = handlers == null;
			while (true)
			{
				if (checkNext)
				{
					if (!resultset.next())
					{
						break;
					}
					checkNext = false;
				}
				else
				{
					try
					{
						// Column 2 holds the UUID text and column 1 the integer id; a later row
						// with the same id replaces the earlier UUID.
						UUID uuid = UUID.fromString(resultset.getString(2));
						uuidsById.put(new Integer(resultset.getInt(1)), uuid);
					}
					catch (RuntimeException _ex)
					{
						// rows with an invalid uuid are skipped
					}
					checkNext = true;
				}
			}

			// These are closed explicitly and set to null so the finally block does not close them
			// again; after a failure, the finally block closes whatever is still open.
			resultset.close();
			resultset = null;
			preparedstatement.close();
			preparedstatement = null;
		}
		catch (Exception exception)
		{
			// Any failure, SQL errors included, reaches callers as a RepositoryException.
			throw new RepositoryException(exception);
		}
		finally
		{
			Utils.closeResultSet(resultset);
			Utils.closeStatement(preparedstatement);
		}
	}

	public UUID resolve(int i, int j, int k) throws RepositoryException
	{
		// Example: a resolver built with keys 5 and 7 answers resolve(5, 7, k) but throws for
		// resolve(5, 8, k).
		if (firstKey != i || secondKey != j)
		{
			throw new RepositoryException(encodedStrings[1]);
		}
		UUID uuid = uuidsById.get(new Integer(k));
		if (uuid != null)
			return uuid;
		// A missing id gives this sentinel rather than null, so callers test against
		// UNRESOLVED_UUID.
		return PersistEditor.UNRESOLVED_UUID;
	}
}
