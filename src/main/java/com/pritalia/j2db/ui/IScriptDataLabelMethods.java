package com.pritalia.j2db.ui;

/**
 * What scripts read of a data label.
 */
public interface IScriptDataLabelMethods
{
	public String js_getDataProviderID();
}
