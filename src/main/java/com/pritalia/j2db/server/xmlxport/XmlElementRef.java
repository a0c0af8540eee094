package com.pritalia.j2db.server.xmlxport;

public class XmlElementRef {

	public String text;

	public int startOffset;

	public int endOffset;

	final ValueMapReader owner;

	public XmlElementRef(ValueMapReader owner) {
		this.owner = owner;
		text = null;
		// Both offsets start at -1, which lies outside any valid index.
		startOffset = -1;
		endOffset = -1;
	}

}
