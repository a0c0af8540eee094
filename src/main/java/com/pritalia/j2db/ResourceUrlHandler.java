package com.pritalia.j2db;

import java.net.URLStreamHandler;

/**
 * The client's handler for resource urls in html text (images of the solution); html image views resolve their sources through it.
 * The client supplies the implementation; none stands in this build.
 */
public abstract class ResourceUrlHandler extends URLStreamHandler
{
}
