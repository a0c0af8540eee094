/*
 * Runnable that repaints the form container it was given when run.
 */
package com.pritalia.j2db.printing;

class RepaintTask implements Runnable
{
	final FormContainer component;
	RepaintTask(FormContainer form)
	{
		this.component = form;
	}
	public void run()
	{
		component.repaint();
	}
}
