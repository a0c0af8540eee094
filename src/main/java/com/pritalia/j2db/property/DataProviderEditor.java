package com.pritalia.j2db.property;

import com.pritalia.j2db.develop.property.PersistComboBoxEditor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the data provider of a field by name: a variable, an aggregate or a calculation of the solution.
 */
public class DataProviderEditor extends PersistComboBoxEditor
{
	public DataProviderEditor()
	{
		// sorted type ids
		super(new int[] { IRepository.SCRIPTVARIABLES, IRepository.AGGREGATEVARIABLES, IRepository.SCRIPTCALCULATIONS }, true);
	}
}
