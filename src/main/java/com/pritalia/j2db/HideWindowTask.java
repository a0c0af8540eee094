/*
 * Runnable that hides a URL popup panel and then removes it from its parent container, if it still
 * has one.
 */
package com.pritalia.j2db;

class HideWindowTask implements Runnable
{
	final UrlPopupPanel window;

	HideWindowTask(UrlPopupPanel window)
	{
		this.window = window;
	}

	public void run()
	{
		window.setVisible(false);
		if (window.getParent() != null)
		{
			window.getParent().remove(window);
		}
	}
}
