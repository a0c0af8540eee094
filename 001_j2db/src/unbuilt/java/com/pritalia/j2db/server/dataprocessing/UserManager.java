/*
 * Manages group security records in the repository: it deletes a group's rows, writes form and
 * table access entries for a group, and reads the combined access bits and hidden set for a list
 * of element names. Each public method reaches the database through the inherited executeQuery and
 * executeStatement with the caller's client_id. Table names, column names and SQL text all come
 * from the decoded queryStrings array by index. The setter methods first turn names into numeric
 * ids through the private lookup helpers, and each returns quietly when a required id is missing.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.dataprocessing.IDataServerInternal;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.SQLStatement;
import com.pritalia.j2db.datasource.ISQLConnection;
import com.pritalia.j2db.persistence.IServerManagerInternal;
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
import com.pritalia.j2db.server.persistence.IServerInternal;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class takes care of managing the sql security tables.
 */
public class UserManager extends DataServerBase
{
	/**
	 * Built once when the class initialises; every index used below (0 to 54) must be filled by
	 * the decoder.
	 */
	private final static String[] queryStrings = __createQueryStrings();

	/**
	 * Walks each block as a run of chunks; the character right after a chunk holds the next
	 * chunk's length, and the first chunk's length comes from the constant set before each block
	 * starts.
	 */
	private static String[] __createQueryStrings()
	{
		// Sized for 55 entries; a block holding more chunks would overflow the array.
		String[] strings = new String[55];
		int index = 0;

		// the strings are kept in two encoded blocks of length-prefixed chunks, each block with its own key
		String data = "";
		int length2 = data.length();
		char length = 10;
		int key = 62;
		int offset = -1;
		boolean secondBlock = false;
		for (;;)
		{
			// Offset starts at -1, so this increment makes the first chunk start at 0; on later
			// passes it steps past the length character.
			offset++;
			char[] chalray = data.substring(offset, offset + length).toCharArray();
			int junk = 0;
			do
			{
				// The mask repeats every 7 characters, and each character is XORed with the block
				// key combined with the constant for its position.
				int pos = junk % 7;
				chalray[junk] =
					(char) (chalray[junk] ^ (key
						^ ((pos == 0) ? 43 : (pos == 1) ? 56 : (pos == 2) ? 110 : (pos == 3) ? 67 : (pos == 4) ? 114 : (pos == 5) ? 50 : 26)));
				junk++;
			}
			while (junk < chalray.length);

			strings[index++] = new String(chalray).intern();

			// After the chunk, offset points at the next length character; once it passes the end,
			// the decoder moves to the second block or stops.
			if ((offset += length) < length2)
			{
				length = data.charAt(offset);
			}
			else if (!secondBlock)
			{
				// The second block resets offset, its first chunk length and its key, so the two
				// blocks decode independently.
				secondBlock = true;
				data = "";
				length2 = data.length();
				length = 'z';
				offset = -1;
				key = 97;
			}
			else
			{
				return strings;
			}
		}
	}

	/**
	 * The data server passed in becomes the inherited state, which later calls cast to
	 * IDataServerInternal for the server manager and sequences.
	 */
	public UserManager(IDataServer dataServer)
	{
		super(dataServer);
	}

	/**
	 * Removes a group through three custom updates run inside one transaction; it returns true
	 * only after the commit succeeds.
	 */
	@Override
	public boolean deleteGroup(String client_id, int group_id) throws PritaliaException
	{
		// A negative id returns false before the access check and before any connection is opened.
		if (group_id < 0) return false;

		checkAccess(client_id, null);
		boolean deleted = false;
		boolean transactionStarted = false;

		IServerInternal server_s = null;
		ISQLConnection connection = null;
		try
		{
			IServerManagerInternal sm = ((IDataServerInternal)state).getServerManager();
			server_s = (IServerInternal)sm.getServer(queryStrings[16]);

			connection = server_s.getConnection();
			connection.startTransaction();
			// The flag lets the finally block roll back only a transaction that actually began.
			transactionStarted = true;

			SQLStatement msg = new SQLStatement(1, queryStrings[16], queryStrings[21], null, null,
				new QueryCustomUpdate(queryStrings[6], new Object[] { new Integer(group_id), queryStrings[48] }), null);

			// The three updates run in a fixed order, each keyed by group_id; only the first one
			// also takes an extra string parameter.
			executeStatement(client_id, msg);
			msg = new SQLStatement(1, queryStrings[16], queryStrings[50], null, null, new QueryCustomUpdate(queryStrings[4], new Object[] { new Integer(group_id) }), null);

			executeStatement(client_id, msg);

			msg = new SQLStatement(1, queryStrings[16], queryStrings[49], null, null, new QueryCustomUpdate(queryStrings[8], new Object[] { new Integer(group_id) }), null);

			executeStatement(client_id, msg);

			connection.commit();
			deleted = true;
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown as RepositoryException, and the finally block still rolls
			// back and closes.
			throw new RepositoryException(e);
		}
		finally
		{
			if (connection != null)
			{
				// Rollback happens whenever commit was not reached, including when
				// executeStatement throws.
				if (!deleted && connection != null && transactionStarted) Utils.rollback(connection);
				Utils.closeConnection(connection);
			}
		}
		return deleted;
	}

	/**
	 * Returns a map from each key to its OR-combined access bits, plus the keys that do not match
	 * every requested element; UUID keys come from the first query and dot-joined string keys from
	 * the second.
	 */
	@Override
	public Pair<Map<Object, Integer>, Set<Object>> getSecurityAccess(String client_id, int[] group_ids, int[] access_ids, String[] element) throws PritaliaException
	{
		ClientManager.getNextId();

		Map<Object, Integer> accessTest = new HashMap<Object, Integer>();
		Set<Object> hidden = new HashSet<Object>();

		// With no element names, nothing is queried and both results come back empty.
		if (element == null || element.length == 0)
		{
			return new Pair<Map<Object, Integer>, Set<Object>>(accessTest, hidden);
		}

		QueryTable f = new QueryTable(queryStrings[24], DataSourceUtils.createDBTableDataSource(queryStrings[39], queryStrings[49]), null, null, queryStrings[41]);
		QueryTable fe = new QueryTable(queryStrings[46], DataSourceUtils.createDBTableDataSource(queryStrings[16], queryStrings[21]), null, null,
			queryStrings[30]);
		QueryTable t = new QueryTable(queryStrings[15], DataSourceUtils.createDBTableDataSource(queryStrings[16], queryStrings[9]), null, null, "");
		QueryTable tp = new QueryTable(queryStrings[36], DataSourceUtils.createDBTableDataSource(queryStrings[16], queryStrings[31]), null, null, "");

		QueryColumn t_uuid = new QueryColumn(t, queryStrings[52]);
		QueryColumn t_access = new QueryColumn(f, queryStrings[32]);
		QueryColumn t_form_id = new QueryColumn(f, queryStrings[51]);
		QueryColumn t_element_rel = new QueryColumn(f, queryStrings[0]);
		QueryColumn f_group_id = new QueryColumn(f, queryStrings[42]);
		QueryColumn fe_id = new QueryColumn(fe, queryStrings[27]);
		QueryColumn fe_ele = new QueryColumn(fe, queryStrings[26]);
		QueryColumn t_table_id = new QueryColumn(t, queryStrings[43]);
		QueryColumn t_group_id = new QueryColumn(t, queryStrings[17]);
		QueryColumn tp_table_id = new QueryColumn(tp, queryStrings[43]);
		QueryColumn tp_group_id = new QueryColumn(tp, queryStrings[47]);
		QueryColumn tp_access = new QueryColumn(tp, queryStrings[12]);
		// The UUID query runs only when group ids are given; the relation query below runs either
		// way.
		if (group_ids.length > 0)
		{
			QuerySelect sqForm = new QuerySelect(f);
			sqForm.addColumn(t_uuid);
			sqForm.addColumn(t_access);
			sqForm.addColumn(t_form_id);
			sqForm.addSort(new QuerySort(t_element_rel, true));

			sqForm.addJoin(new QueryJoin(queryStrings[37], f, fe, new CompareCondition(0, fe_id, t_form_id), 0, false));
			sqForm.addJoin(new QueryJoin(queryStrings[22], f, t, new CompareCondition(0, t_table_id, t_element_rel), 0,
				false));
			AndCondition tcondition = new AndCondition();
			tcondition.addCondition(new CompareCondition(0, tp_group_id, t_group_id));
			tcondition.addCondition(new CompareCondition(0, tp_table_id, t_table_id));
			sqForm.addJoin(new QueryJoin(queryStrings[2], t, tp, tcondition, 0, false));
			sqForm.addCondition(queryStrings[25], new SetCondition(0, new IQuerySelectValue[] { fe_ele }, new Object[][] { element },
				true));

			// Position i pairs group_ids[i] with access_ids[i], so access_ids must be at least as
			// long as group_ids; for example {3,8} and {1,2} give the pairs (3,1) and (8,2).
			Object[][] group_pair = new Object[2][group_ids.length];
			for (int i = 0; i < group_ids.length; i++)
			{
				group_pair[0][i] = new Integer(group_ids[i]);
				group_pair[1][i] = new Integer(access_ids[i]);
			}

			sqForm.addCondition(queryStrings[11], new SetCondition(0, new IQuerySelectValue[] { f_group_id, tp_access }, group_pair,
				true));

			// No row limit is passed, so every matching row is read.
			IDataSet result = executeQuery(client_id, null, sqForm, false, 0, -1);

			UUID ffid = null;
			Set<Integer> vuures = new HashSet<Integer>(); // fe_ids...
			// Rows for one id must be adjacent: a run ends when the id changes, and the distinct
			// fids in that run are counted against the number of elements.
			for (int i = 0; i < result.getRowCount(); i++)
			{
				Object[] row = result.getRow(i);
				UUID id = Utils.getAsUUID(row[0], true);
				int access = Utils.getAsInteger(row[1]);
				int fid = Utils.getAsInteger(row[2]);

				if (ffid != null && !id.equals(ffid))
				{
					// With two elements, an id whose run saw only fid 5 has 1 < 2 and is hidden;
					// seeing fids 5 and 7 keeps it visible.
					if (vuures.size() < element.length)
					{
						hidden.add(ffid);
					}
					vuures.clear();
				}
				vuures.add(new Integer(fid));

				// Access values from every row of the same id are ORed into the stored value, so 1
				// and 4 give 5.
				accessTest.put(id, new Integer(Utils.getAsInteger(accessTest.get(id)) | access));

				ffid = id;
			}

			// The last run has no following id change to close it, so it is checked here.
			if (vuures.size() < element.length && ffid != null)
			{
				hidden.add(ffid);
			}
		}

		// This second query uses the same run and OR logic, but its key is built from three
		// relation columns.
		QueryTable r = new QueryTable(queryStrings[35], DataSourceUtils.createDBTableDataSource(queryStrings[16], queryStrings[1]), null, null, queryStrings[45]);
		QueryColumn r_parent = new QueryColumn(r, queryStrings[18]);
		QueryColumn r_foreign = new QueryColumn(r, queryStrings[38]);
		QueryColumn r_access = new QueryColumn(r, queryStrings[14]);
		QueryColumn r_relation = new QueryColumn(r, queryStrings[3]);
		QueryColumn r_parent_id = new QueryColumn(f, queryStrings[33]);

		QuerySelect sqRelation = new QuerySelect(f);
		sqRelation.addColumn(r_parent);
		sqRelation.addColumn(r_foreign);
		sqRelation.addColumn(r_access);
		sqRelation.addColumn(r_parent_id);
		sqRelation.addColumn(t_form_id);
		sqRelation.addSort(new QuerySort(t_element_rel, true));

		sqRelation.addJoin(new QueryJoin(queryStrings[29], f, fe, new CompareCondition(0, fe_id, t_form_id), 0, false));
		sqRelation.addJoin(new QueryJoin(queryStrings[19], f, r, new CompareCondition(0, r_relation, t_element_rel), 0,
			false));

		sqRelation.addCondition(queryStrings[13], new SetCondition(0, new IQuerySelectValue[] { fe_ele }, new Object[][] { element },
			true));

		IDataSet result = executeQuery(client_id, null, sqRelation, false, 0, -1);

		String ffid = null;
		Set<Integer> vuures = new HashSet<Integer>(); // fe_ids...
		for (int i = 0; i < result.getRowCount(); i++)
		{
			Object[] row = result.getRow(i);
			// Joining the first three columns into one dotted string gives a key for the map and
			// hidden set, compared with equals.
			String id = Utils.getDotQualitfied(new Object[] { row[0], row[1], row[2] });

			int access = Utils.getAsInteger(row[3]);
			int fid = Utils.getAsInteger(row[4]);

			if (ffid != null && !id.equals(ffid))
			{
				if (vuures.size() < element.length)
				{
					hidden.add(ffid);
				}
				vuures.clear();
			}
			vuures.add(new Integer(fid));
			accessTest.put(id, new Integer(Utils.getAsInteger(accessTest.get(id)) | access));

			ffid = id;
		}

		if (vuures.size() < element.length && ffid != null)
		{
			hidden.add(ffid);
		}

		return new Pair<Map<Object, Integer>, Set<Object>>(accessTest, hidden);
	}

	/**
	 * Looks up the group, form and element ids, then either updates the existing access row or
	 * inserts one with a fresh sequence id.
	 */
	@Override
	public void setFormSecurityAccess(String client_id, String group, Integer access, UUID form_uuid, String element) throws PritaliaException
	{
		checkAccess(client_id, null);

		int group_id = getGroupId(client_id, group);
		int form_id = getFormIdByUuid(client_id, form_uuid.toString());
		int element_id = getElementIdByName(client_id, element);

		// A missing group or form ends the call without writing; an element id of -1 is still
		// passed on to the statement.
		if (group_id <= -1) return;
		if (form_id <= -1) return;

		Object db = null;
		// A limit of 1 makes the row count either 0 or 1, which picks the branch below.
		IDataSet set = executeQuery(client_id, null, new QueryCustomSelect(queryStrings[54], new Object[] { new Integer(group_id), new Integer(form_id),
			new Integer(element_id) }), false, 0, 1);
		SQLStatement msg;
		if (set.getRowCount() == 1)
		{
			msg = new SQLStatement(3, queryStrings[16], queryStrings[49], null, new QueryCustomUpdate(queryStrings[34], new Object[] { access,
				new Integer(group_id), new Integer(form_id), new Integer(element_id) }));
		}
		else
		{
			// The new row's id comes from the repository sequence and goes first in the insert
			// parameters.
			Number id = (Number)((IDataServerInternal)state).getNextRepositorySequence(queryStrings[49], queryStrings[28], -1);

			msg = new SQLStatement(2, queryStrings[16], queryStrings[49], null, new QueryCustomUpdate(queryStrings[53], new Object[] {
				new Integer(id.intValue()), access, new Integer(group_id), new Integer(form_id), new Integer(element_id) }));
		}
		executeStatement(client_id, msg);
	}

	/**
	 * Returns -1 unless the lookup yields a row; the first column must be an Integer or the cast
	 * throws ClassCastException.
	 */
	private int getElementIdByName(String client_id, String element) throws PritaliaException
	{
		IDataSet set = executeQuery(client_id, null, new QueryCustomSelect(queryStrings[10], new Object[] { element }), false, 0, 1);

		if (set.getRowCount() == 1)
		{
			return ((Integer)set.getRow(0)[0]).intValue();
		}

		return -1;
	}

	private int getFormIdByUuid(String client_id, String form_uuid) throws PritaliaException
	{
		IDataSet set = executeQuery(client_id, null, new QueryCustomSelect(queryStrings[20], new Object[] { form_uuid }), false, 0, 1);

		if (set.getRowCount() == 1)
		{
			return ((Integer)set.getRow(0)[0]).intValue();
		}

		return -1;
	}

	/**
	 * Works the same way as the form setter, but keyed by group and table id; the table is matched
	 * on server, table name and where_sql together.
	 */
	@Override
	public void setTableSecurityAccess(String client_id, String group, Integer access, String server, String table, String where_sql) throws PritaliaException
	{
		checkAccess(client_id, null);

		int group_id = getGroupId(client_id, group);
		int table_id = getTableId(client_id, server, table, where_sql);

		if (group_id <= -1) return;
		if (table_id <= -1) return;

		Object db = null;
		IDataSet set = executeQuery(client_id, null, new QueryCustomSelect(queryStrings[44], new Object[] { new Integer(group_id), new Integer(table_id) }), false, 0, 1);
		SQLStatement msg;
		if (set.getRowCount() == 1)
		{
			msg = new SQLStatement(3, queryStrings[16], queryStrings[49], null, new QueryCustomUpdate(queryStrings[23], new Object[] { access,
				new Integer(group_id), new Integer(table_id) }));
		}
		else
		{
			// The insert parameters begin with a literal -1, followed by the sequence id, access,
			// group id and table id.
			Number id = (Number)((IDataServerInternal)state).getNextRepositorySequence(queryStrings[49], queryStrings[5], -1);

			msg = new SQLStatement(2, queryStrings[16], queryStrings[49], null, new QueryCustomUpdate(queryStrings[40], new Object[] {
				new Integer(-1), new Integer(id.intValue()), access, new Integer(group_id), new Integer(table_id) }));
		}
		executeStatement(client_id, msg);
	}

	/**
	 * Returns -1 when no row matches all three of server, table and where_sql.
	 */
	private int getTableId(String client_id, String server, String table, String where_sql) throws PritaliaException
	{
		IDataSet set = executeQuery(client_id, null, new QueryCustomSelect(queryStrings[7], new Object[] { server, table, where_sql }), false, 0, 1);

		if (set.getRowCount() == 1)
		{
			return ((Integer)set.getRow(0)[0]).intValue();
		}

		return -1;
	}

}
