package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

/**
 * Interface that tells another component (listener) that a form needs to be refreshed.
 */
public interface FormUpdateListener
{
	/**
	 * Gives the form manager a hint that the given form has been updated
	 *
	 * @param form the updated form
	 */
	void refreshForm(Form form);
}
