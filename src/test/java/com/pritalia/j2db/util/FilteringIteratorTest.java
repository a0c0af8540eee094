/*
 * Builds a filtering iterator over a list with an even-number filter. It checks when remove may
 * act on the underlying list.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * remove() drops the element that next() returned, and refuses once hasNext() has looked past it.
 */
public class FilteringIteratorTest
{
	@Test
	public void removesReturnedElement()
	{
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4));
		// Keeps only even numbers, so over 1, 2, 3, 4 the iterator yields 2 and then 4.
		Filter<Integer> even = o -> ((Integer)o).intValue() % 2 == 0;
		FilteringIterator<Integer> it = new FilteringIterator<Integer>(list.iterator(), even);
		it.next();
		// hasNext looks ahead to 4, past the 2 that next returned. The following remove is
		// therefore refused and the list is left as it was.
		it.hasNext();
		try
		{
			it.remove();
			fail();
		}
		catch (IllegalStateException e)
		{
			assertEquals(Arrays.asList(1, 2, 3, 4), list);
		}
		it = new FilteringIterator<Integer>(list.iterator(), even);
		// A fresh iterator returns 2 first, and remove right after it drops exactly that element.
		assertEquals(Integer.valueOf(2), it.next());
		it.remove();
		assertEquals(Arrays.asList(1, 3, 4), list);
	}
}
