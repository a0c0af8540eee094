/*
 * Loads, at construction, a map from element id to UUID for one owner id and one kind id. It reads
 * them through a single query on the given connection. Rows whose second column does not parse as
 * a UUID are skipped. resolve serves lookups only for the same owner and kind. It returns
 * ApplicationServerRepository.UNRESOLVED_UUID for ids it did not load and throws for any other
 * owner or kind.
 */
package com.pritalia.j2db.server.columninfo;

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
	private final int ownerId;
	private final int kindId;
	/**
	 * Filled only in the constructor and read-only afterwards.
	 */
	private final Map<Integer, UUID> uuidsById;

	/**
	 * Loads the uuids for the given owner and kind, keyed by element id.
	 * 
	 * @param c 
	 * @param id 
	 * @param kid 
	 * @throws RepositoryException 
	 */
	public DatabaseUUIDResolver(Connection c, int id, int kid) throws RepositoryException
	{
		int sequenceRetryMode = DatabaseServer.sequenceRetryMode;
		this.ownerId = id;
		this.kindId = kid;
		uuidsById = new HashMap<Integer, UUID>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(strings[0]);
			ps.setInt(1, id);
			ps.setInt(2, kid);
			// The third parameter is fixed for every query this class runs.
			ps.setInt(3, 13);
			rs = ps.executeQuery();
			// the first row is only fetched beforehand when the mode is 0
			boolean fetchRow = sequenceRetryMode == 0;
			while (!fetchRow || rs.next())
			{
				fetchRow = true;
				try
				{
					// Column 2 is the UUID text and column 1 the element id; a RuntimeException
					// from parsing drops just that row.
					UUID uuid = UUID.fromString(rs.getString(2));
					uuidsById.put(new Integer(rs.getInt(1)), uuid);
				}
				catch (RuntimeException e)
				{
					// not valid uuid, ignore.
				}
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		}
		catch (Exception ex)
		{
			// Any failure, SQL or otherwise, surfaces as a RepositoryException; the finally block
			// still closes the result set and statement.
			throw new RepositoryException(ex);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver#resolve(int, int, int)
	 */
	public UUID resolve(int elementOwnerId, int elementId, int objectId) throws RepositoryException
	{
		// The elementId argument is compared against the kind id given at construction.
		if (ownerId == elementOwnerId && kindId == elementId)
		{
			UUID uuid = uuidsById.get(new Integer(objectId));
			return uuid != null ? uuid : ApplicationServerRepository.UNRESOLVED_UUID;
		}
		else
		{
			throw new RepositoryException(strings[1]);
		}
	}


	/**
	 * Message texts used by index, transformed once when the class loads.
	 */
	private static final String[] strings;
	static
	{
		// decoded once at class load
		String[] s = new String[] { "", "" };
		for (int pid = 0; pid < s.length; pid++)
		{
			char[] a = s[pid].toCharArray();
			for (int pos = 0; pos < a.length; pos++)
				a[pos] ^= (char)((pos%5)==0?116:(pos%5)==1?25:(pos%5)==2?122:(pos%5)==3?64:102);
			s[pid] = new String(a).intern();
		}
		strings = s;
	}

}
