package com.pritalia.j2db;

/**
 * The form manager of a Swing client: shows the forms of the open solution in the main window and in dialogs.
 */
public interface IFormManager extends IFormManagerInternal
{
	public FormController showFormInMainPanel(String formName);

	public FormController getFormController(String formName);
}
