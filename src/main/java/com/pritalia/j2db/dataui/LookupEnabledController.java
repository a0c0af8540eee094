/*
 * Passes enabled-state changes on to a LookupCombo. The inner state goes through
 * LookupCombo._access$000, and the combo's own state is set only when it differs. Each label in
 * the list from _access$100 is enabled or disabled in turn, and nothing happens when that list is
 * null.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.component.ComponentFactory;
import com.pritalia.j2db.ui.ILabel;

class LookupEnabledController implements EnabledListener
{
	final LookupCombo owner;

	LookupEnabledController(LookupCombo paramLookupCombo)
	{
		this.owner = paramLookupCombo;
	}

	public void setInnerEnabled(boolean enabled)
	{
		LookupCombo._access$000(this.owner, enabled);
	}

	public void setEnabled(boolean enabled)
	{
		if (this.owner.isEnabled() != enabled) this.owner.setEnabled(enabled);
	}

	public void setLabelsEnabled(boolean enabled)
	{
		if (LookupCombo._access$100(this.owner) != null)
		{
			int i = 0;
			do
			{
				if (i >= LookupCombo._access$100(this.owner).size()) return;
				((ILabel)LookupCombo._access$100(this.owner).get(i)).setComponentEnabled(enabled);

				i++;
			}
			while (!ComponentFactory.alternateFlow);
		}
	}
}
