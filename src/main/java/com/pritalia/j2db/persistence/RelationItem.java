/*
 * One column pair within a relation. The class only fixes its type to RELATION_ITEMS and passes
 * parent, id and UUID on to AbstractBase.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * One column pair of a relation.
 */
public class RelationItem extends AbstractBase
{
	private static final long serialVersionUID = 1L;

	public RelationItem(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.RELATION_ITEMS, parent, elementId, uuid);
	}
}
