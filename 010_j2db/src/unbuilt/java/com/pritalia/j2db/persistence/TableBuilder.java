/*
 * Gathers a repository, flags, UUID, type id, parent id and sequence given at construction,
 * together with lists of ContentSpecItem entries and StringBuffer lines that start empty.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.ArrayList;
import java.util.List;

class TableBuilder
{
	final Repository repository;
	int flags;
	UUID uuid;
	int typeId;
	int parentId;
	int sequence;
	List<ContentSpecItem> entries;
	List<StringBuffer> lines;

	TableBuilder(Repository repository, int flags, UUID uuid, int typeId, int parentId, int sequence)
	{
		this.repository = repository;
		this.flags = flags;
		this.uuid = uuid;
		this.typeId = typeId;
		this.parentId = parentId;
		this.sequence = sequence;
		entries = new ArrayList<ContentSpecItem>();
		lines = new ArrayList<StringBuffer>();
	}
}
