package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.IRepository;

/**
 * Creates an image label (its image is chosen in the property view) on the form open in the editor.
 */
public class ModeCreateImageDisplay extends ModeCreateFigure
{
	public ModeCreateImageDisplay(Editor e)
	{
		super(e, IRepository.GRAPHICALCOMPONENTS);
	}
}
