package com.pritalia.j2db;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A container of forms (the main window's panel or a form dialog's): shows one form at a time, keeps the history of
 * the forms shown in it and gives its window the title of the shown form.
 */
public class FormWindow extends JPanel
{
	private final CardLayout cards = new CardLayout();
	private final Map<String, FormController> controllers = new HashMap<String, FormController>();
	private final NavigationHistory history;
	private FormController current;

	public FormWindow(IApplication application)
	{
		setLayout(cards);
		history = new NavigationHistory(application, this);
	}

	/**
	 * The controller of the form shown in this container, null when none is.
	 */
	public FormController getController()
	{
		return current;
	}

	public NavigationHistory getHistory()
	{
		return history;
	}

	/**
	 * Shows the form of the controller, adding its user interface when it is not in this container yet; with closeAll
	 * the other forms are taken out.
	 */
	public void showForm(FormController controller, boolean closeAll)
	{
		if (closeAll)
		{
			for (FormController fc : controllers.values())
			{
				if (fc != controller) remove((Component)fc.getFormUI());
			}
			controllers.clear();
		}
		if (controllers.get(controller.getName()) != controller)
		{
			FormController old = controllers.put(controller.getName(), controller);
			if (old != null) remove((Component)old.getFormUI());
			add((Component)controller.getFormUI(), controller.getName());
		}
		current = controller;
		show(controller.getName());
	}

	/**
	 * Brings the form of that name to the front.
	 */
	public void show(String name)
	{
		FormController fc = controllers.get(name);
		if (fc != null) current = fc;
		cards.show(this, name);
		revalidate();
		repaint();
	}

	/**
	 * Takes the form of the controller out of this container.
	 */
	public void removeForm(FormController controller)
	{
		if (controllers.get(controller.getName()) != controller) return;
		controllers.remove(controller.getName());
		remove((Component)controller.getFormUI());
		if (current == controller) current = null;
		revalidate();
		repaint();
	}

	public void removeAllForms()
	{
		controllers.clear();
		current = null;
		removeAll();
		history.clear();
		revalidate();
		repaint();
	}

	/**
	 * Sets the title of the window this container is in.
	 */
	public void setTitle(String title)
	{
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof Frame) ((Frame)w).setTitle(title);
		else if (w instanceof Dialog) ((Dialog)w).setTitle(title);
	}
}
