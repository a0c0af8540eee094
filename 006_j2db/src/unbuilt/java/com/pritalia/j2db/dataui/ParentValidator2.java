package com.pritalia.j2db.dataui;

/**
 * Runnable that validates the parent of a component.
 */
class ParentValidator2 implements Runnable
{
	final ChildComponent component;

	ParentValidator2(ChildComponent component)
	{
		this.component = component;
	}

	public void run()
	{
		component.getParent().validate();
	}
}
