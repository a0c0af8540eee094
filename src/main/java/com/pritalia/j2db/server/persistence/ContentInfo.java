/*
 * Holds data for one content item linked to a PersistEditor: a kind code, a UUID, a line and
 * column position, and two lists, one of ContentSpec elements and one of string buffers, both
 * created empty by the constructor.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.persistence.ContentSpec;
import com.pritalia.j2db.util.UUID;

import java.util.ArrayList;
import java.util.List;

class ContentInfo
{
	int kind;
	UUID uuid;
	int lineNo;
	int columnNo;
	List<ContentSpec.Element> elements;
	List<StringBuffer> buffers;
	final PersistEditor owner;

	ContentInfo(PersistEditor persisteditor, int i, UUID uuid1, int j, int k)
	{
		owner = persisteditor;
		kind = i;
		uuid = uuid1;
		lineNo = j;
		columnNo = k;
		elements = new ArrayList();
		buffers = new ArrayList();
	}
}
