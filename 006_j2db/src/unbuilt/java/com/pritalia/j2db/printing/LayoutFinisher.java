/*
 * Runnable that applies the layout handler to the form's panel, then tells the handler it is done.
 */
package com.pritalia.j2db.printing;

class LayoutFinisher implements Runnable
{
	final FormController form;
	final LayoutHandler handler;

	LayoutFinisher(FormController form, LayoutHandler handler)
	{
		this.form = form;
		this.handler = handler;
	}
	
	public void run()
	{
		handler.apply(FormController.getPanel(form));
		handler.done();
	}
}
