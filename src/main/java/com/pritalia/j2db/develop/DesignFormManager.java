package com.pritalia.j2db.develop;

import com.pritalia.j2db.IBasicFormManager;
import com.pritalia.j2db.persistence.Form;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The designer's form manager: shows the developer's editor in the main panel and knows the form that is open in it.
 */
public class DesignFormManager implements IBasicFormManager
{
	private final JPanel mainPanel;
	private Form currentForm;
	private boolean rulersVisible;

	public DesignFormManager()
	{
		this(null, null);
	}

	public DesignFormManager(IDeveloper developer, JPanel mainPanel)
	{
		this.mainPanel = mainPanel;
		if (mainPanel != null && developer != null && developer.getEditor() != null)
		{
			mainPanel.add(developer.getEditor(), BorderLayout.CENTER);
		}
	}

	public boolean isReady()
	{
		return mainPanel != null;
	}

	public Form getCurrentForm()
	{
		return currentForm;
	}

	public void setCurrentForm(Form form)
	{
		currentForm = form;
	}

	public boolean isRulersVisible()
	{
		return rulersVisible;
	}

	/**
	 * Shows or hides the rulers around the form canvas.
	 */
	public void setRulersVisible(boolean visible)
	{
		rulersVisible = visible;
		if (mainPanel != null) mainPanel.repaint();
	}
}
