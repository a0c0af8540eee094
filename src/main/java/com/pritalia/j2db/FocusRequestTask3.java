/*
 * Runnable that requests focus for the stored component when the controller's view is 5 or 0,
 * skipping a null component, and otherwise calls updateView.
 */
package com.pritalia.j2db;

import java.awt.Component;

class FocusRequestTask3 implements Runnable
{
	final FormController formController;
	final Component c;

	FocusRequestTask3(FormController formController, Component c)
	{
		this.formController = formController;
		this.c = c;
	}

	public void run()
	{
		if (formController.getView() == 5 || formController.getView() == 0)
		{
			if (c == null)
			{
				return;
			}
			c.requestFocus();
		}
		else
		{
			formController.updateView();
		}
	}
}
