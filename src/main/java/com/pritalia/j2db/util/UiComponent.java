package com.pritalia.j2db.util;

import javax.swing.plaf.ComponentUI;

/**
 * Components whose UI delegate can be set.
 * 
 */
public interface UiComponent
{

	void setUI(ComponentUI delegate);

}
