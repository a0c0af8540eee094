package com.pritalia.j2db.util;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;

/**
 * <code>JCheckBoxMenuItem</code> based on a javax.swing.Action.
 * 
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem {
	
	/**
     * Creates an instance of <code>ActionCheckBoxMenuItem</code> based on
     * <code>action</code>.
     * 
     */
	public ActionCheckBoxMenuItem(Action action)
	{
		super();
		if (action instanceof IProvideButtonModel)
		{
			ButtonModel model = ((IProvideButtonModel)action).getModel();
			setModel(model);
		}
		setAction(action);
		this.setToolTipText(null);
	}
	
}
