package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A bean on a form.
 */
public class Bean extends BaseComponent
{
	private static final long serialVersionUID = 1L;

	public Bean(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.BEANS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public String getBeanClassName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_BEANCLASSNAME);
	}

	/**
	 * The XML (java.beans.XMLEncoder) of the bean's state, stored in the bean's persist.
	 */
	public void setBeanXML(String xml)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_BEANXML, xml);
	}
}
