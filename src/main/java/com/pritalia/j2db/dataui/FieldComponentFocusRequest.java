/*
 * Runnable that asks the FieldComponent given at construction to request focus each time it runs.
 */
package com.pritalia.j2db.dataui;

class FieldComponentFocusRequest implements Runnable
{
	final FieldComponent owner;

	FieldComponentFocusRequest(FieldComponent paramFieldComponent)
	{
		this.owner = paramFieldComponent;
	}

	public void run()
	{
		this.owner.requestFocus();
	}
}
