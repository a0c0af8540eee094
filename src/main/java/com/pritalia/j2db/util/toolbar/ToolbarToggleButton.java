package com.pritalia.j2db.util.toolbar;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A tool bar button that stays pressed while its action is on: its state follows the action's selected key.
 */
public class ToolbarToggleButton extends JToggleButton
{
	public ToolbarToggleButton(Action action)
	{
		super(action);
		setMargin(new Insets(1, 1, 1, 1));
		setFocusable(false);
		if (getIcon() != null && getIcon().getIconWidth() > 0) setHideActionText(true);
		if (getToolTipText() == null) setToolTipText((String)action.getValue(Action.NAME));
	}
}
