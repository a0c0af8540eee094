package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the method a component or form calls, by element id.
 */
public class MethodEditor extends PersistComboBoxEditor
{
	public MethodEditor()
	{
		super(IRepository.METHODS, false);
	}
}
