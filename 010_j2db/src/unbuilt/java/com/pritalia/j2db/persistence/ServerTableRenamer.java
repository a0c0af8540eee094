/*
 * Moves server and table references across a persist tree as an IPersistVisitor. Each visited
 * Form, Relation, TableNode or ValueList is checked: a reference whose server name equals the
 * server filter, and whose table name equals the table filter when one is given, gets the new
 * server name. When there is a table filter, it also gets the new table name. Other persist types
 * pass through untouched, and a null server filter matches nothing.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;

public class ServerTableRenamer implements IPersistVisitor
{
	private final String serverFilter;
	private final String tableFilter;
	private final String newServer;
	private final String newTable;


	public ServerTableRenamer(String server, String table, String newServer, String newTable)
	{
		this.serverFilter = server;
		this.tableFilter = table;
		this.newServer = newServer;
		this.newTable = newTable;
	}

	/**
	 * Any exception from rename is handed to Debug.error and traversal still continues, so one
	 * failing persist does not stop the rest of the tree from being visited.
	 */
	public Object visit(IPersist o)
	{
		try
		{
			rename(o);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	private void rename(IPersist o) throws RepositoryException, RemoteException
	{
		// Forms
		if (o instanceof Form)
		{
			Form form = (Form)o;
			String[] serverTable = new String[]{ form.getServerName(), form.getTableName() };
			// Example: filter ("crm", "orders") with new ("crm2", "sales") turns crm/orders into
			// crm2/sales and leaves crm/items alone; with a null table filter, crm/items becomes
			// crm2/items, its table name kept.
			if (serverFilter != null && serverFilter.equals(serverTable[0]) && (tableFilter == null || tableFilter.equals(serverTable[1])))
			{
				form.setServerName(newServer);
				if(tableFilter != null) form.setTableName(newTable);
			}
		}

		// Relations
		else if (o instanceof Relation)
		{
			Relation relation = (Relation)o;
			// The primary and foreign sides are checked separately, so a relation with both sides
			// matching has both rewritten, and a side whose server object is null is skipped
			// without comparing names.
			if (relation.getPrimaryServer() != null)
			{
				String[] serverTable = new String[]{ relation.getPrimaryServerName(), relation.getPrimaryTableName() };
				if (serverFilter != null && serverFilter.equals(serverTable[0]) && (tableFilter == null || tableFilter.equals(serverTable[1])))
				{
					relation.setPrimaryServerName(newServer);
					if(tableFilter != null) relation.setPrimaryTableName(newTable);
				}
			}
			if (relation.getForeignServer() != null)
			{
				String[] serverTable = new String[]{ relation.getForeignServerName(), relation.getForeignTableName() };
				if (serverFilter != null && serverFilter.equals(serverTable[0]) && (tableFilter == null || tableFilter.equals(serverTable[1])))
				{
					relation.setForeignServerName(newServer);
					if(tableFilter != null) relation.setForeignTableName(newTable);
				}
			}
		}

		// TableNodes
		else if (o instanceof TableNode)
		{
			TableNode table = (TableNode)o;
			String[] serverTable = new String[]{ table.getServerName(), table.getTableName() };
			if (serverFilter != null && serverFilter.equals(serverTable[0]) && (tableFilter == null || tableFilter.equals(serverTable[1])))
			{
				table.setServerName(newServer);
				if(tableFilter != null) table.setTableName(newTable);
			}
		}
		
		// ValueLists
		else if (o instanceof ValueList)
		{
			ValueList list = (ValueList)o;
			String[] serverTable = new String[]{ list.getServerName(), list.getTableName() };
			if (serverFilter != null && serverFilter.equals(serverTable[0]) && (tableFilter == null || tableFilter.equals(serverTable[1])))
			{
				list.setServerName(newServer);
				if(tableFilter != null) list.setTableName(newTable);
			}
		}
	}
}
