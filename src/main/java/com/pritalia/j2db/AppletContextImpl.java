/*
 * Minimal AppletContext for applets hosted in the application. Document and status requests go to
 * the IApplication, audio clips are read from the URL's content, and images and streams are not
 * supported. A name-keyed map backs getApplet and getApplets.
 */
package com.pritalia.j2db;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * A plain, non-functional AppletContext
 */
class AppletContextImpl implements AppletContext
{
	private final IApplication application;
	/**
	 * Keyed by applet name, so a second applet with the same name replaces the first; clearApplets
	 * swaps in a fresh map.
	 */
	private Map<String, Applet> applets = new HashMap<String, Applet>();

	AppletContextImpl(IApplication client)
	{
		this.application = client;
	}

	private void putApplet(Applet applet)
	{
		applets.put(applet.getName(), applet);
	}

	public void clearApplets()
	{
		applets = new HashMap<String, Applet>();
	}

	public AudioClip getAudioClip(URL url)
	{
		try
		{
			// A failed fetch and content that is not an AudioClip both end in the catch, so either
			// gives null.
			return (AudioClip)url.getContent();
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	public synchronized Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return applets.get(name);
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(applets.values());
	}

	public void showDocument(URL url)
	{
		application.showURL(url.toString(), null, null, 0);
	}

	public void showDocument(URL url, String target)
	{
		// The target frame is ignored, so both overloads open the URL the same way.
		application.showURL(url.toString(), null, null, 0);
	}

	public void showStatus(String message)
	{
		application.setStatusText(message, null);
	}

	public void setStream(String key, InputStream stream) throws IOException
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}

}
