/*
 * Runnable that moves focus after a form change, choosing between a given component and the form
 * controller according to the controller's view value.
 */
package com.pritalia.j2db;

import java.awt.Component;

class FormFocusTask implements Runnable
	{
		final Component component;
		final FormController controller;

		FormFocusTask(FormController controller, Component component)
		{
			this.controller = controller;
			this.component = component;
		}

		public void run()
		{
			// For view values 5 and 0, a null component ends the task with no focus change, and
			// only debug mode goes on to focus the controller as well.
			if (controller.getView() == 5 || controller.getView() == 0)
			{
				if (component == null) return;
				component.requestFocus();
				if (!ClientVersion.debugMode) return;
			}
			controller.requestFocus();
		}
	}
