/*
 * Runnable that holds a DocumentLoader and, when run, checks whether the loader's document is an
 * HTMLDocument.
 */
package com.pritalia.j2db.util;

import javax.swing.text.html.HTMLDocument;

class LoadCompletionTask implements Runnable
{
	final DocumentLoader loader;
	LoadCompletionTask(final	DocumentLoader loader)
	{
	    this.loader=loader;
	}

	public void run()
	{
		if(loader.document instanceof HTMLDocument)
		{
		}
	}
}
