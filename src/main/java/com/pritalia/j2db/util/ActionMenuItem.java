/*
 * Menu item that, when its Action also supplies a button model, shares that model with the Action,
 * and that never shows tooltips.
 */
package com.pritalia.j2db.util;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class ActionMenuItem extends JMenuItem
{
	public ActionMenuItem(Action a)
	{
		super();
		if (a instanceof IProvideButtonModel)
		{
			setModel(((IProvideButtonModel)a).getModel());
		}
		setAction(a);
	}

	@Override
	public void setToolTipText(String text)
	{
		//tooltips are not shown
	}
}
