package com.pritalia.j2db.persistence;

import java.io.Serializable;

import com.pritalia.j2db.util.UUID;

/**
 * An object of the repository object model (a form, a relation, a solution ...).
 */
public interface IPersist extends Serializable
{
	/**
	 * @return the element id in the repository
	 */
	int getID();

	/**
	 * @return the unique id of this object
	 */
	UUID getUUID();

	/**
	 * @return the type id, one of the type constants of {@link IRepository}
	 */
	int getTypeID();

	/**
	 * @return the parent, null for a root object
	 */
	ISupportChilds getParent();

	/**
	 * @return the root object this object belongs to
	 */
	IRootObject getRootObject();

	/**
	 * @return the first ancestor (or this object) of the given type, null when there is none
	 */
	IPersist getAncestor(int typeId);

	/**
	 * @return the meta data of this object, null when it has none
	 */
	MetaData getMetaData();

	int getRevisionNumber();

	void setRevisionNumber(int revision);

	boolean isChanged();

	void flagChanged();

	void clearChanged();

	/**
	 * Visit this object and, unless the visitor says otherwise, its children.
	 *
	 * @return the first value the visitor returned that is not one of the traversal constants, else null
	 */
	Object acceptVisitor(IPersistVisitor visitor);
}
