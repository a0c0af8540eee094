package com.pritalia.j2db.plugins;

import com.pritalia.j2db.persistence.Form;

import java.awt.dnd.DropTargetListener;
import java.util.TooManyListenersException;

/**
 * Designer specific access for developer plugins
 * 
 *
 */
public interface IDesignerAccess
{
	/**
	 * Add a DropTargetListener that will receive the drop events of the Pritalia designer
	 * @param dropTargetListener the listener to add
	 * @throws TooManyListenersException
	 */
	public void addDesignerDropTargetListener(DropTargetListener dropTargetListener) throws TooManyListenersException;

	/**
	 * Remove a DropTargetListener that will receive the drop events of the Pritalia designer
	 * @param dropTargetListener the listener to remove
	 */
	public void removeDesignerDropTargetListener(DropTargetListener dropTargetListener);

	/**
	 * @return the form currently in the designer
	 */
	public Form getCurrentDesignForm();

	/**
	 * Updates the designer with this form
	 * 
	 * @param form
	 */
	public void syncFormWithDesigner(Form form);
}
