package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks the relation of a portal, by name.
 */
public class RelationEditor extends PersistComboBoxEditor
{
	public RelationEditor()
	{
		super(IRepository.RELATIONS, true);
	}
}
