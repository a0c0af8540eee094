/*
 * Reads in the constructor every element-id-to-UUID pair for one context id and sub-id with a
 * prepared statement, then answers resolve from memory. Rows whose UUID text does not parse are
 * dropped. Unknown element ids resolve to IRepository.UNRESOLVED_UUID, and asking for any other
 * context or sub-id throws RepositoryException. The statement text and the error message come from
 * the static block at the end.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Map of element IDs to UUIDs, valid for a specific context ID and sub-ID.
 * 
 */
public class ElementUuidMap implements IUnresolvedUUIDResolver
{
	private final int contextId;
	private final int subId;
	private final Map<Integer, UUID> uuidsByElementId;

	public ElementUuidMap(Connection c, int contextId, int subId) throws RepositoryException
	{
		this.contextId = contextId;
		this.subId = subId;
		this.uuidsByElementId = new HashMap<Integer, UUID>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(messages[1]);
			ps.setInt(1, contextId);
			ps.setInt(2, subId);
			ps.setInt(3, 13);
			rs = ps.executeQuery();
			while (rs.next())
			{
				try
				{
					UUID uuid = UUID.fromString(rs.getString(2));
					// Column 1 holds the element id and column 2 the UUID text; if an element id
					// repeats, the last row wins.
					uuidsByElementId.put(new Integer(rs.getInt(1)), uuid);
				}
				catch (RuntimeException e)
				{
					// rows with an invalid uuid are skipped
				}
			}
			// Closed and nulled on success so the finally helpers do not close them again; on
			// failure the finally block closes whatever is still open.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		}
		catch (Exception e)
		{
			// Any failure while loading wraps into RepositoryException, so no partly filled map is
			// ever returned.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.ElementUuidResolver#resolveUuid(int, int, int)
	 */
	public UUID resolve(int contextID, int subID, int elementID) throws RepositoryException
	{
		// Both ids must equal the ones given at construction, since only that pair was loaded.
		if (this.contextId == contextID && this.subId == subID)
		{
			UUID uuid = uuidsByElementId.get(new Integer(elementID));
			if (uuid != null)
			{
				return uuid;
			}
			return IRepository.UNRESOLVED_UUID;
		}
		throw new RepositoryException(messages[0]);
	}


	// each char is xored with a key that depends on its position
	private static final String[] messages;
	static
	{
		messages = new String[]{
			"", //$NON-NLS-1$
			"" //$NON-NLS-1$
		};

		for (int j = 0; j < messages.length; j++)
		{
			char c[] = messages[j].toCharArray();
			// The key for character i is chosen by i % 5, the same cycle of five keys for every
			// message.
			for (int i = 0, xor = 0; i < c.length; i++, xor = i % 5)
			{
				int key;
				switch (xor)
				{
					case 0 :
						key = 99;
						break;
					case 1 :
						key = 27;
						break;
					case 2 :
						key = 39;
						break;
					case 3 :
						key = 33;
						break;
					default :
						key = 113;
						break;
				}
				c[i] = (char)(c[i] ^ key);
			}
			messages[j] = new String(c).intern();

		}
	}
}
