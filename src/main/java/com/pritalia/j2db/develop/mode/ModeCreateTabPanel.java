package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates a tab panel on the form open in the editor.
 */
public class ModeCreateTabPanel extends ModeCreateFigure
{
	public ModeCreateTabPanel(Editor e)
	{
		super(e, IRepository.TABPANELS);
	}
}
