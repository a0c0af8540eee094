package com.pritalia.j2db.dataui;

/**
 * Requests focus on the given component.
 * 
 */
class FocusRequester implements Runnable
{
	private final FocusableComponent component;

	FocusRequester(FocusableComponent component)
	{
		this.component = component;
	}

	/**
	 * As a Runnable, the focus request can be scheduled instead of run at once.
	 */
	public void run()
	{
		component.requestFocus();
	}
};
