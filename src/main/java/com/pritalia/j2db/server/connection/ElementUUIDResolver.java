/*
 * Loads once, at construction, a map from element id to UUID for one solution and root, then
 * answers resolve from that map alone. Asking about another solution or root throws, and an
 * element id with no stored UUID yields ConnectionFactory2.UNRESOLVED_UUID rather than null.
 */
package com.pritalia.j2db.server.connection;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.IUnresolvedUUIDResolver;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ElementUUIDResolver implements IUnresolvedUUIDResolver
	{
		private final int solutionId;
		private final int rootId;
		private final Map<Integer, UUID> uuidsByElementId;

		/**
		 * Entry 0 is the query prepared by the constructor, and entry 1 is the message resolve
		 * throws on a solution or root mismatch.
		 */
		private static final String[] lookupStrings = new String[] {decode(""), decode("")};

		public ElementUUIDResolver(Connection c, int solId, int root) throws RepositoryException
		{
			this.solutionId = solId;
			this.rootId = root;
			this.uuidsByElementId = new HashMap<Integer, UUID>();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				ps = c.prepareStatement(lookupStrings[0]);
				ps.setInt(1, solId);
				ps.setInt(2, root);
				ps.setInt(3, 13);

				rs = ps.executeQuery();
				while (rs.next())
				{
					try
					{
						UUID uuid = UUID.fromString(rs.getString(2));
						// A later row with the same element id replaces the earlier one in the
						// map.
						uuidsByElementId.put(new Integer(rs.getInt(1)), uuid);
					}
					catch (RuntimeException e)
					{
						// ignore invalid UUID strings
					}
				}
				rs.close();
				// Nulling each handle after a normal close means the finally block only receives
				// handles that an exception left open.
				rs = null;
				ps.close();
				ps = null;
			}
			catch (Exception ex)
			{
				// Failures outside the per-row parse, such as preparing, binding or running the
				// query, abort construction as a RepositoryException, so no partly built resolver
				// is returned.
				throw new RepositoryException(ex);
			}
			finally
			{
				Utils.closeResultSet(rs);
				Utils.closeStatement(ps);
			}
		}

		public UUID resolve(int solutionId, int rootId, int elementId) throws RepositoryException
		{
			if (this.solutionId != solutionId || this.rootId != rootId)
			{
				throw new RepositoryException(lookupStrings[1]);
			}
			UUID uuid = uuidsByElementId.get(new Integer(elementId));
			if (uuid != null)
			{
				return uuid;
			}
			return ConnectionFactory2.UNRESOLVED_UUID;
		}

		// strings are stored XOR-encoded with a rolling five-value key
		private static String decode(String encoded)
		{
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				// The key depends only on position mod 5, so position 7 gives 7 % 5 = 2 and key
				// 121; XOR with the same key twice restores the character.
				switch (i % 5)
				{
					case 0 :
						key = 27;
						break;
					case 1 :
						key = 32;
						break;
					case 2 :
						key = 121;
						break;
					case 3 :
						key = 75;
						break;
					default :
						key = 47;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}
