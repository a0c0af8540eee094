package com.pritalia.j2db.develop.node;

import javax.swing.Action;

/**
 * The debugger's view as its nodes need it: the images of the developer and the actions on a node.
 */
public interface DebuggerViewProvider
{
	/**
	 * @return the developer's image of that name (an Icon), or null
	 */
	public Object loadImage(String name);

	public Action[] getNodeActions(DebuggerNode node);
}
