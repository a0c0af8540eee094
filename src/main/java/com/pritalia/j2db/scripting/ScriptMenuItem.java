package com.pritalia.j2db.scripting;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.IApplication;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * A menu item that runs a method of a form.
 */
public class ScriptMenuItem extends JMenuItem
{
	private final IApplication application;
	private final FormController formController;
	private final String methodName;
	private final int index;

	public ScriptMenuItem(IApplication application, FormController formController, String methodName, int index)
	{
		super(methodName);
		this.application = application;
		this.formController = formController;
		this.methodName = methodName;
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Runs the method (the edits are saved first) when the item is chosen.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event)
	{
		super.fireActionPerformed(event);
		formController.executeFunction(methodName, null, true, this, false, null);
	}

	public IApplication getApplication()
	{
		return application;
	}
}
