package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.plugins.IPlugin;
import com.pritalia.j2db.plugins.IPluginManager;

import java.util.Collections;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the plugins the plugin manager loaded (the plugins menu is built from this command).
 */
public class CmdPlugins extends DeveloperCmd
{
	public CmdPlugins(J2DBDeveloper developer)
	{
		super(developer, "Plugins");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		IPluginManager pm = developer.getPluginManager();
		showList((String)getValue(NAME), pm == null ? Collections.emptyList() : pm.getPlugins(IPlugin.class));
		return null;
	}
}
