package com.pritalia.j2db.protocols.media;

import com.pritalia.j2db.media.MediaUrlHandler;

/**
 * The handler the JDK finds for media urls once this package's parent is on the protocol handler packages: the media url handler.
 */
public class Handler extends MediaUrlHandler
{
}
