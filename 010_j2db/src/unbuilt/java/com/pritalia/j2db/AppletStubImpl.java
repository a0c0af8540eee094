/*
 * Minimal AppletStub that gives an applet the context, code base and document base passed to its
 * constructor; it supplies no parameters and ignores resize requests.
 */
package com.pritalia.j2db;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

class AppletStubImpl implements AppletStub
{
	/**
	 * Nothing in this class sets this flag, so isActive reports false unless other code assigns
	 * it.
	 */
	transient boolean active;
	transient Applet applet;
	transient AppletContext appletContext;
	transient URL codeBase;
	transient URL documentBase;

	AppletStubImpl(final Applet applet, AppletContext appletContext, URL codeBase, URL documentBase)
	{
		this.applet = applet;
		this.appletContext = appletContext;
		this.codeBase = codeBase;
		this.documentBase = documentBase;
	}

	public boolean isActive()
	{
		return active;
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public String getParameter(String name)
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return appletContext;
	}

	public void appletResize(int width, int height)
	{
	}

}
