/*
 * Runnable that validates the parent of its child component when it is run; the component must
 * have a parent by that time.
 */
package com.pritalia.j2db.dataui;

class ParentValidator implements Runnable
{
	final ChildComponent component;

	ParentValidator(final ChildComponent p1)
	{
		super();
		this.component = p1;
	}


	public void run()
	{
		component.getParent().validate();
	}

}
