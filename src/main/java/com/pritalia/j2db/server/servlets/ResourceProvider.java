/*
 * Reads a named resource's text and reports its last-modified time.
 */
package com.pritalia.j2db.server.servlets;

public interface ResourceProvider
{
	String readContent(String file);

	long getLastModified(String file);
}
