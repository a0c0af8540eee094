/*
 * Adapts edit-state notifications to a combo box field: focusability becomes the field's editable
 * state, enabling is passed on only when it differs, and visibility is copied onto the field's
 * labels as their component enabled state.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.ui.ILabel;

class EnabledStateHandler implements EditStateListener
{
	final ComboBoxField owner;

	EnabledStateHandler(final ComboBoxField p1)
	{
		super();
		this.owner = p1;
	}


	/*
	 * @see EditStateListener#setFocusable(boolean)
	 * 
	 * @param fb
	 */
	public void setFocusable(boolean fb)
	{
		owner.updateEditable(fb);
	}


	/*
	 * @see EditStateListener#setEnabled(boolean)
	 * 
	 * @param enab
	 */
	public void setEnabled(boolean enab)
	{
		if (owner.isEnabled() != enab) owner.setEnabled(enab);
	}


	/*
	 * @see EditStateListener#setVisible(boolean)
	 * 
	 * @param vis
	 */
	public void setVisible(boolean vis)
	{
		// The loop repeats only while DebugFlags.enabled is false; when it is true, at most the
		// first label is updated. A null label list means nothing is updated.
		boolean rtn = DebugFlags.enabled;
		if (owner.labels != null)
		{
			int i = 0;
			do
			{
				if (i >= owner.labels.size()) return;
				((ILabel)owner.labels.get(i)).setComponentEnabled(vis);
				i++;
			}
			while (rtn == false);
		}
	}

}
