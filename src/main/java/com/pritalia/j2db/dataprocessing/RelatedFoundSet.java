package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.IServiceProvider;
import com.pritalia.j2db.J2DBGlobals;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RelationItem;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table related to one record: those whose foreign key columns hold the record's key values (given as parameters).
 */
public class RelatedFoundSet extends FoundSet
{
	private final String[] foreignColumns;
	private final Object[] keyValues;

	public RelatedFoundSet(FoundSetManager fsm, Table table, String[] foreignColumns, Object[] keyValues)
	{
		super(fsm, table);
		this.foreignColumns = foreignColumns;
		this.keyValues = keyValues;
	}

	/**
	 * The rows of the relation's foreign table whose foreign columns hold the record's values of the relation's primary data providers, loaded
	 * in the order of the sort columns (null: as they come). The relation is one of the solution of the client that runs this thread (its
	 * thread pool's); null when there is no such relation or its foreign table is not found (one the client shows, or its repository's).
	 */
	static RelatedFoundSet createRelatedFoundSet(IRecord record, String relationName, List sortColumns)
	{
		IServiceProvider provider = J2DBGlobals.getServiceProvider();
		Solution solution = provider instanceof IApplication ? ((IApplication)provider).getSolution() : null;
		Relation relation = solution == null ? null : new FlattenedSolution(solution).getRelation(relationName);
		try
		{
			if (relation == null) return null;
			FoundSetManager fsm = record.getParentFoundSet().getFoundSetManager();
			// the foreign table as the client shows it, else from the repository's server
			String[] names = DataSourceUtils.getDBServernameTablename(relation.getForeignDataSource());
			Table foreignTable = names == null ? null : fsm.getTable(names[0] + '/' + names[1]);
			if (foreignTable == null) foreignTable = relation.getForeignTable();
			if (foreignTable == null) return null;
			List<String> foreignColumns = new ArrayList<String>();
			List<Object> keyValues = new ArrayList<Object>();
			for (IPersist p : relation.getAllObjectsAsList())
			{
				if (!(p instanceof RelationItem)) continue;
				RelationItem item = (RelationItem)p;
				foreignColumns.add((String)item.getProperty(StaticContentSpecLoader.PROPERTY_FOREIGNCOLUMNNAME.getPropertyName()));
				keyValues.add(record.getValue((String)item.getProperty(StaticContentSpecLoader.PROPERTY_PRIMARYDATAPROVIDERID.getPropertyName())));
			}
			RelatedFoundSet related = new RelatedFoundSet(fsm, foreignTable, foreignColumns.toArray(new String[foreignColumns.size()]), keyValues.toArray());
			if (sortColumns != null) related.sort(sortColumns, true);
			related.loadAllRecords();
			return related;
		}
		catch (Exception e)
		{
			Debug.error(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String getWhereClause()
	{
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < foreignColumns.length; i++)
		{
			where.append(i == 0 ? " where " : " and ").append(foreignColumns[i]).append(" = ?");
		}
		return where.toString();
	}

	@Override
	protected Object[] getWhereArguments()
	{
		return keyValues;
	}
}
