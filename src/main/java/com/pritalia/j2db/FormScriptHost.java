/*
 * Adapter that passes script evaluation, function calls, key modifiers and action events from
 * element code to one form controller. clearController drops that link, and after that only
 * executeFunction checks for it.
 */
package com.pritalia.j2db;

import java.awt.event.ActionEvent;

class FormScriptHost implements ElementContext
{
	private FormController controller;

	FormScriptHost(FormController controller)
	{
		this.controller = controller;
	}

	public void evalScript(String script)
	{
		controller.eval(script);
	}

	public Object executeFunction(String function, Object[] args, boolean executeAsyn, Object defaultResult, boolean reportError)
	{
		// With a cleared controller this returns null, not defaultResult.
		if (controller != null) return controller.executeFunction(function, args, executeAsyn, defaultResult, reportError);
		return null;
	}

	public void setKeyModifiers(int mod)
	{
		controller.setLastKeyModifiers(mod);
	}

	public void actionPerformed(ActionEvent e)
	{
		controller.actionPerformed(e);
	}

	public FormController getController()
	{
		return controller;
	}

	public void clearController()
	{
		controller = null;
	}
}
