package com.pritalia.j2db;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * A minimal implementation of AppletStub with fixed code and document base; it provides no parameters.
 */
class AppletStubImpl implements AppletStub {
  /**
   * Driver applet
   */
  transient Applet applet;
  /**
   * Object representing applet's environment
   */
  transient AppletContext appletContext;
  /**
   * Cached codeBase and documentBase
   */
  transient URL codeBase;
  transient URL documentBase;

  /**
   * Applet's "active" status.
   */
  transient boolean active;

  /**
   * Construct an applet stub
   */
  AppletStubImpl(Applet applet, AppletContext context,
                        URL codeBase, URL documentBase) {
    this.applet = applet;
    appletContext = context;

    this.codeBase = codeBase;
    this.documentBase = documentBase;
  }

  public boolean isActive() {
    // Return "active" status
    return active;
  }

  public URL getDocumentBase() {
    return documentBase;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    // No parameters are available
	  return null;
  }

  public AppletContext getAppletContext() {
    // Return this applet's context
    return appletContext;
  }

  public void appletResize(int width, int height) {
    // Ignore applet resize requests
  }
}
