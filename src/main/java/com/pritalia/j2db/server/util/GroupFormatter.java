package com.pritalia.j2db.server.util;

/**
 * Writes the tree that GroupUtils.group builds: a map per grouping level, a set of elements at the leaves.
 */
public interface GroupFormatter
{
	public String setOpen();

	public String formatElement(Object element);

	public String setSeparator();

	public String setClose();

	public String mapOpen(int depth);

	public String formatKey(int depth, Object element);

	public String mapSeparator(int depth);

	public String mapClose(int depth);
}
