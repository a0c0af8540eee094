package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates a portal (the related records list) on the form open in the editor.
 */
public class ModeCreatePortal extends ModeCreateFigure
{
	public ModeCreatePortal(Editor e)
	{
		super(e, IRepository.PORTALS);
	}
}
