/*
 * Mutable holder for one element's id, UUID, revision number and flags, plus two lists that start
 * empty for its content spec elements and their content buffers.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.util.UUID;

import java.util.ArrayList;
import java.util.List;

class ElementRecord
{
	int elementId;
	UUID uuid;
	int revisionNumber;
	int flags;
	List<ContentSpec.Element> elements;
	List<StringBuffer> contentBuffers;

	ElementRecord(DatabaseRepository _outer, int elementId, UUID uuid, int revisionNumber, int flags)
	{
		this.elementId = elementId;
		this.uuid = uuid;
		this.revisionNumber = revisionNumber;
		this.flags = flags;
		this.elements = new ArrayList<>();
		this.contentBuffers = new ArrayList<>();
	}
}
