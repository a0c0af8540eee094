/*
 * Reads and writes group security data in the repository through the inherited performQuery and
 * performUpdate helpers. Every table, column and SQL text comes from the decoded string table s.
 * Deleting a group runs three updates in one transaction and rolls back unless all of them
 * succeed. Reading access merges two queries into one map of access masks for a set of group
 * names, OR-ing in a fixed mask where not every group has a row. The two setters turn names into
 * keys, then run one statement: the fixed-mask statement, an update of an existing row, or an
 * insert keyed by a new repository sequence number.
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
import com.pritalia.j2db.server.DatabaseServers;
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
 * Keeps no state of its own beyond what the base class receives; all work goes through that server
 * and the shared string table s.
 */
public class SecurityDataServer extends UserManagerBase
{

	public SecurityDataServer(IDataServer server)
	{
		super(server);
	}

	@Override
	public boolean deleteGroup(String serverName, int groupId) throws PritaliaException
	{
		// Negative ids return false before any access check runs or any connection is opened.
		if (groupId < 0) return false;
		checkRepositoryAccess(serverName, null);
		boolean committed = false;
		boolean smoothTransaction = false;
		TransactionConnection con = null;
		try
		{
			// The transaction is opened on the server that the server manager returns for s[26],
			// the same name passed as the second argument of each statement below.
			DatabaseServers.DatabaseServer rep = (DatabaseServers.DatabaseServer) ((IDataServerInternal) server).getServerManager().getServer(s[26]);
			con = rep.getTransactionConnection();
			con.startTransaction();
			// Set only after startTransaction returns, so the finally block never rolls back a
			// transaction that was not started.
			smoothTransaction = true;

			// The three statements always run in this fixed order; if any one throws, committed
			// stays false and the finally block rolls back.
			performUpdate(serverName, new SQLStatement(1, s[26], s[16], null, null, new QueryCustomUpdate(
				s[42], new Object[] { new Integer(groupId), s[41] }), null));
			performUpdate(serverName, new SQLStatement(1, s[26], s[44], null, null, new QueryCustomUpdate(
				s[43], new Object[] { new Integer(groupId) }), null));
			performUpdate(serverName, new SQLStatement(1, s[26], s[17], null, null, new QueryCustomUpdate(
				s[40], new Object[] { new Integer(groupId) }), null));

			con.commit();
			committed = true;
		}
		catch (SQLException e)
		{
			// SQL errors surface as RepositoryException; a PritaliaException from performUpdate is
			// not caught here, but the finally block still rolls back and closes.
			throw new RepositoryException(e);
		}
		finally
		{
			if (con != null)
			{
				if (!committed && smoothTransaction)
				{
					Utils.rollback(con);
				}
				// Once a connection is obtained it is closed on every path: committed, rolled back
				// or failed.
				Utils.closeConnection(con);
			}
		}
		return committed;
	}

	/**
	 * Maps element UUIDs and dot-qualified menu keys to OR-combined access masks for the named
	 * groups; soluId and groupId are read as parallel arrays, pair i forming one key.
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String serverName, int[] soluId, int[] groupId, String[] groupName) throws PritaliaException
	{
		// create map of element -> access
		Map<Object, Integer> tmpMap = new HashMap<Object, Integer>();
		// A null or empty groupName yields an empty map without any query; groupName.length is
		// also the group count that later decides whether an entry gets the fixed mask.
		if (groupName == null || groupName.length == 0) return tmpMap;

		// table
		QueryTable rssecuritygroup_solutions = new QueryTable(s[17],
			DataSourceUtils.createDBTableDataSource(s[26], s[17]), null, null, s[1]);
		QueryTable rsusergroup = new QueryTable(s[16], DataSourceUtils.createDBTableDataSource(s[26],
			s[16]), null, null, s[9]);
		QueryTable sms4_element = new QueryTable(s[3], DataSourceUtils.createDBTableDataSource(s[26], s[3]), null, null, ""); //$NON-NLS-1$
		QueryTable sms_element = new QueryTable(s[5], DataSourceUtils.createDBTableDataSource(s[26], s[5]), null, null, ""); //$NON-NLS-1$

		// columns
		QueryColumn rssecuritygroup_solutions_grppk = new QueryColumn(rssecuritygroup_solutions, s[8]);
		QueryColumn rssecuritygroup_solutions_seqno = new QueryColumn(rssecuritygroup_solutions, s[13]);
		QueryColumn rssecuritygroup_solutions_recid = new QueryColumn(rssecuritygroup_solutions, s[27]);
		QueryColumn rssecuritygroup_solutions_access = new QueryColumn(rssecuritygroup_solutions, s[7]);
		QueryColumn rsusergroup_grppk = new QueryColumn(rsusergroup, s[8]);
		QueryColumn rsusergroup_groupname = new QueryColumn(rsusergroup, s[10]);
		QueryColumn sms4_element_seqno = new QueryColumn(sms4_element, s[13]);
		QueryColumn sms4_element_parentid = new QueryColumn(sms4_element, s[0]);
		QueryColumn sms4_element_elementid = new QueryColumn(sms4_element, s[20]);
		QueryColumn sms_element_seqno = new QueryColumn(sms_element, s[13]);
		QueryColumn sms_element_pkey = new QueryColumn(sms_element, s[0]);
		QueryColumn sms_element_elementtype = new QueryColumn(sms_element, s[21]);

		// Element rows are queried only when solution ids are given; the menu query below always
		// runs.
		if (soluId.length > 0)
		{
			// query
			QuerySelect solution_elements_select = new QuerySelect(rssecuritygroup_solutions);
			// Column order here (element id, access, group key) is the order the loop reads as
			// row[0], row[1] and row[2].
			solution_elements_select.addColumn(sms4_element_elementid);
			solution_elements_select.addColumn(rssecuritygroup_solutions_access);
			solution_elements_select.addColumn(rssecuritygroup_solutions_grppk);
			// The loop treats each run of consecutive rows with equal element id as one element,
			// so row order matters; rows come back ordered by the seqno of
			// rssecuritygroup_solutions.
			solution_elements_select.addSort(new QuerySort(rssecuritygroup_solutions_seqno, true));
			solution_elements_select.addJoin(new QueryJoin(s[2], rssecuritygroup_solutions, rsusergroup, new CompareCondition(
				0, rsusergroup_grppk, rssecuritygroup_solutions_grppk), 0));
			solution_elements_select.addJoin(new QueryJoin(s[4], rssecuritygroup_solutions, sms4_element,
				new CompareCondition(0, sms4_element_seqno, rssecuritygroup_solutions_seqno), 0));
			AndCondition sms4JoinCondition = new AndCondition();
			sms4JoinCondition.addCondition(new CompareCondition(0, sms_element_pkey, sms4_element_parentid));
			sms4JoinCondition.addCondition(new CompareCondition(0, sms_element_seqno, sms4_element_seqno));
			solution_elements_select.addJoin(new QueryJoin(s[23], sms4_element, sms_element, sms4JoinCondition, 0));
			// Keeps only rows whose joined group name is one of groupName.
			solution_elements_select.addCondition(s[15], new SetCondition(
				0, new IQuerySelectValue[] { rsusergroup_groupname }, new Object[][] { groupName }, true));

			// Row 0 holds solution ids and row 1 group ids, and column i is one tuple matched
			// against recid and element type; soluId {5, 7} with groupId {1, 2} allows (5,1) and
			// (7,2).
			Object[][] soluKey = new Object[2][soluId.length];
			for (int i = 0; i < soluId.length; i++)
			{
				soluKey[0][i] = new Integer(soluId[i]);
				soluKey[1][i] = new Integer(groupId[i]);
			}
			solution_elements_select.addCondition(
				s[11], new SetCondition(0,
				new IQuerySelectValue[] { rssecuritygroup_solutions_recid, sms_element_elementtype }, soluKey, true));
			IDataSet relations = performQuery(serverName, null, solution_elements_select, false, 0, -1);
			UUID last = null;
			// create hashmap of element>UUID>access
			Set<Integer> accessCheck = new HashSet<Integer>();
			for (int i = 0; i < relations.getRowCount(); i++)
			{
				Object[] row = relations.getRow(i);
				UUID uuid = Utils.getAsUUID(row[0], true);
				int access = Utils.getAsInteger(row[1]);
				int usg = Utils.getAsInteger(row[2]);
				// A change of element id closes the previous element's run.
				if (last != null && !uuid.equals(last))
				{
					// not every group of the user has an entry for this element, so it keeps full access
					if (accessCheck.size() < groupName.length)
					{
						// Example: groupName holds two names but only group 4 has rows for element
						// E, with access 1; accessCheck is {4}, size 1 is less than 2, so E maps
						// to 1 | 3 = 3.
						tmpMap.put(last, new Integer(Utils.getAsInteger(tmpMap.get(last)) | 3));
					}
					// Cleared only at a boundary, so each run collects every distinct group key
					// seen for one element.
					accessCheck.clear();
				}
				accessCheck.add(new Integer(usg));
				// Rights from several groups combine by OR, so any group granting a bit grants it:
				// access 1 and 2 give 3. A key that shows up again in a later run keeps
				// accumulating in the map.
				tmpMap.put(uuid, new Integer(Utils.getAsInteger(tmpMap.get(uuid)) | access));
				last = uuid;
			}
			// The last run has no following boundary, so it is closed here; last is null only when
			// no rows came back.
			if (accessCheck.size() < groupName.length && last != null)
			{
				tmpMap.put(last, new Integer(Utils.getAsInteger(tmpMap.get(last)) | 3));
			}
		}

		QueryTable rsmenu = new QueryTable(s[12], DataSourceUtils.createDBTableDataSource(s[26],
			s[12]), null, null, s[14]);
		QueryColumn rmenu_itemid = new QueryColumn(rsmenu, s[19]);
		QueryColumn rmenu_text = new QueryColumn(rsmenu, s[22]);
		QueryColumn rmenu_type = new QueryColumn(rsmenu, s[25]);
		QueryColumn rmenu_seqno = new QueryColumn(rsmenu, s[6]);
		// Menu access is read from column s[18] of rssecuritygroup_solutions, not the column used
		// for element access.
		QueryColumn rsmenu_access = new QueryColumn(rssecuritygroup_solutions, s[18]);

		QuerySelect menuSelect = new QuerySelect(rssecuritygroup_solutions);
		menuSelect.addColumn(rmenu_itemid);
		menuSelect.addColumn(rmenu_text);
		menuSelect.addColumn(rmenu_type);
		menuSelect.addColumn(rsmenu_access);
		menuSelect.addColumn(rssecuritygroup_solutions_grppk);
		menuSelect.addSort(new QuerySort(rssecuritygroup_solutions_seqno, true));
		menuSelect.addJoin(new QueryJoin(s[2], rssecuritygroup_solutions, rsusergroup, new CompareCondition(
			0, rsusergroup_grppk, rssecuritygroup_solutions_grppk), 0));
		menuSelect.addJoin(new QueryJoin(s[24], rssecuritygroup_solutions, rsmenu, new CompareCondition(
			0, rmenu_seqno, rssecuritygroup_solutions_seqno), 0));
		menuSelect.addCondition(s[15],
			new SetCondition(0, new IQuerySelectValue[] { rsusergroup_groupname }, new Object[][] { groupName }, true));
		// query
		IDataSet dmenus = performQuery(serverName, null, menuSelect, false, 0, -1);
		// create hashmap of element>UUID>access
		String last = null;
		// A fresh set, since the element loop's set exists only inside its own block.
		Set<Integer> accessCheck = new HashSet<Integer>();
		for (int i = 0; i < dmenus.getRowCount(); i++)
		{
			Object[] row = dmenus.getRow(i);
			// Menu entries are keyed by a dot-qualified string built from item id, text and type.
			String uuid = Utils.getDotQualitfied(new Object[] { row[0], row[1], row[2] });
			int access = Utils.getAsInteger(row[3]);
			int usg = Utils.getAsInteger(row[4]);
			if (last != null && !uuid.equals(last))
			{
				if (accessCheck.size() < groupName.length)
				{
					// Same rule as for elements, but an uncovered menu entry gets 15 rather than
					// 3: two names, one covering group, access 4 gives 4 | 15 = 15.
					tmpMap.put(last, new Integer(Utils.getAsInteger(tmpMap.get(last)) | 15));
				}
				accessCheck.clear();
			}
			accessCheck.add(new Integer(usg));
			tmpMap.put(uuid, new Integer(Utils.getAsInteger(tmpMap.get(uuid)) | access));
			last = uuid;
		}
		if (accessCheck.size() < groupName.length && last != null)
		{
			tmpMap.put(last, new Integer(Utils.getAsInteger(tmpMap.get(last)) | 15));
		}
		return tmpMap;
	}

	/**
	 * Writes only when both group and form keys were found; element_pk is passed on even when the
	 * lookup returned -1. rights must be non-null because intValue is called on it.
	 */
	@Override
	public void setFormSecurityAccess(String serverName, String groupName, Integer rights, UUID formid, String elementName) throws PritaliaException
	{
		checkRepositoryAccess(serverName, null);
		int usergroup_pk = getGroupId(serverName, groupName);
		int form_pk = getFormIdByUuid(serverName, formid.toString());
		int element_pk = getIdByName(serverName, elementName);

		if (usergroup_pk > -1 && form_pk > -1)
		{
			SQLStatement stat = null;

			// Rights of 3, the same mask getSecurityAccess ORs in for uncovered elements, run the
			// s[30] statement with no existence check.
			if (rights.intValue() == 3)
			{
				stat = new SQLStatement(1, s[26], s[17], null, new QueryCustomUpdate(
					s[30], new Object[] { new Integer(usergroup_pk), new Integer(form_pk), new Integer(element_pk) }));
			}
			else
			{
				// Fetches at most one row; exactly one row means an entry exists for the group,
				// form and element triple.
				IDataSet dataSet = performQuery(
					serverName,
					null,
					new QueryCustomSelect(s[34], new Object[] { new Integer(usergroup_pk), new Integer(form_pk), new Integer(element_pk) }),
					false, 0, 1);
				if (dataSet.getRowCount() == 1)
				{ //update
					stat = new SQLStatement(3, s[26], s[17], null, new QueryCustomUpdate(
						s[33], new Object[] { rights, new Integer(usergroup_pk), new Integer(form_pk), new Integer(element_pk) }));
				}
				else
				{ //insert
					// The new row key comes from the repository sequence for s[17] and s[32]; the
					// result must be a Number, and only its int value is stored.
					Number grpNumber = (Number) ((IDataServerInternal) server).getNextRepositorySequence(s[17], s[32], -1);
					stat = new SQLStatement(
						2,
						s[26],
						s[17],
						null,
						new QueryCustomUpdate(
							s[31],
							new Object[] { new Integer(grpNumber.intValue()), rights, new Integer(usergroup_pk), new Integer(form_pk),
								new Integer(element_pk) }));
				}
			}
			// stat is always assigned by this point, because each branch above sets it.
			performUpdate(serverName, stat);
		}
	}

	/**
	 * Returns the first column of the single matching row, or -1 when no row matches; that column
	 * must hold an Integer or the cast throws ClassCastException.
	 */
	private int getIdByName(String serverName, String portletName) throws PritaliaException
	{
		IDataSet pkDataset = performQuery(serverName, null, new QueryCustomSelect(s[35],
			new Object[] { portletName }), false, 0, 1);
		int element_pk = -1;
		if (pkDataset.getRowCount() == 1)
		{
			element_pk = ((Integer) pkDataset.getRow(0)[0]).intValue();
		}
		return element_pk;
	}

	/**
	 * Same lookup as getIdByName, using s[29] and the UUID string; -1 makes setFormSecurityAccess
	 * skip the write.
	 */
	private int getFormIdByUuid(String serverName, String formid) throws PritaliaException
	{
		IDataSet pkDataset = performQuery(serverName, null, new QueryCustomSelect(s[29],
			new Object[] { formid }), false, 0, 1);
		int form_pk = -1;
		if (pkDataset.getRowCount() == 1)
		{
			form_pk = ((Integer) pkDataset.getRow(0)[0]).intValue();
		}
		return form_pk;
	}

	/**
	 * Same three-way write as setFormSecurityAccess, keyed by group and by a table key found from
	 * the solution, table and foundset names; here 15 is the value that skips the lookup.
	 */
	@Override
	public void setTableSecurityAccess(String serverName, String groupName, Integer rights, String soluName, String tablename, String foundsetDefinitionName)
		throws PritaliaException
	{

		checkRepositoryAccess(serverName, null);
		int usergroup_pk = getGroupId(serverName, groupName);
		int findefu_pk = getTableId(serverName, soluName, tablename, foundsetDefinitionName);

		if (usergroup_pk > -1 && findefu_pk > -1)
		{
			SQLStatement stat = null;

			if (rights.intValue() == 15)
			{
				stat = new SQLStatement(1, s[26], s[17], null, new QueryCustomUpdate(
					s[37], new Object[] { new Integer(usergroup_pk), new Integer(findefu_pk) }));
			}
			else
			{
				IDataSet dataSet = performQuery(serverName, null, new QueryCustomSelect(s[39],
					new Object[] { new Integer(usergroup_pk), new Integer(findefu_pk) }), false, 0, 1);
				if (dataSet.getRowCount() == 1)
				{ //update
					stat = new SQLStatement(3, s[26], s[17], null, new QueryCustomUpdate(
						s[36], new Object[] { rights, new Integer(usergroup_pk), new Integer(findefu_pk) }));
				}
				else
				{ //insert
					// Called with the same arguments as the form insert in setFormSecurityAccess.
					Number grpTableNumber = (Number) ((IDataServerInternal) server).getNextRepositorySequence(s[17], s[32], -1);
					// The first parameter is the constant -1, ahead of the sequence key, rights,
					// group key and table key.
					stat = new SQLStatement(2, s[26], s[17], null, new QueryCustomUpdate(
						s[38], new Object[] { new Integer(-1), new Integer(grpTableNumber.intValue()), rights, new Integer(usergroup_pk),
							new Integer(findefu_pk) }));
				}
			}
			performUpdate(serverName, stat);
		}
	}

	/**
	 * Returns -1 unless a row matches all three names; its first column must be an Integer.
	 */
	private int getTableId(String serverName, String soluName, String tablename, String foundsetDefinitionName) throws PritaliaException
	{
		IDataSet pkDataset = performQuery(serverName, null, new QueryCustomSelect(s[28], new Object[] { soluName, tablename,
			foundsetDefinitionName }), false, 0, 1);
		int element_pk = -1;
		if (pkDataset.getRowCount() == 1)
		{
			element_pk = ((Integer) pkDataset.getRow(0)[0]).intValue();
		}
		return element_pk;
	}

	/**
	 * Holds every name and SQL text passed to the query builders above, indexed by position; the
	 * static initializer fills it once, when the class is initialized.
	 */
	private static final String[] s;

	static
	{
		// literals are stored encoded with a repeating XOR key
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		// The arrays have equal length, so each index used above reads the decoded entry at that
		// same index.
		s = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			s[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5; applying it twice restores
	 * the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles through 56, 79, 39, 71, 64; for example index 6 gives 6 % 5 = 1, so
			// key 79.
			switch (i % 5)
			{
				case 0 :
					key = 56;
					break;
				case 1 :
					key = 79;
					break;
				case 2 :
					key = 39;
					break;
				case 3 :
					key = 71;
					break;
				default :
					key = 64;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the canonical String instance, so equal decoded entries share one
		// object.
		return new String(chars).intern();
	}

}
