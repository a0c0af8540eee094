package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the form that controls a component, by element id.
 */
public class ControllerEditor extends PersistComboBoxEditor
{
	public ControllerEditor()
	{
		super(IRepository.FORMS, false);
	}
}
