/*
 * Manages per-group security records: it deletes a group with three statements inside one
 * transaction, computes access masks per element from two sorted joined selects, and inserts,
 * updates or deletes a group's access row for a form or a table. Every table name, column name,
 * alias and SQL text comes from the static stringTable, which the class initializer fills before
 * any method can run. The methods delegate client checks, group lookup, selects and updates to the
 * inherited checkClientAccess, getGroupId, performSelect and performUpdates.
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
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserManager extends ServerUserManager
{
	public UserManager(IDataServer server)
	{
		super(server);
	}

	/**
	 * Delete a group.
	 * 
	 * @param clientId the client id
	 * @param groupId the group ID
	 * @return true if operation succeeded, false otherwise
	 * @throws PritaliaException
	 */
	@Override
	public boolean deleteGroup(String clientId, int groupId) throws PritaliaException
	{
		// A negative id returns false before the client check and before any connection is opened.
		if (groupId < 0)
		{
			return false;
		}

		checkClientAccess(clientId, null);

		// ok and transactionStarted tell the finally block whether to roll back: only when a
		// transaction was begun and commit did not complete.
		boolean ok = false;
		boolean transactionStarted = false;
		DatabaseServer admin = null;
		TransactionConnection conn = null;
		try
		{
			// The server is looked up by stringTable[3], the same name given as the server of
			// every SQLStatement below.
			admin = (DatabaseServer)((IDataServerInternal)server).getServerManager().getServer(stringTable[3]);
			conn = admin.getTransactionConnection();
			conn.startTransaction();
			transactionStarted = true;
			// 1 = delete action
			performUpdates(clientId, new SQLStatement(1, stringTable[3], stringTable[33], null, null, new QueryCustomUpdate(
				stringTable[36], new Object[] { new Integer(groupId), stringTable[38] }), null));
			// The three statements are issued in this order after startTransaction. Any exception
			// from one of them skips commit, so the finally block rolls back.
			performUpdates(clientId, new SQLStatement(1, stringTable[3], stringTable[39], null, null, new QueryCustomUpdate(
				stringTable[37], new Object[] { new Integer(groupId) }), null));
			performUpdates(clientId, new SQLStatement(1, stringTable[3], stringTable[8], null, null, new QueryCustomUpdate(
				stringTable[35], new Object[] { new Integer(groupId) }), null));
			conn.commit();
			ok = true;
		}
		catch (SQLException e)
		{
			// The SQLException is wrapped, and the finally block still rolls back and closes the
			// connection.
			throw new RepositoryException(e);
		}
		finally
		{
			if (conn != null)
			{
				// If getTransactionConnection failed, conn is null, and nothing is rolled back or
				// closed.
				if ((!ok) && (transactionStarted))
				{
					Utils.rollback(conn);
				}
				Utils.closeConnection(conn);
			}
		}

		// Every exception propagates, so reaching this line means commit returned and ok is true.
		// A false result comes only from the negative-id check.
		return ok;
	}

	/**
	 * Retrieve security access masks for a set of security class names.
	 * 
	 * @param clientId the client id
	 * @param groupIds group IDs of groups to check
	 * @param accessMasks access masks of groups to check
	 * @param securityClassNames the security class names
	 * @return a map of access masks, keyed by element UUID or by dot-qualified object name
	 * @throws PritaliaException
	 */
	@Override
	public Map<Object, Integer> getSecurityAccess(String clientId, int[] groupIds, int[] accessMasks, String[] securityClassNames) throws PritaliaException
	{
		Map<Object, Integer> retMap = new HashMap<Object, Integer>();
		// A null or empty name array returns an empty map without running either query.
		if (securityClassNames == null || securityClassNames.length == 0) return retMap;

		QueryTable sstTable = new QueryTable(stringTable[8], DataSourceUtils.createDBTableDataSource(stringTable[3], stringTable[8]), null, null,
			stringTable[12], true);
		QueryTable ggTable = new QueryTable(stringTable[33], DataSourceUtils.createDBTableDataSource(stringTable[3], stringTable[33]), null, null,
			stringTable[20], true);

		QueryTable formTable = new QueryTable(stringTable[21], DataSourceUtils.createDBTableDataSource(stringTable[3], stringTable[21]), null, null, "", true); //$NON-NLS-1$
		QueryTable tableTable = new QueryTable(stringTable[25], DataSourceUtils.createDBTableDataSource(stringTable[3], stringTable[25]), null, null, "", true); //$NON-NLS-1$

		QueryColumn scn = new QueryColumn(sstTable, stringTable[34]);
		QueryColumn elementUuid = new QueryColumn(sstTable, stringTable[31]);
		QueryColumn groupAccess = new QueryColumn(sstTable, stringTable[30]);
		QueryColumn assign = new QueryColumn(sstTable, stringTable[17]);

		QueryColumn scn_LU = new QueryColumn(ggTable, stringTable[34]);
		QueryColumn groupID_LU = new QueryColumn(ggTable, stringTable[14]);

		QueryColumn formTable_elementUUID = new QueryColumn(formTable, stringTable[31]);
		QueryColumn tableParentUUID = new QueryColumn(formTable, stringTable[16]);
		QueryColumn tableUUID = new QueryColumn(formTable, stringTable[24]);

		QueryColumn tableTable_elementUUID = new QueryColumn(tableTable, stringTable[31]);
		QueryColumn tableTable_parentUUID = new QueryColumn(tableTable, stringTable[16]);
		QueryColumn column_tableId = new QueryColumn(tableTable, stringTable[32]);

		// The first pass needs accessMasks to have at least groupIds.length entries, because both
		// arrays are read with the same index.
		if (groupIds.length > 0)
		{
			// The third selected column, scn, is read into groupID in the loop below. The sort on
			// element UUID keeps all rows of one element adjacent, and the grouping loop depends
			// on that.
			QuerySelect normalQuerySelect = new QuerySelect(sstTable);
			normalQuerySelect.addColumn(tableUUID);
			normalQuerySelect.addColumn(assign);
			normalQuerySelect.addColumn(scn);

			normalQuerySelect.addSort(new QuerySort(elementUuid, true));

			normalQuerySelect.addJoin(new QueryJoin(stringTable[29], sstTable, ggTable, new CompareCondition(0,
				scn_LU, scn), 0));
			normalQuerySelect.addJoin(new QueryJoin(stringTable[18], sstTable, formTable, new CompareCondition(0,
				formTable_elementUUID, elementUuid), 0));

			AndCondition c = new AndCondition();
			c.addCondition(new CompareCondition(0, tableTable_parentUUID, tableParentUUID));
			c.addCondition(new CompareCondition(0, tableTable_elementUUID, formTable_elementUUID));
			normalQuerySelect.addJoin(new QueryJoin(stringTable[22], formTable, tableTable, c, 0));
			normalQuerySelect.addCondition(stringTable[23], new SetCondition(0, new IQuerySelectValue[] { groupID_LU },
				new Object[][] { securityClassNames }, true));

			// Two parallel rows pair groupIds[i] with accessMasks[i], and the SetCondition matches
			// them against (groupAccess, column_tableId).
			Object[][] groupIDsWithAM = new Object[][] { new Object[groupIds.length], // groupIDs
				new Object[groupIds.length] // accessMasks
			};
			for (int i = 0; i < groupIds.length; i++)
			{
				groupIDsWithAM[0][i] = new Integer(groupIds[i]);
				groupIDsWithAM[1][i] = new Integer(accessMasks[i]);
			}
			normalQuerySelect.addCondition(stringTable[13], new SetCondition(0, new IQuerySelectValue[] { groupAccess,
				column_tableId }, groupIDsWithAM, true));

			IDataSet normalDS = performSelect(clientId, null, normalQuerySelect, false, 0, -1);
			// Walks the sorted rows and collects the distinct third-column values of the current
			// element. A change of UUID closes the previous element.
			UUID currentElementUUID = null;
			Set statesPerElement = new HashSet();
			for (int i = 0; i < normalDS.getRowCount(); i++)
			{
				Object[] row = normalDS.getRow(i);

				UUID elementUUID = Utils.getAsUUID(row[0], true);
				int assignment = Utils.getAsInteger(row[1]);
				int groupID = Utils.getAsInteger(row[2]);
				if (currentElementUUID != null && !elementUUID.equals(currentElementUUID))
				{
					// register the previous element
					if (statesPerElement.size() < securityClassNames.length)
					{
						// If the element had fewer distinct values than there are class names,
						// bits 3 are OR-ed in. Example: three class names and rows with values 7,
						// 7 and 9 give a set of size 2, so the mask gets | 3. The duplicate 7
						// counts once.
						retMap.put(currentElementUUID, new Integer(Utils.getAsInteger(retMap.get(currentElementUUID)) | 3));
					}
					statesPerElement.clear();
				}
				statesPerElement.add(new Integer(groupID));
				// Masks from several rows of the same element are combined with OR, so no row can
				// clear a bit set by another row.
				retMap.put(elementUUID, new Integer(Utils.getAsInteger(retMap.get(elementUUID)) | assignment));
				currentElementUUID = elementUUID;
			}
			// Flushes the last element, which no UUID change closes. When there are no rows,
			// currentElementUUID stays null and nothing is added.
			if (statesPerElement.size() < securityClassNames.length && currentElementUUID != null)
			{
				retMap.put(currentElementUUID, new Integer(Utils.getAsInteger(retMap.get(currentElementUUID)) | 3));
			}
		}

		// The second pass runs whether or not groupIds is empty, and it adds to the same retMap.
		QueryTable sutTable = new QueryTable(stringTable[27], DataSourceUtils.createDBTableDataSource(stringTable[3], stringTable[27]), null, null, stringTable[19], true);

		QueryColumn allObjectsSCN = new QueryColumn(sutTable, stringTable[26]);
		QueryColumn allObjects_Object_LU = new QueryColumn(sutTable, stringTable[11]);
		QueryColumn allObjects_Object_Type = new QueryColumn(sutTable, stringTable[28]);
		QueryColumn allObjects_Object_Name = new QueryColumn(sutTable, stringTable[9]);
		QueryColumn sst_AND = new QueryColumn(sstTable, stringTable[10]);

		QuerySelect complexQuerySelect = new QuerySelect(sstTable);
		complexQuerySelect.addColumn(allObjectsSCN);
		complexQuerySelect.addColumn(allObjects_Object_LU);
		complexQuerySelect.addColumn(allObjects_Object_Type);
		complexQuerySelect.addColumn(sst_AND);
		complexQuerySelect.addColumn(scn);

		complexQuerySelect.addSort(new QuerySort(elementUuid, true));

		complexQuerySelect.addJoin(new QueryJoin(stringTable[29], sstTable, ggTable, new CompareCondition(0, scn_LU, scn),
			0));
		complexQuerySelect.addJoin(new QueryJoin(stringTable[15], sstTable, sutTable, new CompareCondition(0,
			allObjects_Object_Name, elementUuid), 0));

		complexQuerySelect.addCondition(stringTable[23], new SetCondition(0, new IQuerySelectValue[] { groupID_LU },
			new Object[][] { securityClassNames }, true));

		IDataSet complexDS = performSelect(clientId, null, complexQuerySelect, false, 0, -1);
		String currentElementIdString = null;
		Set statesPerElement = new HashSet();
		for (int i = 0; i < complexDS.getRowCount(); i++)
		{
			Object[] row = complexDS.getRow(i);

			// The key is the dot-qualified join of the first three columns, so entries from this
			// pass are keyed by String rather than by UUID.
			String elementIdString = Utils.getDotQualitfied(new Object[] { row[0], row[1], row[2] });
			int assignment = Utils.getAsInteger(row[3]);
			int groupID = Utils.getAsInteger(row[4]);
			if (currentElementIdString != null && !elementIdString.equals(currentElementIdString))
			{
				// register the previous element
				if (statesPerElement.size() < securityClassNames.length)
				{
					// Same grouping rule as the first pass, but missing states OR in 0xf, all four
					// low bits, instead of 3.
					retMap.put(currentElementIdString, new Integer(Utils.getAsInteger(retMap.get(currentElementIdString)) | 0xf));
				}
				statesPerElement.clear();
			}
			statesPerElement.add(new Integer(groupID));
			retMap.put(elementIdString, new Integer(Utils.getAsInteger(retMap.get(elementIdString)) | assignment));
			currentElementIdString = elementIdString;
		}
		if (statesPerElement.size() < securityClassNames.length && currentElementIdString != null)
		{
			retMap.put(currentElementIdString,
				new Integer(Utils.getAsInteger(retMap.get(currentElementIdString)) | 0xf));
		}

		return retMap;
	}

	/**
	 * Set security access for a form and field.
	 * 
	 * @param clientId the client id
	 * @param groupId the group
	 * @param assignIn the access bits
	 * @param uuid the form UUID
	 * @param formName the form name
	 */
	@Override
	public void setFormSecurityAccess(String clientId, String groupId, Integer assignIn, UUID uuid, String formName) throws PritaliaException
	{
		// uuid and assignIn must be non-null, because both are dereferenced without checks.
		checkClientAccess(clientId, null);
		int groupID = getGroupId(clientId, groupId);
		int formByID = getFormIdByUuid(clientId, uuid.toString());
		int formByName = getFormId(clientId, formName);
		// Nothing is written unless both the group and the form-by-UUID lookup succeed. formByName
		// is passed even when it is -1.
		if (groupID > -1 && formByID > -1)
		{
			SQLStatement statement;
			QueryCustomUpdate sqlForFormObject;
			// action types: 1 = delete, 2 = insert, 3 = update
			if (assignIn.intValue() == 3)
			{
				sqlForFormObject = new QueryCustomUpdate(stringTable[41], new Object[] { new Integer(groupID), new Integer(formByID), new Integer(formByName) });
				statement = new SQLStatement(1, stringTable[3], stringTable[8], null, sqlForFormObject);
			}
			else
			{
				//check if it is an update or an insert
				QueryCustomSelect selectForFormObject = new QueryCustomSelect(stringTable[43], new Object[] { new Integer(groupID), new Integer(formByID), new Integer(formByName) });
				// The lookup is capped at one row. Exactly one row means update (type 3), and
				// anything else means insert (type 2).
				if (performSelect(clientId, null, selectForFormObject, false, 0, 1).getRowCount() == 1)
				{
					sqlForFormObject = new QueryCustomUpdate(stringTable[42], new Object[] { assignIn, new Integer(groupID), new Integer(formByID), new Integer(
						formByName) });
					statement = new SQLStatement(3, stringTable[3], stringTable[8], null, sqlForFormObject);
				}
				else
				{
					// A sequence value is fetched only on the insert path and becomes the first
					// parameter of the insert.
					Number scn = (Number)((IDataServerInternal)server).getNextRepositorySequence(stringTable[8], stringTable[4], -1);
					sqlForFormObject = new QueryCustomUpdate(stringTable[40], new Object[] { new Integer(scn.intValue()), assignIn, new Integer(groupID),
						new Integer(formByID), new Integer(formByName) });
					statement = new SQLStatement(2, stringTable[3], stringTable[8], null, sqlForFormObject);
				}
			}
			performUpdates(clientId, statement);
		}
	}

	/**
	 * The first column must come back as an Integer, or the cast throws. Zero rows return -1.
	 */
	private int getFormId(String clientId, String formName) throws PritaliaException
	{
		QueryCustomSelect sql = new QueryCustomSelect(stringTable[0], new Object[] { formName });
		IDataSet ds = performSelect(clientId, null, sql, false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			Object[] row = ds.getRow(0);
			return ((Integer)row[0]).intValue();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * retrieve form id
	 * 
	 * @param clientId the client id
	 * @param uuid the form UUID
	 * @return the form ID, or -1 if not found
	 * @throws PritaliaException
	 */
	private int getFormIdByUuid(String clientId, String uuid) throws PritaliaException
	{
		QueryCustomSelect sql = new QueryCustomSelect(stringTable[44], new Object[] { uuid });
		IDataSet ds = performSelect(clientId, null, sql, false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			Object[] row = ds.getRow(0);
			return ((Integer)row[0]).intValue();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * set security access for a table
	 * 
	 * @param clientId the client id
	 * @param groupId the group
	 * @param assignIn the access bits
	 * @param serverName the server name
	 * @param tableName the table name
	 * @param dataSource the datasource
	 * @throws PritaliaException
	 */
	@Override
	public void setTableSecurityAccess(String clientId, String groupId, Integer assignIn, String serverName, String tableName, String dataSource)
		throws PritaliaException
	{
		checkClientAccess(clientId, null);
		int groupID = getGroupId(clientId, groupId);
		int column_tableIdID = getTableId(clientId, serverName, tableName, dataSource);
		// Both the group and the table must resolve to ids of 0 or more. Otherwise the method
		// returns silently.
		if (groupID > -1 && column_tableIdID > -1)
		{
			SQLStatement statement;
			QueryCustomUpdate tableObject;
			// action types: 1 = delete, 2 = insert, 3 = update
			if (assignIn.intValue() == 15)
			{
				tableObject = new QueryCustomUpdate(stringTable[5], new Object[] { new Integer(groupID), new Integer(column_tableIdID) });
				statement = new SQLStatement(1, stringTable[3], stringTable[8], null, tableObject);
			}
			else
			{
				//check if it is an update or an insert
				QueryCustomSelect selectTableObject = new QueryCustomSelect(stringTable[7], new Object[] { new Integer(groupID), new Integer(column_tableIdID) });
				if (performSelect(clientId, null, selectTableObject, false, 0, 1).getRowCount() == 1)
				{
					tableObject = new QueryCustomUpdate(stringTable[2], new Object[] { assignIn, new Integer(groupID), new Integer(column_tableIdID) });
					statement = new SQLStatement(3, stringTable[3], stringTable[8], null, tableObject);
				}
				else
				{
					// On insert, the parameters are -1, then the new sequence value, then the
					// access bits, the group id and the table id, in that order.
					Number scn = (Number)((IDataServerInternal)server).getNextRepositorySequence(stringTable[8], stringTable[4], -1);
					tableObject = new QueryCustomUpdate(stringTable[6], new Object[] { new Integer(-1), new Integer(scn.intValue()), assignIn, new Integer(
						groupID), new Integer(column_tableIdID) });
					statement = new SQLStatement(2, stringTable[3], stringTable[8], null, tableObject);
				}
			}
			performUpdates(clientId, statement);
		}
	}

	/**
	 * Get the table id
	 * 
	 * @param clientId the client id
	 * @param serverName the server name
	 * @param tableName the table name
	 * @param dataSource the datasource
	 * @return the table id, or -1 if not found
	 * @throws PritaliaException
	 */
	private int getTableId(String clientId, String serverName, String tableName, String dataSource) throws PritaliaException
	{
		// Server name, table name and data source together select the row. Only the first row is
		// fetched, and a missing row gives -1.
		QueryCustomSelect sql = new QueryCustomSelect(stringTable[1], new Object[] { serverName, tableName, dataSource });
		IDataSet ds = performSelect(clientId, null, sql, false, 0, 1);
		if (ds.getRowCount() == 1)
		{
			Object[] row = ds.getRow(0);
			return ((Integer)row[0]).intValue();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Decoded string constants.
	 */
	private static final String[] stringTable;

	/**
	 * Decodes the string constants by xor-ing each character with a key that cycles every 5 positions.
	 */
	static
	{
		// The array holds 45 entries because the methods index stringTable from 0 through 44.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		String[] t = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] ca = encoded[n].toCharArray();
			for (int i = 0; i < ca.length; i++)
			{
				// Each entry is decoded on its own, and the key restarts at position 0 for every
				// string.
				ca[i] = (char)(ca[i] ^ ((i % 5 == 0) ? 22 : (i % 5 == 1) ? 81 : (i % 5 == 2) ? 76 : (i % 5 == 3) ? 83 : 84));
			}
			t[n] = (new String(ca)).intern(); // keep only one copy of each String
		}
		// stringTable is assigned only after every entry is decoded, so no method sees a partly
		// filled table.
		stringTable = t;
	}
}
