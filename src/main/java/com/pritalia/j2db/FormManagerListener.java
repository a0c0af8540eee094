package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

/**
 * Is told when a form is removed, to drop what it holds of it.
 */
public interface FormManagerListener
{
	public void removeForm(Form form);
}
