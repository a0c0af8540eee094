/*
 * Manages group access records in a repository database: deleting a group, setting a group's
 * access value for a form element or a table, and building a merged access map for a set of group
 * names. Statement texts and names come from STRINGS, which is decoded once when the class loads.
 * Group, form, element and table ids are resolved by single-row lookups that return -1 when
 * nothing matches. The setters write nothing unless the group and its target both resolve.
 * getSecurityAccess runs two joined selects and ORs their access masks into one map.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.AndCondition;
import com.pritalia.j2db.query.CompareCondition;
import com.pritalia.j2db.query.IQuerySelectValue;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.query.QueryJoin;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QuerySort;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.query.SetCondition;
import com.pritalia.j2db.server.ServerSupport;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SecurityAccessServer extends AbstractUserManager
{
	/**
	 * Holds the statement texts, server, table, alias and column names that every method reads by
	 * position. It is filled once in the static initializer, so the indices used below must stay
	 * in step with the order of the encoded entries.
	 */
	private static final String[] STRINGS;

	static
	{
		// Entries are decoded in order, and decoded[i] always comes from encoded[i]. Appending
		// keeps existing indices valid, but inserting or removing an entry shifts every later
		// index used by the methods.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
	}

	/**
	 * XORs every character with a key that repeats every five characters.
	 */
	private static String decode(String encoded)
	{
		// Works on a copy of the characters. XOR keeps the length, so each decoded entry is
		// exactly as long as its encoded form.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends only on the position modulo 5, so positions 2, 7 and 12 share one
			// key. Applying the routine twice gives back the input.
			switch (i % 5)
			{
				case 0 :
					key = 97;
					break;
				case 1 :
					key = 14;
					break;
				case 2 :
					key = 99;
					break;
				case 3 :
					key = 81;
					break;
				default :
					key = 73;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes each result the same instance as any equal interned string.
		return new String(chars).intern();
	}

	public SecurityAccessServer(IDataServer dataServer)
	{
		// The superclass keeps dataServer. Later methods cast it to IDataServerInternal, so
		// deleteGroup and the setters' new-row path need a server that implements that interface.
		super(dataServer);
	}

	/**
	 * A negative id returns false before any client check or database work. Otherwise a
	 * transaction is started on the repository connection and the three updates run in order. True
	 * is returned only after the commit succeeds.
	 */
	@Override
	public boolean deleteGroup(String clientID, int group_id) throws PritaliaException
	{
		if (group_id < 0)
		{
			return false;
		}

		checkClientAccess(clientID, null);
		boolean result = false;
		boolean transaction = false;
		TransactionConnection repositoryConnection = null;
		try
		{
			// The repository server is fetched by name through the internal server manager, so
			// this cast throws if dataServer does not implement IDataServerInternal.
			ServerSupport.RepositoryServer repoServer = (ServerSupport.RepositoryServer)((IDataServerInternal)dataServer).getServerManager().getServer(STRINGS[2]);
			repositoryConnection = repoServer.getTransactionConnection();
			repositoryConnection.startTransaction();
			// This is set only after startTransaction succeeds, so the finally block never rolls
			// back a transaction that was never opened.
			transaction = true;
			performUpdate(clientID, new SQLStatement(1, STRINGS[2], STRINGS[5], null, null,
				new QueryCustomUpdate(STRINGS[4], new Object[] { new Integer(group_id), STRINGS[1]}), null));
			performUpdate(clientID, new SQLStatement(1, STRINGS[2], STRINGS[8], null, null,
				new QueryCustomUpdate(STRINGS[7], new Object[] { new Integer(group_id)}), null));
			performUpdate(clientID, new SQLStatement(1, STRINGS[2], STRINGS[3], null, null,
				new QueryCustomUpdate(STRINGS[6], new Object[] { new Integer(group_id)}), null));

			repositoryConnection.commit();
			result = true;
		}
		catch (SQLException e)
		{
			// SQL failures from starting, updating or committing are rethrown as
			// RepositoryException. The finally block still rolls back and closes the connection.
			throw new RepositoryException(e);
		}
		finally
		{
			if (repositoryConnection != null)
			{
				// result becomes true only after the commit, so every exception after
				// startTransaction leads to a rollback. The connection is closed whether or not
				// the work succeeded.
				if (!result && transaction)
				{
					Utils.rollback(repositoryConnection);
				}
				Utils.closeConnection(repositoryConnection);
			}
		}
		return result;
	}

	/**
	 * Resolves the group, form and element ids, each -1 when absent. Nothing is written unless
	 * both the group and the form exist, but the element id is passed on even when it is -1. uuid
	 * and access must be non-null, since they are dereferenced or unboxed.
	 */
	@Override
	public void setFormSecurityAccess(String clientID, String group, Integer access, UUID uuid, String element_uuid) throws PritaliaException
	{
		checkClientAccess(clientID, null);
		int group_id = getGroupId(clientID, group);
		int form_id = getFormId(clientID, uuid.toString());
		int el_id = getElementId(clientID, element_uuid);

		if (group_id > -1 && form_id > -1)
		{
			SQLStatement statement = null;
			// An access value of 3 takes a separate statement with only the three ids as
			// parameters and no lookup. Any other value is either set on an existing row or
			// written as a new row.
			if (access.intValue() == 3)
			{
				statement = new SQLStatement(1, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(
					STRINGS[39], new Object[] { new Integer(group_id), new Integer(form_id), new Integer(el_id)}));
			}
			else
			{
				// Looks for an existing row for this group, form and element triple. Exactly one
				// row means the access value is set on that row; otherwise a new row is written.
				IDataSet ds = performSelect(clientID, null, new QueryCustomSelect(STRINGS[37], new Object[] { new Integer(group_id), new Integer(form_id), new Integer(el_id)}), false, 0, 1);
				if (ds.getRowCount() == 1)
				{
					statement = new SQLStatement(3, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(STRINGS[35], new Object[] { access, new Integer(group_id), new Integer(form_id), new Integer(el_id)}));
				}
				else
				{
					// A new row takes its id from the repository sequence, passed first, ahead of
					// the access value and the three ids.
					Number obj = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(STRINGS[3], STRINGS[36], -1);
					statement = new SQLStatement(2, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(STRINGS[38], new Object[] { new Integer(obj.intValue()), access, new Integer(group_id), new Integer(form_id), new Integer(el_id)}));
				}
			}

			performUpdate(clientID, statement);
		}
	}

	/**
	 * Returns the first column when the lookup by uuid yields exactly one row, otherwise -1. The
	 * value must come back as an Integer for the cast to succeed.
	 */
	private int getElementId(String clientID, String uuid) throws PritaliaException
	{
		IDataSet ds1 = performSelect(clientID, null, new QueryCustomSelect(STRINGS[44], new Object[] { uuid}), false, 0, 1);
		if (ds1.getRowCount() == 1)
		{
			return ((Integer)ds1.getRow(0)[0]).intValue();
		}
		return -1;
	}

	/**
	 * Same single-row lookup as getElementId, keyed by the form uuid string.
	 */
	private int getFormId(String clientID, String uuid) throws PritaliaException
	{
		IDataSet ds = performSelect(clientID, null, new QueryCustomSelect(STRINGS[0], new Object[] { uuid}), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return ((Integer)ds.getRow(0)[0]).intValue();
		}
		return -1;
	}

	/**
	 * Works like setFormSecurityAccess, but keys rows by group and table id. Here 15 is the access
	 * value that takes the separate statement path.
	 */
	@Override
	public void setTableSecurityAccess(String clientID, String group, Integer access, String static_server_name, String static_table_name,
		String owning_table_uuid) throws PritaliaException
	{
		checkClientAccess(clientID, null);
		int group_id = getGroupId(clientID, group);
		int acl_id = getTableId(clientID, static_server_name, static_table_name, owning_table_uuid);
		if (group_id > -1 && acl_id > -1)
		{
			SQLStatement statement = null;
			if (access.intValue() == 15)
			{
				statement = new SQLStatement(1, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(
					STRINGS[42], new Object[] { new Integer(group_id), new Integer(acl_id)}));
			}
			else
			{
				IDataSet ds = performSelect(clientID, null, new QueryCustomSelect(STRINGS[43], new Object[] { new Integer(group_id), new Integer(acl_id)}), false, 0, 1);
				if (ds.getRowCount() == 1)
				{
					statement = new SQLStatement(3, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(STRINGS[41], new Object[] { access, new Integer(group_id), new Integer(acl_id)}));
				}
				else
				{
					Number obj = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(STRINGS[3], STRINGS[36], -1);
					// Unlike the form case, the new-row parameters begin with a fixed -1 ahead of
					// the sequence id.
					statement = new SQLStatement(2, STRINGS[2], STRINGS[3], null, new QueryCustomUpdate(STRINGS[40], new Object[] { new Integer(-1), new Integer(obj.intValue()), access, new Integer(group_id), new Integer(acl_id)}));
				}
			}
			performUpdate(clientID, statement);
		}
	}

	/**
	 * Builds a map from a table uuid, or a dot-qualified server process name, to an OR-combined
	 * access mask, using rows whose group name is in usernames. roleValues must be non-null and
	 * roleIds at least as long as it. A null or empty usernames returns an empty map.
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String clientID, int[] roleValues, int[] roleIds, String[] usernames) throws PritaliaException
	{
		Map<Object, Integer> h = new HashMap<>();
		if (usernames == null || usernames.length == 0)
		{
			return h;
		}

		// One alias of the access table drives both selects. The group table is joined to it in
		// each, while the table and role tables take part only in the first.
		QueryTable specialSearch = new QueryTable(STRINGS[3], DataSourceUtils.createDBTableDataSource(STRINGS[2], STRINGS[3]), null, null, STRINGS[12]);
		QueryTable groupTable = new QueryTable(STRINGS[5], DataSourceUtils.createDBTableDataSource(STRINGS[2], STRINGS[5]), null, null, STRINGS[32]);
		QueryTable tableTable = new QueryTable(STRINGS[18], DataSourceUtils.createDBTableDataSource(STRINGS[2], STRINGS[18]), null, null, "");
		QueryTable roleTable = new QueryTable(STRINGS[15], DataSourceUtils.createDBTableDataSource(STRINGS[2], STRINGS[15]), null, null, "");
		QueryColumn groupTableId = new QueryColumn(specialSearch, STRINGS[21]);
		QueryColumn tableTableId = new QueryColumn(specialSearch, STRINGS[19]);
		QueryColumn role_id = new QueryColumn(specialSearch, STRINGS[28]);
		QueryColumn accessMask = new QueryColumn(specialSearch, STRINGS[31]);
		QueryColumn groupId = new QueryColumn(groupTable, STRINGS[21]);
		QueryColumn name = new QueryColumn(groupTable, STRINGS[11]);
		QueryColumn tableId = new QueryColumn(tableTable, STRINGS[19]);
		QueryColumn roleId = new QueryColumn(tableTable, STRINGS[27]);
		QueryColumn tableUuid = new QueryColumn(tableTable, STRINGS[17]);
		QueryColumn roleTableId = new QueryColumn(roleTable, STRINGS[19]);
		QueryColumn roleRoleId = new QueryColumn(roleTable, STRINGS[27]);
		QueryColumn roleValue = new QueryColumn(roleTable, STRINGS[24]);
		// With no role values the table part is skipped entirely, but the server process part
		// below still runs.
		if (roleValues.length > 0)
		{
			QuerySelect selectiveList = new QuerySelect(specialSearch);
			selectiveList.addColumn(tableUuid);
			selectiveList.addColumn(accessMask);
			selectiveList.addColumn(groupTableId);
			selectiveList.addSort(new QuerySort(tableTableId, true));
			selectiveList.addJoin(new QueryJoin(STRINGS[14], specialSearch, groupTable, new CompareCondition(0, groupId, groupTableId), 0));
			selectiveList.addJoin(new QueryJoin(STRINGS[29], specialSearch, tableTable, new CompareCondition(0, tableId, tableTableId), 0));
			AndCondition tableRoleGroupCondition = new AndCondition();
			tableRoleGroupCondition.addCondition(new CompareCondition(0, roleRoleId, roleId));
			tableRoleGroupCondition.addCondition(new CompareCondition(0, roleTableId, tableId));
			selectiveList.addJoin(new QueryJoin(STRINGS[20], tableTable, roleTable, tableRoleGroupCondition, 0));
			selectiveList.addCondition(STRINGS[22], new SetCondition(0, new IQuerySelectValue[] { name }, new Object[][] { usernames}, true));

			// These are two parallel parameter columns. The set condition matches each (role id,
			// role value) pair, taken position by position from roleIds and roleValues.
			Object[][] arguments = new Object[][] { new Object[roleValues.length], new Object[roleValues.length]};
			int j = 0;
			while (j < roleValues.length)
			{
				arguments[0][j] = new Integer(roleValues[j]);
				arguments[1][j] = new Integer(roleIds[j]);
				j++;
			}

			selectiveList.addCondition(STRINGS[13], new SetCondition(0, new IQuerySelectValue[] { role_id, roleValue }, arguments, true));
			IDataSet ds = performSelect(clientID, null, selectiveList, false, 0, -1);
			// Rows arrive sorted by table id, and the loop treats a change of key as the end of
			// one run, so equal keys are expected to be adjacent. roles collects the distinct
			// group ids seen in the current run.
			Object lastKey = null;
			Set roles = new HashSet();
			int i = 0;
			while (i < ds.getRowCount())
			{
				Object[] row = ds.getRow(i);
				Object key = Utils.getAsUUID(row[0], true);
				int access = Utils.getAsInteger(row[1]);
				int roleId2 = Utils.getAsInteger(row[2]);
				if (lastKey != null && !key.equals(lastKey))
				{
					// When a finished run saw fewer distinct groups than there are names, 3 is
					// ORed into that key's mask. With two names, rows (A,4,g1) and (A,1,g2) give
					// A=5 and two groups, so A stays 5. A lone row (B,2,g1) gives B=2 with one
					// group, so B becomes 3.
					if (roles.size() < usernames.length)
					{
						h.put(lastKey, new Integer(Utils.getAsInteger(h.get(lastKey)) | 3));
					}
					roles.clear();
				}

				roles.add(new Integer(roleId2));
				// Each row's access is ORed with what the map already holds for the key, so masks
				// from several groups accumulate.
				h.put(key, new Integer(access | Utils.getAsInteger(h.get(key))));
				lastKey = key;
				i++;
			}

			// The last run has no following key change, so its check is repeated after the loop.
			// On an empty result lastKey stays null and nothing is added.
			if (roles.size() < usernames.length && lastKey != null)
			{
				h.put(lastKey, new Integer(Utils.getAsInteger(h.get(lastKey)) | 3));
			}
		}

		// Server process rows are joined to the access table on its table id column, reusing the
		// same sort and the same name filter as the table part.
		QueryTable serverProcessTable = new QueryTable(STRINGS[16], DataSourceUtils.createDBTableDataSource(STRINGS[2], STRINGS[16]), null, null, STRINGS[34]);
		QueryColumn server_proc_table_nameColumn = new QueryColumn(serverProcessTable, STRINGS[33]);
		QueryColumn server_proc_methodColumn = new QueryColumn(serverProcessTable, STRINGS[30]);
		QueryColumn server_server_nameColumn = new QueryColumn(serverProcessTable, STRINGS[10]);
		QueryColumn server_process_idColumn = new QueryColumn(serverProcessTable, STRINGS[26]);
		QueryColumn access_mask2Column = new QueryColumn(specialSearch, STRINGS[23]);

		QuerySelect serverProcessesList = new QuerySelect(specialSearch);
		serverProcessesList.addColumn(server_server_nameColumn);
		serverProcessesList.addColumn(server_proc_table_nameColumn);
		serverProcessesList.addColumn(server_proc_methodColumn);
		serverProcessesList.addColumn(access_mask2Column);
		serverProcessesList.addColumn(groupTableId);
		serverProcessesList.addSort(new QuerySort(tableTableId, true));
		serverProcessesList.addJoin(new QueryJoin(STRINGS[14], specialSearch, groupTable, new CompareCondition(0, groupId, groupTableId), 0));
		serverProcessesList.addJoin(new QueryJoin(STRINGS[25], specialSearch, serverProcessTable, new CompareCondition(
			0, server_process_idColumn, tableTableId), 0));
		serverProcessesList.addCondition(STRINGS[22], new SetCondition(0, new IQuerySelectValue[] { name }, new Object[][] { usernames}, true));

		IDataSet methodsDataSet = performSelect(clientID, null, serverProcessesList, false, 0, -1);
		Object lastKey = null;
		Set roles = new HashSet();
		int i = 0;
		while (i < methodsDataSet.getRowCount())
		{
			Object[] row = methodsDataSet.getRow(i);
			// The key joins the server name, table name and method columns with dots, so these
			// entries sit in the same map as the table uuids.
			Object key = Utils.getDotQualitfied(new Object[] { row[0], row[1], row[2]});
			int access = Utils.getAsInteger(row[3]);
			int roleId2 = Utils.getAsInteger(row[4]);
			if (lastKey != null && !key.equals(lastKey))
			{
				if (roles.size() < usernames.length)
				{
					// Same rule as the table loop, but a run with fewer groups than names gets
					// 0xf, that is 15, ORed in.
					h.put(lastKey, new Integer(Utils.getAsInteger(h.get(lastKey)) | 0xf));
				}
				roles.clear();
			}

			roles.add(new Integer(roleId2));
			h.put(key, new Integer(access | Utils.getAsInteger(h.get(key))));
			lastKey = key;
			i++;
		}

		if (roles.size() < usernames.length && lastKey != null)
		{
			h.put(lastKey, new Integer(Utils.getAsInteger(h.get(lastKey)) | 0xf));
		}


		return h;
	}

	/**
	 * Looks up a table id by server name, table name and owning table uuid, returning -1 unless
	 * exactly one row matches.
	 */
	private int getTableId(String clientID, String static_server_name, String static_table_name, String owning_table_uuid) throws PritaliaException
	{
		IDataSet ds = performSelect(clientID, null, new QueryCustomSelect(STRINGS[9], new Object[] { static_server_name, static_table_name, owning_table_uuid}), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return ((Integer)ds.getRow(0)[0]).intValue();
		}
		return -1;
	}
}
