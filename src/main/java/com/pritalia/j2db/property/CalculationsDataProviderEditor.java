package com.pritalia.j2db.property;

import com.pritalia.j2db.develop.property.PersistComboBoxEditor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks a calculation of the solution by name.
 */
public class CalculationsDataProviderEditor extends PersistComboBoxEditor
{
	public CalculationsDataProviderEditor()
	{
		super(IRepository.SCRIPTCALCULATIONS, true);
	}
}
