package com.pritalia.j2db.develop;

import com.pritalia.j2db.develop.property.PersistComboBoxEditor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the value list of a field, by element id.
 */
public class ValueListEditor extends PersistComboBoxEditor
{
	public ValueListEditor()
	{
		super(IRepository.VALUELISTS, false);
	}
}
