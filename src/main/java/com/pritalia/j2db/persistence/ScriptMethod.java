/*
 * Persist of the METHODS type: its name, declaration and show-in-menu setting are read and written
 * as typed properties through the base class, keyed by the StaticContentSpecLoader constants.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A global or form method.
 */
public class ScriptMethod extends AbstractBase implements IScriptProvider, ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public ScriptMethod(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.METHODS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	/**
	 * Same text as getName; no separate display label is stored.
	 */
	public String getDisplayName()
	{
		return getName();
	}

	/**
	 * The method's source, a function declaration.
	 */
	public String getDeclaration()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_DECLARATION);
	}

	/**
	 * False both when the property is unset and when it holds false, since only a stored
	 * Boolean.TRUE counts.
	 */
	public boolean getShowInMenu()
	{
		return Boolean.TRUE.equals(getTypedProperty(StaticContentSpecLoader.PROPERTY_SHOWINMENU));
	}

	public void setDeclaration(String declaration)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_DECLARATION, declaration);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}
}
