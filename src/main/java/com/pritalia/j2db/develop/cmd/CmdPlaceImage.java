package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.mode.ModeCreateImageDisplay;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Sets the designer to place an image label on the open form.
 */
public class CmdPlaceImage extends DeveloperCmd
{
	public CmdPlaceImage(J2DBDeveloper developer)
	{
		super(developer, "Image");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.getEditor().setMode(new ModeCreateImageDisplay(developer.getEditor()));
		return null;
	}
}
