/*
 * Runnable that does nothing when run, holding the DocumentLoader passed in.
 */
package com.pritalia.j2db.util;

class EmptyRunnable implements Runnable
{
	final DocumentLoader documentLoader;

	EmptyRunnable(DocumentLoader documentLoader)
	{
		this.documentLoader = documentLoader;
	}

	public void run()
	{
	}
}
