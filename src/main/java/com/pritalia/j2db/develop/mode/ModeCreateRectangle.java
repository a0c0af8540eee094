package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates a rectangle on the form open in the editor.
 */
public class ModeCreateRectangle extends ModeCreateFigure
{
	public ModeCreateRectangle(Editor e)
	{
		super(e, IRepository.RECTSHAPES);
	}
}
