package com.pritalia.j2db.printing;

import com.pritalia.j2db.IApplication;

import java.awt.print.PageFormat;

/**
 * Interface used as a kind of container 
 * for a form controller, so other objects
 * can find out what is the page format, scale 
 * and application managing this object
 */
public interface PrintSupport
{
	public PageFormat getPageFormat();
	public double getScale();
	public IApplication getApplication();
	public void refresh();
}
