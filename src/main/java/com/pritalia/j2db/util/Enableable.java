package com.pritalia.j2db.util;

/**
 *   Interface for objects that have an enabled/disabled state
 *
 */
public interface Enableable
{
	/**
	 * @return true when enabled
	 */
	public boolean isEnabled();

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Moves the focus to the first field (forward) or the last one.
	 */
	public void focusFirstOrLastField(boolean forward);
}
