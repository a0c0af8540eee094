package com.pritalia.j2db.util.toolbar;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A tool bar button: shows its action's icon (its text only when it has none) and the action's name as tool tip.
 */
public class ToolbarButton extends JButton
{
	private static final Insets MARGIN = new Insets(1, 1, 1, 1);

	public ToolbarButton(Action action)
	{
		super(action);
		init();
	}

	public ToolbarButton(Icon icon)
	{
		super(icon);
		init();
	}

	private void init()
	{
		setMargin(MARGIN);
		setFocusable(false);
		setRequestFocusEnabled(false);
		if (getIcon() != null && getIcon().getIconWidth() > 0) setHideActionText(true);
		if (getToolTipText() == null && getAction() != null) setToolTipText((String)getAction().getValue(Action.NAME));
	}
}
