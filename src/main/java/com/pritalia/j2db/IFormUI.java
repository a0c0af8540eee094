package com.pritalia.j2db;

/**
 * The user interface of a form: the component a form controller shows its form in.
 */
public interface IFormUI
{
	public FormController getController();

	public void setComponentVisible(boolean visible);

	public FormUndoManager getUndoManager();
}
