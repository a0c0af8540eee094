/*
 * When run, shows the controller in the window and records windowName as the current window. This
 * happens only if the window still holds a controller with the same name. Otherwise it does
 * nothing.
 */
package com.pritalia.j2db;

class ShowWindowIfCurrentRunnable implements Runnable
{
	final FormWindow window;
	final FormController controller;
	final String windowName;
	final FormManager formManager;

	ShowWindowIfCurrentRunnable(FormManager formManager, FormWindow window, FormController controller, String windowName)
	{
		this.formManager = formManager;
		this.window = window;
		this.controller = controller;
		this.windowName = windowName;
	}

	public void run()
	{
		FormController currentForm = window.getController();
		// Names are compared rather than instances, so a different controller object with an equal
		// name also passes.
		if (currentForm != null && controller.getName().equals(currentForm.getName()))
		{
			window.show(controller.getName());
			formManager.windowManager.setCurrentWindowName(windowName);
		}
	}
}
