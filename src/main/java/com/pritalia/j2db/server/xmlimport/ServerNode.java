package com.pritalia.j2db.server.xmlimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ServerNode
{
	final JarDigestParser context;
	int id;
	String name;
	Map<Integer, NodeEntry> entries;
	List<ServerNode> nodes;

	private ServerNode(JarDigestParser context)
	{
		this.context = context;
		this.id = 0;
		this.name = null;
		this.entries = new HashMap<Integer, NodeEntry>();
		this.nodes = new ArrayList<ServerNode>();
	}

	// package access to the private constructor, the second argument is not used
	ServerNode(JarDigestParser context, ServerNode unused)
	{
		this(context);
	}
}
