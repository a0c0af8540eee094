/*
 * Pairs a name with a TreeNode that is created at construction for the same RootNodeReader owner.
 */
package com.pritalia.j2db.server.xmlxport;

public class NodeHolder
{
	final RootNodeReader owner;
	public String name;
	public TreeNode node;

	public NodeHolder(final RootNodeReader owner)
	{
		this.owner = owner;
		this.name = null;
		this.node = new TreeNode(owner);
	}
}
