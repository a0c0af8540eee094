package com.pritalia.j2db.persistence;

/**
 * A persist at the top of a tree that is stored and released on its own (a solution, a style ...).
 */
public interface IRootObject extends ISupportChilds, ISupportName
{
	RootObjectMetaData getRootObjectMetaData();

	/**
	 * @return the handler that creates the children of this root object and tracks their changes
	 */
	ChangeHandler getChangeHandler();

	int getReleaseNumber();

	void updateLastModifiedTime();

	/**
	 * @return the repository the root object was loaded from or created in
	 */
	IRepository getRepository();
}
