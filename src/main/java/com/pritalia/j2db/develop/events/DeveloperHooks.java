package com.pritalia.j2db.develop.events;

/**
 * Told when the selection of the form designer changes (the developer's status bar, the property view, the commands
 * that act on the selection).
 */
public interface DeveloperHooks
{
	public void selectionChanged(SelectionInfo e);
}
