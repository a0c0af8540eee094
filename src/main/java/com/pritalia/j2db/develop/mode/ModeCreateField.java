package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates a data field on the form open in the editor.
 */
public class ModeCreateField extends ModeCreateFigure
{
	public ModeCreateField(Editor e)
	{
		super(e, IRepository.FIELDS);
	}
}
