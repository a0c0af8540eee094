package com.pritalia.automation.standalone;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.IFormManagerInternal;
import com.pritalia.j2db.persistence.Solution;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Form manager of the standalone client: ready while a solution is loaded.
 */
public class ClientFormManager implements IFormManagerInternal
{
	protected final IApplication application;
	protected final Object owner;
	protected final JPanel mainPanel;
	protected final Component statusComponent;
	private volatile Solution solution;

	public ClientFormManager(IApplication application, Object owner, JPanel mainPanel, Component statusComponent)
	{
		this.application = application;
		this.owner = owner;
		this.mainPanel = mainPanel;
		this.statusComponent = statusComponent;
	}

	public boolean isReady()
	{
		return solution != null;
	}

	/**
	 * This form manager shows no forms.
	 */
	public Object getCurrentForm()
	{
		return null;
	}

	public void solutionLoaded(Solution s)
	{
		solution = s;
	}

	public void solutionClosed()
	{
		solution = null;
	}

	/**
	 * Before the client shuts down: the main panel lets go of the forms it shows.
	 */
	public void prepareShutdown()
	{
		if (mainPanel != null) mainPanel.removeAll();
	}
}
