/*
 * Loads, once per owner and context, a map from integer object ids to UUIDs, then answers later
 * lookups from it without touching the database again. The constructor runs a query bound to
 * ownerId, contextId and 13, keeping column 1 as the key and parsing column 2 as the UUID. resolve
 * accepts only the same owner and context and falls back to CompactingRepository.UNRESOLVED_UUID
 * for unknown ids.
 */
package com.pritalia.j2db.server.support;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.server.transaction.CompactingRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DbUuidResolver implements IUnresolvedUUIDResolver
{
	/**
	 * Owner and context the map was loaded for; resolve rejects any other pair.
	 */
	private final int ownerId;
	private final int contextId;
	private final Map<Integer, UUID> uuidsById;
	
	public DbUuidResolver(Connection connection, int ownerId, int contextId) throws RepositoryException
	{
		this.ownerId = ownerId;
		this.contextId = contextId;
		uuidsById = new HashMap<>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{			
			ps = connection.prepareStatement(stringTable[1]);
			ps.setInt(1, ownerId);
			ps.setInt(2, contextId);
			ps.setInt(3, 13);
			rs = ps.executeQuery();
			while (rs.next())
			{
				// A row whose text fails to parse is skipped rather than aborting the load; a
				// later duplicate id replaces the earlier UUID.
				try
				{
					UUID uuid = UUID.fromString(rs.getString(2));
					uuidsById.put(new Integer(rs.getInt(1)), uuid);
				}
				catch (RuntimeException ignore)
				{				
				}
			}
			
			// Closing and nulling here on success leaves the finally helpers only the resources
			// that a failure left open.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		} 
		catch (Exception ex)
		{
			// Any failure, SQL or runtime, including a null connection, reaches the caller as a
			// RepositoryException.
			throw new RepositoryException(ex);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
		}
	}

	public UUID resolve(int ownerId, int contextId, int objectId) throws RepositoryException
	{
		if (this.ownerId != ownerId || this.contextId != contextId)
		{
			throw new RepositoryException(stringTable[0]);
		}
		// An id absent from the loaded rows, or one whose UUID failed to parse, yields
		// UNRESOLVED_UUID instead of null.
		UUID uuid = uuidsById.get(new Integer(objectId));
		if (uuid != null) return uuid;
		return CompactingRepository.UNRESOLVED_UUID;
	}

    /*
     * _____________________________________________________________ Declaration of the string table
     */
    private final static String[] stringTable;
    static
    {
        String[] rawStringTable = new String[]
        {
            "", // #0
            "", // #1
        };
        // each string is stored XOR-encoded with a five-character repeating key
        int[] key = new int[] { 99, 65, 73, 75, 65 };
        for (int i = rawStringTable.length - 1; i >= 0; --i)
        {
            char[] chars = rawStringTable[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                chars[j] = (char)(chars[j] ^ key[j % 5]);
            }
            rawStringTable[i] = new String(chars).intern();
        }
        stringTable = rawStringTable;
    }
}
