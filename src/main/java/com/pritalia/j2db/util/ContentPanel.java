/*
 * Lays out an ActionPanel built with this panel under a BorderLayout, and passes activate and
 * deactivate calls on to it.
 */
package com.pritalia.j2db.util;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ContentPanel extends JPanel
{
	private ActionPanel actionPanel;

	public ContentPanel()
	{
		super();
		setLayout(new BorderLayout());

		actionPanel = new ActionPanel(this);
		// An empty constraint string is passed as null instead.
		add(actionPanel, actionPanelConstraint.length() == 0 ? null : actionPanelConstraint);
	}
	
	public void activate()
	{
		actionPanel.activate();
	}
	
	public void deactivate()
	{
		actionPanel.deactivate();
	}

	// Layout constraint used when adding the action panel
	private static final String actionPanelConstraint = "".intern();

}
