package com.pritalia.j2db.cmd;

import com.pritalia.j2db.IManager;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.Action;

/**
 * Command Manager interface
 * 
 * 
 */
public interface ICmdManager extends IManager
{

	/**
	 * @param actionId
	 */
	public void executeRegisteredAction(String actionId);

	/**
	 * @param actionId
	 * @param action
	 */
	public void registerAction(String actionId, Action action);

	/**
	 * @param actionId
	 * @return action
	 */
	public Action getRegisteredAction(String actionId);

	/**
	 * @param cmd
	 * @param e
	 */
	public void executeCmd(ICmd cmd, EventObject e);

	/**
	 * Sets the component for the text toolbar.
	 * 
	 * @param component the component
	 */
	public void setTextToolBarComponent(Component component);

}
