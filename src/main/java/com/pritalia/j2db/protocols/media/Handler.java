package com.pritalia.j2db.protocols.media;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler the JDK finds for media urls once this package's parent is on the protocol handler packages.
 */
public class Handler extends URLStreamHandler
{
	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		throw new IOException("no media source for " + u);
	}
}
