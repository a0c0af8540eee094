package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates a text label on the form open in the editor.
 */
public class ModeCreateTextDisplay extends ModeCreateFigure
{
	public ModeCreateTextDisplay(Editor e)
	{
		super(e, IRepository.GRAPHICALCOMPONENTS);
	}
}
