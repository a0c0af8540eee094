/*
 * LSD radix sort of an object array in place, where a KeyIndexer maps each item and digit position
 * to a bucket from 0 to 255. radixSort runs one stable counting pass per digit, from the last
 * position down to 0, swapping source and buffer after each pass.
 */
package com.pritalia.j2db.util;

public class RadixSorter
{
	private KeyIndexer digitExtractor;
	private Object[] items;
	private Object[] source;
	private Object[] buffer;
	private int digitCount;
	private int[] counts;

	public static void sortAsString(Object[] items, int maxStringLength)
	{
		// The digit count is twice the maximum length; for example, length 10 gives 20 passes.
		RadixSorter.sort(items, new ByteSampler(), maxStringLength * 2);
	}
	
	public static void sort(Object[] items, KeyIndexer digitExtractor, int digitCount)
	{
		RadixSorter s = new RadixSorter();
		s.digitExtractor = digitExtractor;
		s.items = items;
		s.digitCount = digitCount;
		s.radixSort();
	}
	
	private void radixSort()
	{
		counts = new int[256];
		source = items;
		buffer = new Object[items.length];
		
		// passes run from the last digit down to digit 0
		for(int i = digitCount - 1; i >= 0; i--)
		{
			countingPass(i);
			Object[] temp = source;
			source = buffer;
			buffer = temp;
		}
		
		// With an odd digit count the result ends in the scratch array: three passes write into
		// the new array, then items, then the new array again.
		if(source != items)
		{
			System.arraycopy(source, 0, items, 0, source.length);
		}
	}
	
	private void countingPass(int k)
	{
		for(int i = 0; i < counts.length; i++)
		{
			counts[i] = 0;
		}
		
		for(int i = 0; i < source.length; i++)
		{
			counts[digitExtractor.indexOf(source[i], k)]++;
		}
		
		// Turns counts into bucket start offsets; for example, [2,0,3] becomes [0,2,2].
		for(int i = 0, sum = 0; i < counts.length; i++)
		{
			int oldCount = counts[i];
			counts[i] = sum;
			sum += oldCount;
		}
		
		for(int i = 0; i < source.length; i++)
		{
			int ki = digitExtractor.indexOf(source[i], k);
			// Scanning in order keeps items with equal digits in their prior order, which later
			// passes rely on.
			buffer[counts[ki]++] = source[i];
		}
	}
}
