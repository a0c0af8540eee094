package com.pritalia.j2db.develop;

import com.pritalia.j2db.persistence.Form;

/**
 * The designer's form manager: knows the form that is open in the editor.
 */
public class DesignFormManager
{
	private Form currentForm;

	public Form getCurrentForm()
	{
		return currentForm;
	}

	public void setCurrentForm(Form form)
	{
		currentForm = form;
	}
}
