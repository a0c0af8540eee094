package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.mode.ModeBase;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * The action of a designer mode on the modes tool bar: performing it makes the mode the editor's active one, so the
 * next mouse presses on the form canvas go to it.
 */
public class MultiKeyAction extends AbstractAction
{
	private final J2DBDeveloper developer;
	private final ModeBase mode;

	public MultiKeyAction(J2DBDeveloper developer, ModeBase mode, String name, Icon icon)
	{
		super(name == null || name.length() == 0 ? mode.getClass().getSimpleName().replace("Mode", "") : name, icon);
		this.developer = developer;
		this.mode = mode;
		putValue(SHORT_DESCRIPTION, getValue(NAME));
	}

	public ModeBase getMode()
	{
		return mode;
	}

	public void actionPerformed(ActionEvent e)
	{
		developer.getEditor().setMode(mode);
		developer.setStatusText((String)getValue(NAME), null);
	}
}
