package com.pritalia.j2db.util;

import javax.swing.ButtonModel;

/**
 * An action that holds its own button model, shared by every button and menu item made for it.
 */
public interface IProvideButtonModel
{
	public ButtonModel getModel();
}
