package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.awt.event.MouseEvent;

/**
 * The select mode of the developer's editor: selects, moves and resizes figs as the modify mode does; a double click
 * on a fig shows the property view with its properties.
 */
public class ModeSelect extends ModeModify
{
	private final J2DBDeveloper developer;

	public ModeSelect(J2DBDeveloper developer)
	{
		super(developer.getEditor());
		this.developer = developer;
	}

	@Override
	public void mouseClicked(MouseEvent me)
	{
		if (me.getClickCount() == 2 && editor.getSelectionSet().count() > 0) developer.setPropertiesViewVisible(true);
	}
}
