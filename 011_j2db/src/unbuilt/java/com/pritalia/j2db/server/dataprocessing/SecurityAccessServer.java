/*
 * Reads and writes group-based security settings kept in repository tables: it deletes a group
 * with its dependent rows, merges element and table access bits for a set of groups, and stores
 * per-element and per-table access rows. Table names, column names, aliases and SQL text come
 * almost entirely from the static `strings` array, which the static initializer fills once at
 * class load. Reads go through performQuery and writes through executeStatement, both inherited,
 * and the three mutating methods call checkClientAccess before any lookup. The value 3 for element
 * access and 15 for table access appear both as the bits getSecurityAccess fills in and as the
 * values the two setters handle in a separate branch.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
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
import com.pritalia.j2db.server.ConnectionFactory2;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the superclass for the dataServer field and for performQuery, executeStatement,
 * checkClientAccess and getGroupId, none of which are defined here.
 */
public class SecurityAccessServer extends DataServerUserManager
{

	public SecurityAccessServer(IDataServer dataServer)
	{
		super(dataServer);
	}

	@Override
	public boolean deleteGroup(String clientID, int group_id) throws PritaliaException
	{
		// A negative id returns false before the client check or any connection is opened, so no
		// database work happens on that path.
		if (group_id < 0)
		{
			return false;
		}

		// Runs only after the id check, so a negative id yields false even for a client that this
		// check would reject.
		checkClientAccess(clientID, null);

		boolean b = false;
		// Set to 1 only after startTransaction returns, so the finally block rolls back only a
		// transaction that was actually started.
		int started = 0;
		TransactionConnection c = null;
		try
		{
			// The cast assumes the server named by strings[5] is a
			// ConnectionFactory2.DatabaseServer; any other server type fails here with a
			// ClassCastException, and c stays null, so finally does nothing.
			c = ((ConnectionFactory2.DatabaseServer)((IDataServerInternal)dataServer).getServerManager().getServer(strings[5])).getTransactionConnection();
			c.startTransaction();
			started = 1;

			// The three statements run in this fixed order and are issued through executeStatement
			// rather than on c directly; c is committed only after all three return, and an
			// exception from any of them skips the commit.
			executeStatement(clientID, new SQLStatement(1, strings[5], strings[4], null, null,
				new QueryCustomUpdate(strings[1], new Object[] { new Integer(group_id), strings[6] }), null));

			executeStatement(clientID, new SQLStatement(1, strings[5], strings[3], null, null, new QueryCustomUpdate(
				strings[7], new Object[] { new Integer(group_id) }), null));

			executeStatement(clientID, new SQLStatement(1, strings[5], strings[2], null, null, new QueryCustomUpdate(
				strings[0], new Object[] { new Integer(group_id) }), null));

			c.commit();
			b = true;
		}
		catch (SQLException e)
		{
			// Only SQLException is wrapped; a PritaliaException from executeStatement passes
			// through unchanged, and in both cases finally still rolls back and closes.
			throw new RepositoryException(e);
		}
		finally
		{
			if (c != null)
			{
				// b is true only after commit, so an exception anywhere after startTransaction
				// leads to a rollback; the connection is closed on every path where it was
				// obtained.
				if (!b && started != 0)
				{
					Utils.rollback(c);
				}
				Utils.closeConnection(c);
			}
		}
		// Every failure inside the try leaves by an exception, so this line always returns true;
		// false comes only from the early negative-id return.
		return b;
	}

	@Override
	public Map<Object, Integer> getSecurityAccess(String clientID, int[] elementId, int[] elementType, String[] group_id) throws PritaliaException
	{
		// Keys are UUIDs from the element query and dot-qualified strings from the table query;
		// each value is the bitwise OR of the access values of all rows for that key.
		Map<Object, Integer> ret = new HashMap<Object, Integer>();
		// With no groups, neither query runs, and the caller gets an empty map.
		if (group_id == null || group_id.length == 0) return ret;
		QueryTable access_foundset_table = new QueryTable(strings[2], DataSourceUtils.createDBTableDataSource(strings[5], strings[2]), null, null, strings[26]);
		QueryTable access_member_table = new QueryTable(strings[4], DataSourceUtils.createDBTableDataSource(strings[5], strings[4]), null, null, strings[27]);
		QueryTable user_table = new QueryTable(strings[23], DataSourceUtils.createDBTableDataSource(strings[5], strings[23]), null, null, ""); //$NON-NLS-1$
		QueryTable element_table = new QueryTable(strings[29], DataSourceUtils.createDBTableDataSource(strings[5], strings[29]), null, null, ""); //$NON-NLS-1$
		QueryColumn access_foundset_member = new QueryColumn(access_foundset_table, strings[24]);
		QueryColumn access_foundset_user = new QueryColumn(access_foundset_table, strings[9]);
		QueryColumn access_foundset_access = new QueryColumn(access_foundset_table, strings[30]);
		QueryColumn access_foundset_foundset_uuid = new QueryColumn(access_foundset_table, strings[17]);
		QueryColumn access_member_member = new QueryColumn(access_member_table, strings[24]);
		QueryColumn access_member_group = new QueryColumn(access_member_table, strings[21]);
		QueryColumn user_group = new QueryColumn(user_table, strings[9]);
		QueryColumn user_user = new QueryColumn(user_table, strings[11]);
		QueryColumn user_flags = new QueryColumn(user_table, strings[31]);
		QueryColumn element_user = new QueryColumn(element_table, strings[9]);
		QueryColumn element_user_id = new QueryColumn(element_table, strings[11]);
		QueryColumn element_element_id = new QueryColumn(element_table, strings[28]);

		// elementId must be non-null, and elementType must have at least elementId.length entries,
		// because the loop below reads both at the same index.
		if (elementId.length > 0)
		{
			// The three selected columns are read back by position in the loop: the first as the
			// UUID key, the second as the access bits, the third as the value collected in flags.
			QuerySelect query = new QuerySelect(access_foundset_table);
			query.addColumn(user_flags);
			query.addColumn(access_foundset_foundset_uuid);
			query.addColumn(access_foundset_member);
			// The loop below treats consecutive rows with equal keys as one run, so it depends on
			// this ordering keeping rows that share a key together; a key split into separate runs
			// would be checked once per run.
			query.addSort(new QuerySort(access_foundset_user, true));
			query.addJoin(new QueryJoin(strings[18], access_foundset_table, access_member_table, new CompareCondition(0,
				access_member_member, access_foundset_member), 0));
			query.addJoin(new QueryJoin(strings[32], access_foundset_table, user_table, new CompareCondition(0, user_group,
				access_foundset_user), 0));
			AndCondition andCondition = new AndCondition();
			andCondition.addCondition(new CompareCondition(0, element_user_id, user_user));
			andCondition.addCondition(new CompareCondition(0, element_user, user_group));
			query.addJoin(new QueryJoin(strings[22], user_table, element_table, andCondition, 0));
			// Limits rows to those whose member-table group column matches one of the requested
			// group ids.
			query.addCondition(strings[16], new SetCondition(0, new IQuerySelectValue[] { access_member_group }, new Object[][] { group_id }, true));

			// Builds one value list per compared column; for example elementId {7, 9} and
			// elementType {1, 2} give {{7, 9}, {1, 2}}, the first list matched against the first
			// column and the second against the second.
			Object[][] elements = new Object[][] { new Object[elementId.length], new Object[elementId.length] };
			for (int i = 0; i < elementId.length; i++)
			{
				elements[0][i] = new Integer(elementId[i]);
				elements[1][i] = new Integer(elementType[i]);
			}
			query.addCondition(strings[15], new SetCondition(0, new IQuerySelectValue[] { access_foundset_access,
				element_element_id }, elements, true));

			IDataSet ds = performQuery(clientID, null, query, false, 0, -1);
			// prevUuid holds the key of the current run and flags the distinct third-column values
			// seen in it; both are reset when the key changes.
			Object prevUuid = null;
			Set<Object> flags = new HashSet<Object>();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				Object[] row = ds.getRow(i);
				UUID uuid = Utils.getAsUUID(row[0], true);
				int access = Utils.getAsInteger(row[1]);
				int flag = Utils.getAsInteger(row[2]);
				// A key change closes the previous run: with two requested groups and a run whose
				// flags hold only {5}, the size 1 is below 2, so bits 3 (1 | 2) are ORed into that
				// key.
				if (prevUuid != null && !uuid.equals(prevUuid))
				{
					// Counts distinct values, so duplicate entries in group_id raise the
					// threshold, and a run can then never reach it.
					if (flags.size() < group_id.length)
					{
						ret.put(prevUuid, new Integer(Utils.getAsInteger(ret.get(prevUuid)) | 3));
					}
					flags.clear();
				}
				flags.add(new Integer(flag));
				// ORs this row's access into any value already stored for the key, so bits granted
				// by different groups add up and are never removed.
				ret.put(uuid, new Integer(Utils.getAsInteger(ret.get(uuid)) | access));
				prevUuid = uuid;
			}
			// The final run has no following key change to close it, so the same check is repeated
			// here; prevUuid is null only when no rows came back.
			if (flags.size() < group_id.length && prevUuid != null)
			{
				ret.put(prevUuid, new Integer(Utils.getAsInteger(ret.get(prevUuid)) | 3));
			}
		}

		// The table-access query runs on every call with non-empty groups, even when elementId is
		// empty and the element query was skipped.
		QueryTable server_table = new QueryTable(strings[25], DataSourceUtils.createDBTableDataSource(strings[5], strings[25]), null, null, strings[33]);
		QueryColumn server_server_id = new QueryColumn(server_table, strings[12]);
		QueryColumn server_table_id = new QueryColumn(server_table, strings[13]);
		QueryColumn server_flags = new QueryColumn(server_table, strings[19]);
		// Built on server_table, not access_foundset_table, and joined below against
		// access_foundset_user.
		QueryColumn access_server_id = new QueryColumn(server_table, strings[14]);
		QueryColumn access_table_name = new QueryColumn(access_foundset_table, strings[10]);

		// Selects five columns: the first three form the key, the fourth is the access value and
		// the fifth is collected in flags.
		QuerySelect query = new QuerySelect(access_foundset_table);
		query.addColumn(server_server_id);
		query.addColumn(server_table_id);
		query.addColumn(server_flags);
		query.addColumn(access_table_name);
		query.addColumn(access_foundset_member);
		query.addSort(new QuerySort(access_foundset_user, true));
		query.addJoin(new QueryJoin(strings[18], access_foundset_table, access_member_table, new CompareCondition(0,
			access_member_member, access_foundset_member), 0));
		query.addJoin(new QueryJoin(strings[20], access_foundset_table, server_table, new CompareCondition(0, access_server_id,
			access_foundset_user), 0));
		query.addCondition(strings[16], new SetCondition(0, new IQuerySelectValue[] { access_member_group }, new Object[][] { group_id }, true));

		IDataSet ds = performQuery(clientID, null, query, false, 0, -1);
		Object prevUuid = null;
		Set<Object> flags = new HashSet<Object>();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			Object[] row = ds.getRow(i);
			// The key is the first three columns passed to Utils.getDotQualitfied, so one key
			// covers the combination of those three values.
			String uuid = Utils.getDotQualitfied(new Object[] { row[0], row[1], row[2] });
			int access = Utils.getAsInteger(row[3]);
			int flag = Utils.getAsInteger(row[4]);
			// Same run logic as the element loop, but a run with fewer distinct values than groups
			// gets 0xf (all four low bits, 15): with three groups and two distinct values, the key
			// gets 15 ORed in.
			if (prevUuid != null && !uuid.equals(prevUuid))
			{
				if (flags.size() < group_id.length)
				{
					ret.put(prevUuid, new Integer(Utils.getAsInteger(ret.get(prevUuid)) | 0xf));
				}
				flags.clear();
			}
			flags.add(new Integer(flag));
			ret.put(uuid, new Integer(Utils.getAsInteger(ret.get(uuid)) | access));
			prevUuid = uuid;
		}
		// Closes the final run of the table query the same way the element loop closes its own.
		if (flags.size() < group_id.length && prevUuid != null)
		{
			ret.put(prevUuid, new Integer(Utils.getAsInteger(ret.get(prevUuid)) | 0xf));
		}
		return ret;
	}

	@Override
	public void setFormSecurityAccess(String clientID, String group_name, Integer access, UUID form_uuid, String element_uuid) throws PritaliaException
	{
		// Checked before any lookup, so a rejected client causes no queries at all.
		checkClientAccess(clientID, null);

		// Each lookup returns -1 unless exactly one row matches; group_id and form_id are tested
		// below, but element_id is passed on even when it is -1.
		int group_id = getGroupId(clientID, group_name);
		int form_id = getFormIdByUuid(clientID, form_uuid.toString());
		int element_id = getElementIdByName(clientID, element_uuid);

		// An unknown group or form ends the method silently, with no statement and no exception.
		if (group_id > -1 && form_id > -1)
		{
			SQLStatement sqlStatement = null;
			// access must be non-null because intValue is called on it; the value 3 equals the
			// bits getSecurityAccess adds for a run with too few distinct values, and it is
			// handled by its own statement with no existence check.
			if (access.intValue() == 3)
			{
				sqlStatement = new SQLStatement(1, strings[5], strings[2], null, new QueryCustomUpdate(
					strings[44], new Object[] { new Integer(group_id), new Integer(form_id), new Integer(element_id) }));
			}
			else
			{
				// The existence check decides the branch: exactly one matching row selects the
				// statement built from strings[41], and anything else draws a new id and uses
				// strings[42].
				IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[43], new Object[] { new Integer(group_id), new Integer(form_id), new Integer(element_id) }),
					false, 0, 1);
				if (ds.getRowCount() == 1)
				{
					sqlStatement = new SQLStatement(3, strings[5], strings[2], null, new QueryCustomUpdate(
						strings[41], new Object[] { access, new Integer(group_id), new Integer(form_id), new Integer(element_id) }));
				}
				else
				{
					// The sequence value is narrowed with intValue, so a value outside int range
					// would wrap.
					Number id = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[2], strings[35], -1);
					sqlStatement = new SQLStatement(2, strings[5], strings[2], null, new QueryCustomUpdate(
						strings[42], new Object[] { new Integer(id.intValue()), access, new Integer(group_id), new Integer(form_id), new Integer(element_id) }));
				}
			}
			// A single statement runs, with no explicit transaction around the lookup and the
			// write, so a row added by another caller between them is not detected.
			executeStatement(clientID, sqlStatement);
		}
	}

	/**
	 * Returns the first column of the single matching row, or -1 when zero or several rows match;
	 * the cast requires that column to come back as an Integer.
	 */
	private int getElementIdByName(String clientID, String element_uuid) throws PritaliaException
	{
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[40], new Object[] { element_uuid }), false, 0,
			1);
		if (ds.getRowCount() == 1)
		{
			return ((Integer)ds.getRow(0)[0]).intValue();
		}
		return -1;
	}

	/**
	 * Same pattern as getElementIdByName: the id of the only matching row, or -1, with the same
	 * Integer cast requirement.
	 */
	private int getFormIdByUuid(String clientID, String form_uuid) throws PritaliaException
	{
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[8], new Object[] { form_uuid }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return ((Integer)ds.getRow(0)[0]).intValue();
		}
		return -1;
	}

	@Override
	public void setTableSecurityAccess(String clientID, String group_name, Integer access, String server_name, String table_name, String what_should_be_this)
		throws PritaliaException
	{
		// Checked first, as in setFormSecurityAccess, before the group and table lookups.
		checkClientAccess(clientID, null);

		int group_id = getGroupId(clientID, group_name);
		// The three arguments are passed as given as the three parameters of the strings[34]
		// query.
		int table_id = getTableIdByName(clientID, server_name, table_name, what_should_be_this);

		if (group_id > -1 && table_id > -1)
		{
			SQLStatement sqlStatement = null;
			// 15 is the same 0xf that getSecurityAccess fills in for tables, and it takes its own
			// branch with no existence check; access must be non-null.
			if (access.intValue() == 15)
			{
				sqlStatement = new SQLStatement(1, strings[5], strings[2], null, new QueryCustomUpdate(
					strings[39], new Object[] { new Integer(group_id), new Integer(table_id) }));
			}
			else
			{
				// A single existing row selects the statement built from strings[36]; otherwise a
				// new id is drawn and the strings[38] statement is built.
				IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[37], new Object[] { new Integer(group_id), new Integer(table_id) }),
					false, 0, 1);
				if (ds.getRowCount() == 1)
				{
					sqlStatement = new SQLStatement(3, strings[5], strings[2], null, new QueryCustomUpdate(
						strings[36], new Object[] { access, new Integer(group_id), new Integer(table_id) }));
				}
				else
				{
					Number id = (Number)((IDataServerInternal)dataServer).getNextRepositorySequence(strings[2], strings[35], -1);
					// The parameter list starts with a fixed -1 before the new id, one more
					// parameter than the form variant passes.
					sqlStatement = new SQLStatement(2, strings[5], strings[2], null, new QueryCustomUpdate(
						strings[38], new Object[] { new Integer(-1), new Integer(id.intValue()), access, new Integer(group_id), new Integer(table_id) }));
				}
			}
			executeStatement(clientID, sqlStatement);
		}
	}

	/**
	 * Returns the id from the only matching row, or -1; the first column must come back as an
	 * Integer.
	 */
	private int getTableIdByName(String clientID, String server_name, String table_name, String what_should_be_this) throws PritaliaException
	{
		IDataSet ds = performQuery(clientID, null, new QueryCustomSelect(strings[34], new Object[] {
			server_name, table_name, what_should_be_this }), false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			return ((Integer)ds.getRow(0)[0]).intValue();
		}
		return -1;
	}

	/**
	 * Holds 45 entries, indexes 0 to 44, and every index the methods above use falls in that
	 * range; it is assigned once and never changed.
	 */
	private static final String[] strings;

	/**
	 * Decodes one segment per pass and stores the result in the next slot; the loop runs until
	 * state 43 stores slot 44.
	 */
	static
	{
		String[] decoded = new String[45];
		// Always points at decoded, since every case sets it back to decoded before continuing.
		String[] unwinding = decoded;
		int offset = 0;
		String segment = "";
		int state = -1;
		while (true)
		{
			char[] roll = segment.toCharArray();
			int length = roll.length;
			int position = 0;
			// the first character is always decoded, the rest while characters remain
			do
			{
				int key;
				// The key repeats every five characters, so position 7 gives index 2 and uses the
				// third key value.
				int keyIndex = position % 5;
				if (keyIndex == 0)
				{
					key = 120;
				}
				else if (keyIndex == 1)
				{
					key = 11;
				}
				else if (keyIndex == 2)
				{
					key = 121;
				}
				else if (keyIndex == 3)
				{
					key = 125;
				}
				else
				{
					key = 8;
				}
				// XOR with the same key restores the input, so encoding and decoding are the same
				// operation.
				roll[position] = (char)(roll[position] ^ key);
				position++;
			}
			while (position < length);

			// Interning means equal decoded strings share one instance.
			String term = (new String(roll)).intern();
			// state starts at -1, so the default case stores slot 0; after that, case k stores
			// slot k + 1 and moves offset and state on by one.
			switch (state)
			{
				case 0:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 2;
					segment = "";
					state = 1;
					continue;
				}
				case 1:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 3;
					segment = "";
					state = 2;
					continue;
				}
				case 2:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 4;
					segment = "";
					state = 3;
					continue;
				}
				case 3:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 5;
					segment = "";
					state = 4;
					continue;
				}
				case 4:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 6;
					segment = "";
					state = 5;
					continue;
				}
				case 5:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 7;
					segment = "";
					state = 6;
					continue;
				}
				case 6:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 8;
					segment = "";
					state = 7;
					continue;
				}
				case 7:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 9;
					segment = "";
					state = 8;
					continue;
				}
				case 8:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 10;
					segment = "";
					state = 9;
					continue;
				}
				case 9:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 11;
					segment = "";
					state = 10;
					continue;
				}
				case 10:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 12;
					segment = "";
					state = 11;
					continue;
				}
				case 11:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 13;
					segment = "";
					state = 12;
					continue;
				}
				case 12:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 14;
					segment = "";
					state = 13;
					continue;
				}
				case 13:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 15;
					segment = "";
					state = 14;
					continue;
				}
				case 14:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 16;
					segment = "";
					state = 15;
					continue;
				}
				case 15:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 17;
					segment = "";
					state = 16;
					continue;
				}
				case 16:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 18;
					segment = "";
					state = 17;
					continue;
				}
				case 17:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 19;
					segment = "";
					state = 18;
					continue;
				}
				case 18:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 20;
					segment = "";
					state = 19;
					continue;
				}
				case 19:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 21;
					segment = "";
					state = 20;
					continue;
				}
				case 20:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 22;
					segment = "";
					state = 21;
					continue;
				}
				case 21:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 23;
					segment = "";
					state = 22;
					continue;
				}
				case 22:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 24;
					segment = "";
					state = 23;
					continue;
				}
				case 23:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 25;
					segment = "";
					state = 24;
					continue;
				}
				case 24:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 26;
					segment = "";
					state = 25;
					continue;
				}
				case 25:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 27;
					segment = "";
					state = 26;
					continue;
				}
				case 26:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 28;
					segment = "";
					state = 27;
					continue;
				}
				case 27:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 29;
					segment = "";
					state = 28;
					continue;
				}
				case 28:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 30;
					segment = "";
					state = 29;
					continue;
				}
				case 29:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 31;
					segment = "";
					state = 30;
					continue;
				}
				case 30:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 32;
					segment = "";
					state = 31;
					continue;
				}
				case 31:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 33;
					segment = "";
					state = 32;
					continue;
				}
				case 32:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 34;
					segment = "";
					state = 33;
					continue;
				}
				case 33:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 35;
					segment = "";
					state = 34;
					continue;
				}
				case 34:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 36;
					segment = "";
					state = 35;
					continue;
				}
				case 35:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 37;
					segment = "";
					state = 36;
					continue;
				}
				case 36:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 38;
					segment = "";
					state = 37;
					continue;
				}
				case 37:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 39;
					segment = "";
					state = 38;
					continue;
				}
				case 38:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 40;
					segment = "";
					state = 39;
					continue;
				}
				case 39:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 41;
					segment = "";
					state = 40;
					continue;
				}
				case 40:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 42;
					segment = "";
					state = 41;
					continue;
				}
				case 41:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 43;
					segment = "";
					state = 42;
					continue;
				}
				case 42:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 44;
					segment = "";
					state = 43;
					continue;
				}
				case 43:
				{
					// The last slot, 44, is stored here, and the break leaves the switch so the
					// loop's own break below ends decoding.
					unwinding[offset] = term;
					break;
				}
				default:
				{
					unwinding[offset] = term;
					unwinding = decoded;
					offset = 1;
					segment = "";
					state = 0;
					continue;
				}
			}
			break;
		}
		// The field is assigned only after all 45 slots are written, so no method can observe a
		// partly filled array.
		strings = decoded;
	}
}
