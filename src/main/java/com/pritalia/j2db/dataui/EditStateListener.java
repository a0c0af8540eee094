/*
 * Receives the enabled, focusable and visible state to apply to a component.
 */
package com.pritalia.j2db.dataui;

interface EditStateListener
{
	void setEnabled (boolean writable);

	void setFocusable(boolean b);

	void setVisible(boolean visible);
}
