package com.pritalia.j2db.develop;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.IFormManager;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.Solution;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;

/**
 * The designer's form manager: shows the developer's editor in the main panel and knows the form that is open in it.
 * Forms are designed here, not run: a form shown is opened in the editor and has no controller.
 */
public class DesignFormManager implements IFormManager
{
	private final IDeveloper developer;
	private final JPanel mainPanel;
	private Form currentForm;
	private boolean rulersVisible;

	public DesignFormManager()
	{
		this(null, null);
	}

	public DesignFormManager(IDeveloper developer, JPanel mainPanel)
	{
		this.developer = developer;
		this.mainPanel = mainPanel;
		if (mainPanel != null && developer != null && developer.getEditor() != null)
		{
			// the form panel of the client shows its content as cards; the editor is its (first and only) card
			mainPanel.add(developer.getEditor(), mainPanel.getLayout() instanceof CardLayout ? DesignFormManager.class.getName() : BorderLayout.CENTER);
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

	/**
	 * A solution was opened: the designer starts empty.
	 */
	public void solutionLoaded(Solution solution)
	{
		solutionClosed();
	}

	public void solutionClosed()
	{
		currentForm = null;
		if (developer != null && developer.getEditor() != null) developer.getEditor().reset();
	}

	/**
	 * Opens the form of that name in the designer's editor.
	 *
	 * @return null: a designed form has no controller
	 */
	public FormController showFormInMainPanel(String formName)
	{
		if (developer == null || developer.getFlattenedSolution() == null) return null;
		for (IPersist p : developer.getFlattenedSolution().getAllObjectsAsList())
		{
			if (p instanceof Form && formName != null && formName.equals(((Form)p).getName())) developer.getEditor().openForm((Form)p);
		}
		return null;
	}

	/**
	 * @return null: forms in the designer have no controller
	 */
	public FormController getFormController(String formName)
	{
		return null;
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
