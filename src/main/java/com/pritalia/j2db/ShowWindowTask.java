/*
 * Runnable that makes a URL popup panel visible.
 */
package com.pritalia.j2db;

class ShowWindowTask implements Runnable
{
	final UrlPopupPanel window;

	ShowWindowTask(UrlPopupPanel window)
	{
		this.window = window;
	}

	public void run()
	{
		window.setVisible(true);
	}
}
