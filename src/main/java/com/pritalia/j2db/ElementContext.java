package com.pritalia.j2db;

import java.awt.event.ActionEvent;

/**
 * What the elements of a form call to run the form's scripts: a piece of script, a method by name, and the commands of
 * its controls.
 */
public interface ElementContext
{
	public void evalScript(String script);

	public Object executeFunction(String function, Object[] args, boolean executeAsyn, Object defaultResult, boolean reportError);

	public void setKeyModifiers(int mod);

	public void actionPerformed(ActionEvent e);
}
