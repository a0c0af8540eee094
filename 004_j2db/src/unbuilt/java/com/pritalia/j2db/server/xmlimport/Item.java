/*
 * Holds an ordinal and a text for a ColumnInfoLoader; a new instance has ordinal 0 and null text
 * until the fields are assigned.
 */
package com.pritalia.j2db.server.xmlimport;

class Item
{
	final ColumnInfoLoader factory;
	int ordinal;
	String text;

	private Item(ColumnInfoLoader metadataFactory)
	{
		this.factory = metadataFactory;
		this.ordinal = 0;
		this.text = null;
	}

	// the second argument is not used
	Item(ColumnInfoLoader metadataFactory, Item other)
	{
		this(metadataFactory);
	}
}
