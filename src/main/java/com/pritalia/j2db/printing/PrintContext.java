/*
 * Supplies printing code with page format, scale and application, plus a reset call.
 */
package com.pritalia.j2db.printing;

import com.pritalia.j2db.IApplication;

import java.awt.print.PageFormat;

public interface PrintContext
{
	public PageFormat getPageFormat();
	public double getScale();
	public IApplication getApplication();
	public void reset();
}
