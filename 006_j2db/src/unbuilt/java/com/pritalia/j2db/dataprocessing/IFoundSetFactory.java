/*
 * Declares three ways to build an IFoundSetInternal, each given an IFoundSetManagerInternal and a
 * TableDefinition and each able to throw PritaliaException: one from the table alone, two tied to
 * a parent record and relation name.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.util.PritaliaException;

import java.util.List;

public interface IFoundSetFactory
{
	public IFoundSetInternal createFoundSet(IFoundSetManagerInternal factory, TableDefinition tableDef, List rowClick) throws PritaliaException;

	/**
	 * Unlike createRelatedFindFoundSet, this also receives an IDataSet, separate QuerySelect
	 * values for the selection and pks, and the parent's row data.
	 */
	public IFoundSetInternal createRelatedFoundSet(IDataSet dataSet, QuerySelect sqlSelect, IFoundSetManagerInternal factory, IRecordInternal parent,
		String relationName, TableDefinition definition, List relationPK, QuerySelect pks, IDataSet parentRowClick) throws PritaliaException;

	public IFoundSetInternal createRelatedFindFoundSet(IFoundSetManagerInternal factory, IRecordInternal parent, String relationName, TableDefinition definition)
		throws PritaliaException;
}
