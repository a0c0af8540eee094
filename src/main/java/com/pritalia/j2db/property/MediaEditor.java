package com.pritalia.j2db.property;

import com.pritalia.j2db.develop.property.PersistComboBoxEditor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Picks an image of the solution's media, by element id.
 */
public class MediaEditor extends PersistComboBoxEditor
{
	public MediaEditor()
	{
		super(IRepository.MEDIA, false);
	}
}
