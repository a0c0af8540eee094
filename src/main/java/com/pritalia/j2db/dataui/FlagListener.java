/*
 * Callback interface whose single method receives a boolean value with each change notification.
 */
package com.pritalia.j2db.dataui;

public interface FlagListener
{
	public void changed(boolean flag);
}
