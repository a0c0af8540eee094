/*
 * Supplies a GroupFormatter with no brackets or separators, so formatted groups come out as keys
 * and elements run together as their toString text, with null written as nothing.
 */
package com.pritalia.j2db.server.util;

/**
 * DefaultFormatter
 */
public class DefaultFormatter implements GroupFormatter
{
	@Override
	public String setOpen()
	{
		return "";
	}

	@Override
	public String formatElement(Object element)
	{
		return element == null ? "" : element.toString();
	}

	@Override
	public String setSeparator()
	{
		return "";
	}

	@Override
	public String setClose()
	{
		return "";
	}

	@Override
	public String mapOpen(int depth)
	{
		// Depth is ignored, so every nesting level gets the same empty text.
		return "";
	}

	@Override
	public String formatKey(int depth, Object element)
	{
		return element == null ? "" : element.toString();
	}

	@Override
	public String mapSeparator(int depth)
	{
		return "";
	}

	@Override
	public String mapClose(int depth)
	{
		return "";
	}

}
