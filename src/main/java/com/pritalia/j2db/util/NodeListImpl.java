/*
 * NodeList backed by an ArrayList in insertion order. addNode appends, and item delegates to the
 * list, so an out-of-range index throws IndexOutOfBoundsException.
 */
package com.pritalia.j2db.util;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handmade NodeList implementation, class is package private
 */
class NodeListImpl implements NodeList
{
	protected ArrayList nodes = new ArrayList();

	protected NodeListImpl()
	{
	}

	protected void addNode(Node node)
	{
		nodes.add(node);
	}

	public Node item(int index)
	{
		return (Node)nodes.get(index);
	}

	public int getLength()
	{
		return nodes.size();
	}
}
