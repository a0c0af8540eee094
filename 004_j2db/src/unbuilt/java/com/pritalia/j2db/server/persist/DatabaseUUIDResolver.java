/*
 * Loads, once at construction, a map from element id to UUID for one root object and revision,
 * then answers UUID lookups only from that map. The query text and the mismatch error message are
 * taken from the strings table that the static initializer fills.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DatabaseUUIDResolver implements IUnresolvedUUIDResolver
{
	private final Map<Integer, UUID> uuidsById;
	private final int rootId;
	private final int revisionId;

	public DatabaseUUIDResolver(Connection c, int _rootId, int _revisionId) throws RepositoryException
	{
		rootId = _rootId;
		revisionId = _revisionId;
		uuidsById = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(DatabaseUUIDResolver.strings[0]);
			ps.setInt(1, _rootId);
			ps.setInt(2, _revisionId);
			ps.setInt(3, 13);
			rs = ps.executeQuery();
			while (rs.next())
			{
				try
				{
					// Column 1 supplies the integer id key and column 2 the UUID text; a later row
					// with the same id replaces the earlier one.
					UUID u = UUID.fromString(rs.getString(2));
					uuidsById.put(new Integer(rs.getInt(1)), u);
				}
				catch (RuntimeException e)
				{
					// skip rows without a valid uuid
				}
			}
			// Nulled after closing so the finally block only has to close resources left open by
			// an exception.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * @see com.pritalia.j2db.server.IUnresolvedUUIDResolver#resolve(int, int, int)
	 */
	public UUID resolve(int queryRoot, int queryRevision, int id) throws RepositoryException
	{
		// A request for another root or revision cannot be answered from the loaded map, so it
		// fails instead of returning a wrong UUID.
		if (rootId != queryRoot || revisionId != queryRevision)
		{
			throw new RepositoryException(DatabaseUUIDResolver.strings[1]);
		}
		UUID uuid = uuidsById.get(new Integer(id));
		if (uuid != null)
		{
			return uuid;
		}
		// Ids absent from the map give DatabaseRepository.UNRESOLVED_UUID instead of null.
		return DatabaseRepository.UNRESOLVED_UUID;
	}

	/**
	 * Declared before the static initializer so the array exists when that block fills it. Index 0
	 * is the SQL passed to prepareStatement and index 1 is the resolve error message.
	 */
	private static final String[] strings = new String[2];

	// strings are stored xor-encoded with a repeating five-value key
	static
	{

		StringBuffer cArrayBuff = new StringBuffer();

		char[] c = ""
			.toCharArray();

		for (int i = 0; i < c.length; i++)
		{
			int k = ((i % 5) == 0 ? 118 : ((i % 5) == 1 ? 71 : ((i % 5) == 2 ? 72 : ((i % 5) == 3 ? 15 : 75))));
			cArrayBuff.append((char)(c[i] ^ k));
		}
		strings[0] = cArrayBuff.toString().intern();

		cArrayBuff = new StringBuffer();

		c = ""
			.toCharArray();

		for (int i = 0; i < c.length; i++)
		{
			int k = ((i % 5) == 0 ? 118 : ((i % 5) == 1 ? 71 : ((i % 5) == 2 ? 72 : ((i % 5) == 3 ? 15 : 75))));
			cArrayBuff.append((char)(c[i] ^ k));
		}
		strings[1] = cArrayBuff.toString().intern();

		cArrayBuff = null;
	}
}
