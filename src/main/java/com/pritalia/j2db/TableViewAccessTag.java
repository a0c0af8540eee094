package com.pritalia.j2db;

/**
 * The type that opens TableViewMouseHandler's private constructor to TableView (its second constructor takes it); it carries nothing.
 */
final class TableViewAccessTag
{
	private TableViewAccessTag()
	{
	}
}
