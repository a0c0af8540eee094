package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

import java.awt.Component;

/**
 * Controls one form of the open solution: holds the form, its name, its view and its user interface, and moves the
 * focus into it when it is shown.
 */
public class FormController
{
	protected final FormManager formManager;
	protected final IApplication application;
	private final Form form;
	private final String name;
	private SwingForm formUI;
	private boolean readOnly;

	public FormController(FormManager formManager, Form form, String name)
	{
		this.formManager = formManager;
		this.application = formManager.application;
		this.form = form;
		this.name = name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public Form getForm()
	{
		return form;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The view of the form (0 record view, 5 locked record view, others list and table views).
	 */
	public int getView()
	{
		return form.getView();
	}

	public synchronized IFormUI getFormUI()
	{
		if (formUI == null) formUI = new SwingForm(this);
		return formUI;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		((SwingForm)getFormUI()).setEnabled(!readOnly);
	}

	/**
	 * Lays the form's user interface out again and repaints it.
	 */
	public void updateView()
	{
		SwingForm ui = (SwingForm)getFormUI();
		ui.revalidate();
		ui.repaint();
	}

	/**
	 * Gives the form itself the keyboard focus.
	 */
	public void requestFocus()
	{
		((SwingForm)getFormUI()).requestFocus();
	}

	/**
	 * Moves the focus to the given component of this form once the events queued before are handled.
	 */
	public void requestFocus(Component c)
	{
		application.invokeLater(new FocusRequestTask3(this, c));
	}

	/**
	 * The form became the shown one: the focus goes to its first field.
	 */
	public void activate()
	{
		application.invokeLater(new FormFocusTask(this, ((SwingForm)getFormUI()).getFirstFocusableField()));
	}
}
