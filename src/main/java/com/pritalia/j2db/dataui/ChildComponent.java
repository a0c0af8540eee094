package com.pritalia.j2db.dataui;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel whose parent lays its components out again, once the events queued now are handled, when its preferred size changes.
 */
public class ChildComponent extends JPanel
{
	@Override
	public void setPreferredSize(Dimension preferredSize)
	{
		super.setPreferredSize(preferredSize);
		if (getParent() != null) SwingUtilities.invokeLater(new ParentValidator(this));
	}
}
