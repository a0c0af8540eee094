package com.pritalia.j2db.dataui;

/**
 * A component whose edits can be stopped: the values being edited in it go to their records.
 */
public interface EditableComponent
{
	/**
	 * Commits the values being edited; false when one is refused.
	 */
	public boolean stopUIEditing(boolean looseFocus);
}
