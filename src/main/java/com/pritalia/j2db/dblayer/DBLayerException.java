/*
 * Checked exception for the database layer, carrying no message or cause.
 */
package com.pritalia.j2db.dblayer;

@SuppressWarnings("nls")
class DBLayerException extends Exception
{

	private DBLayerException()
	{
		super();
	}

}
