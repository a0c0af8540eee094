package com.pritalia.j2db.util;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button that shows its border only while the mouse is over it.
 */
public class HighlightJButton extends JButton
{
	public HighlightJButton(String text, Icon icon)
	{
		super(text, icon);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setRolloverEnabled(false);
		addMouseListener(new HighlightMouseListener(this));
	}

	public void setHighlight(boolean highlight)
	{
		setBorderPainted(highlight);
		setContentAreaFilled(highlight);
	}

	public boolean isHighlighted()
	{
		return isBorderPainted();
	}
}
