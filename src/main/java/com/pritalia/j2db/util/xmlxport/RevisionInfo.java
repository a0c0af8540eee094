package com.pritalia.j2db.util.xmlxport;

import java.util.HashMap;
import java.util.Map;

/**
 * The revisions of the elements of an exported root object: per repository (uuid) the element uuids with their revision.
 */
public class RevisionInfo
{
	/** uuid of the repository the export was made from */
	public String exportServerUuid;
	public Map<String, Map<String, Integer>> serverRevisions = new HashMap<String, Map<String, Integer>>();
}
