/*
 * Checks that a list over a JSON array inserts at an index and that set returns the value it
 * replaced.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class JSONArrayListTest
{
	@Test
	public void addInserts()
	{
		JSONArrayList list = new JSONArrayList(new JSONArray("[\"a\",\"c\"]"));
		// Inserting at index 1 shifts "c" from index 1 to index 2.
		list.add(1, "b");
		assertEquals(Arrays.asList("a", "b", "c"), list);
	}

	@Test
	public void setReturnsOld()
	{
		assertEquals("a", new JSONArrayList(new JSONArray("[\"a\"]")).set(0, "x"));
	}
}
