package com.pritalia.j2db;

import java.awt.event.ActionEvent;

/**
 * Handles the actions of the items it is the target of (through a DelegatingAction); the action command tells which.
 */
public interface ActionHandler
{
	public void handleAction(ActionEvent e);
}
