package com.pritalia.j2db.util.xmlxport;

import java.util.HashSet;
import java.util.Set;

/**
 * A security group of an export with the access it has to the elements (forms, tables, columns) of a root object.
 */
public class GroupInfo
{
	public String name;
	public String description;
	public Set<GroupElementInfo> elementInfoSet = new HashSet<GroupElementInfo>();

	/**
	 * The access of a group to one element; -1 when not given.
	 */
	public static class GroupElementInfo
	{
		public String elementUuid;
		public int elementAccess = -1;
		public int columnInfoAccess = -1;
	}
}
