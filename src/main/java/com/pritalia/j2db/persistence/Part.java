package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.awt.Color;
import java.awt.Dimension;

/**
 * A part (header, body, footer ...) of a form.
 */
public class Part extends AbstractBase implements ISupportSize
{
	private static final long serialVersionUID = 1L;

	public Part(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.PARTS, parent, elementId, uuid);
	}

	public int getPartType()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_PARTTYPE, 0);
	}

	/**
	 * @return the y on the form where the part ends
	 */
	public int getHeight()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_HEIGHT, 0);
	}

	public void setHeight(int height)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_HEIGHT, Integer.valueOf(height));
	}

	public Color getBackground()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_BACKGROUND);
	}

	/**
	 * @return the form's width and the y where the part ends
	 */
	public Dimension getSize()
	{
		Dimension formSize = getParent() instanceof Form ? ((Form)getParent()).getSize() : null;
		return new Dimension(formSize == null ? 0 : formSize.width, getHeight());
	}

	public void setSize(Dimension size)
	{
		setHeight(size.height);
	}

	/**
	 * @return the name the designer shows on the part's divider: its type
	 */
	public String getEditorName()
	{
		return String.valueOf(getPartType());
	}
}
