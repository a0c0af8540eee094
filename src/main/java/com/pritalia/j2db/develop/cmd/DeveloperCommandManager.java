package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.cmd.CommandManager;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.events.DeveloperHooks;
import com.pritalia.j2db.develop.events.SelectionInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * The developer's command manager: beside running the commands it tells the registered developer commands when the
 * designer's selection changes, so those that act on selected figs enable or disable themselves.
 */
public class DeveloperCommandManager extends CommandManager implements DeveloperHooks
{
	private final J2DBDeveloper developer;
	private final List<DeveloperCmd> selectionCommands = new ArrayList<DeveloperCmd>();

	public DeveloperCommandManager(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public J2DBDeveloper getDeveloper()
	{
		return developer;
	}

	@Override
	public void registerAction(String actionId, Action action)
	{
		super.registerAction(actionId, action);
		if (action instanceof DeveloperCmd && !selectionCommands.contains(action)) selectionCommands.add((DeveloperCmd)action);
	}

	public void selectionChanged(SelectionInfo e)
	{
		int count = e.getSelection().size();
		for (DeveloperCmd cmd : selectionCommands)
		{
			cmd.selectionChanged(count);
		}
	}
}
