package com.pritalia.j2db.util;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 * A Swing CheckBox which utilizes an action to determine its state.
 * 
 */
public class ActionCheckBox extends JCheckBox
{
	/**
	 * Creates an instance of <code>ActionCheckbox</code> based on the
	 * <code>action</code>.
	 */
	public ActionCheckBox(Action action)
	{
		super();
		if (action instanceof IProvideButtonModel)
		{
			ButtonModel model = ((IProvideButtonModel)action).getModel();
			setModel(model);
		}
		setAction(action);
	}
}
