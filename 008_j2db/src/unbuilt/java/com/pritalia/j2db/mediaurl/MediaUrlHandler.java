/*
 * Subclasses MediaURLStreamHandler, adding a no-argument constructor and a static enabled flag.
 */
package com.pritalia.j2db.mediaurl;

import com.pritalia.j2db.MediaURLStreamHandler;

public class MediaUrlHandler extends MediaURLStreamHandler
{
	public MediaUrlHandler()
	{
	}

	public static boolean enabled;

}
