/*
 * Button whose model is taken from the action when the action supplies one, then bound to that
 * action.
 */
package com.pritalia.j2db.util;

import javax.swing.Action;
import javax.swing.JButton;

public class ActionButton extends JButton
{
	public ActionButton(Action a)
	{
		super();
		if (a instanceof IProvideButtonModel)
		{
			this.setModel(((IProvideButtonModel)a).getModel());
		}
		this.setAction(a);
	}
}
