/*
 * A form component of the graphical components type, exposing its action method id and its
 * show-click flag from its properties.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A label or button on a form.
 */
public class GraphicalComponent extends BaseComponent
{
	private static final long serialVersionUID = 1L;

	public GraphicalComponent(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.GRAPHICALCOMPONENTS, parent, elementId, uuid);
	}

	public int getOnActionMethodID()
	{
		// Yields 0 when no action method is set.
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONACTIONMETHODID, 0);
	}

	public boolean getShowClick()
	{
		return getBooleanProperty(StaticContentSpecLoader.PROPERTY_SHOWCLICK, false);
	}
}
