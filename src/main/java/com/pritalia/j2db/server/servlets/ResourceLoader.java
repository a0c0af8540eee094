package com.pritalia.j2db.server.servlets;

/**
 * Reads the text resources (pages, templates) that the servlets serve, from a folder or from the web application.
 */
interface ResourceLoader
{
	/**
	 * @return the text of the resource, empty when it can't be read
	 */
	String readContent(String resourceName);

	/**
	 * @return the time the resource last changed, Long.MIN_VALUE when it is not there
	 */
	long getLastModified(String resourceName);
}
