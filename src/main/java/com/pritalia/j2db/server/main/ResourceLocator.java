package com.pritalia.j2db.server.main;

import java.io.InputStream;
import java.net.URL;

/**
 * Is there to know where to get resources from
 */
public interface ResourceLocator
{

	/**
	 * @param resource the resource name
	 * @return the URL of the resource, or null when it cannot be found
	 */
	URL locate(String resource);

	/**
	 * @param resource the resource name
	 * @return a stream on the resource, or null when it cannot be opened
	 */
	InputStream openStream(String resource);
}
