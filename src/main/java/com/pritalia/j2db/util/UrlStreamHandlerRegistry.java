/*
 * URLStreamHandlerFactory mapping protocol names to either a handler class or a handler instance,
 * where the first registration for a protocol wins. createURLStreamHandler creates a new instance
 * of a registered class on each call and returns a registered instance as is. It returns null for
 * unknown protocols, or when instantiation fails after the error is logged.
 */
package com.pritalia.j2db.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

public class UrlStreamHandlerRegistry implements URLStreamHandlerFactory
{
	private final Map handlers;

	public UrlStreamHandlerRegistry()
	{
		handlers = new HashMap();
	}

	public void registerHandler(String protocol, Class aClass)
	{
		if (!handlers.containsKey(protocol)) handlers.put(protocol, aClass);
	}

	public void registerHandler(String protocol, URLStreamHandler handler)
	{
		if (!handlers.containsKey(protocol)) handlers.put(protocol, handler);
	}

	public URLStreamHandler createURLStreamHandler(String s)
	{
		URLStreamHandler urlStreamHandler = null;
		Object h = handlers.get(s);
		if (h != null)
		{
			if (h instanceof Class)
			{
				Class handlerClass  = (Class)h;
				try
				{
					urlStreamHandler = (URLStreamHandler) handlerClass.newInstance();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			if (h instanceof URLStreamHandler)
			{
				urlStreamHandler = (URLStreamHandler) h;
			}
		}
		return urlStreamHandler;
	}
}
