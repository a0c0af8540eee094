/*
 * Sorts object arrays in place with a radix sorter, once with a key function that reads a
 * character at a position and once with the string form of each item.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RadixSorterTest
{
	@Test
	public void sortsByFirstDigit()
	{
		Object[] items = { "21", "12" };
		// The key function gives character k of an item's string, so "12" sorts before "21" on the
		// first digit.
		RadixSorter.sort(items, (o, k) -> o.toString().charAt(k), 2);
		assertArrayEquals(new Object[] { "12", "21" }, items);
	}

	@Test
	public void sortsStrings()
	{
		Object[] items = { "b", "ab", "a" };
		// "a" sorts before "ab": a string comes before any longer string that starts with it.
		RadixSorter.sortAsString(items, 2);
		assertArrayEquals(new Object[] { "a", "ab", "b" }, items);
	}
}
