package com.pritalia.j2db.dataui;

/**
 * Told how a lookup control is to be enabled: the whole control, its inner (typing) part and its labels.
 */
interface EnabledListener
{
	void setInnerEnabled(boolean enabled);

	void setEnabled(boolean enabled);

	void setLabelsEnabled(boolean enabled);
}
