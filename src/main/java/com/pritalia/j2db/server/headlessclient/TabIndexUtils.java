package com.pritalia.j2db.server.headlessclient;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.model.Model;

/**
 * Gives web components their place in the tab sequence.
 */
public class TabIndexUtils
{
	private TabIndexUtils()
	{
	}

	/**
	 * Sets the component's tabindex attribute when the index is set (not -1).
	 */
	public static void setUpTabIndexAttributeModifier(Component comp, int tabIndex)
	{
		if (tabIndex != -1) comp.add(new AttributeModifier("tabindex", true, new Model(String.valueOf(tabIndex)))); //$NON-NLS-1$
	}
}
