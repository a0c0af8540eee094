package com.pritalia.j2db.persistence;

/**
 * Named persist that can update its name.
 *
 */

public interface NamedUpdatable extends Named
{
	/**
	 * Rename this persist.
	 *
	 * @param validator validator on element names
	 * @param newName the new element name
	 *
	 * @throws RepositoryException when new name is invalid.
	 */
	public void updateName(IValidateName validator, String newName) throws RepositoryException;
}
