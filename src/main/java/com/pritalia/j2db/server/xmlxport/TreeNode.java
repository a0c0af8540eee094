/*
 * Public tree node for a RootNodeReader, with a name, a depth starting at 0, child references
 * keyed by integer id and an ordered child list, both empty at first.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode
{
	final RootNodeReader owner;
	public int depth;
	public String name;
	public Map<Integer, TreeRef> childrenById;
	public List<TreeNode> children;

	public TreeNode(final RootNodeReader owner)
	{
		this.owner = owner;
		this.depth = 0;
		this.name = null;
		this.childrenById = new HashMap<Integer, TreeRef>();
		this.children = new ArrayList<TreeNode>();
	}
}
