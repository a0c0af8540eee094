package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

/**
 * Opens a form in the designer of the developer application (the client's show-in-designer actions hand it the form).
 */
public interface FormDesigner
{
	public void showFormInDesigner(Form form);
}
