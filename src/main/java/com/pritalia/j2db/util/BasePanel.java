package com.pritalia.j2db.util;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that is enabled with its components.
 */
public class BasePanel extends JPanel
{
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (Component c : getComponents())
		{
			c.setEnabled(enabled);
		}
	}
}
