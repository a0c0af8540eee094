package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;

/**
 * Creates a button on the form open in the editor: a label that shows the click.
 */
public class ModeCreateButton extends ModeCreateFigure
{
	public ModeCreateButton(Editor e)
	{
		super(e, IRepository.GRAPHICALCOMPONENTS);
	}

	@Override
	protected void initElement(BaseComponent element)
	{
		element.setProperty(StaticContentSpecLoader.PROPERTY_SHOWCLICK.getPropertyName(), Boolean.TRUE);
	}
}
