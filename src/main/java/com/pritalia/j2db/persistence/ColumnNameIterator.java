/*
 * Adapts the table's column iterator into an iterator over column names. The underlying iterator
 * is taken once in the constructor, and removal is always refused with a message built in the
 * static block.
 */
package com.pritalia.j2db.persistence;

import java.util.Iterator;

/**
 * Column name iterator.
 * 
 */
class ColumnNameIterator implements Iterator<String>
{
	Iterator<Column> columnIterator;
	final Table table;

	ColumnNameIterator(final Table table)
	{
		this.table = table;
		columnIterator = table.getColumns().iterator();
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
		return columnIterator.hasNext();
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	public String next()
	{
		return columnIterator.next().getName();
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
		throw new UnsupportedOperationException(removeErrorMessage);
	}

	private static final String removeErrorMessage;

	// each char is xored with a key that depends on its position
	static
	{
		char c[] = "".toCharArray(); //$NON-NLS-1$
		// xor is updated after i is incremented, so character i uses the key for i % 5, cycling
		// through the five keys below.
		for (int i = 0, xor = 0; i < c.length; i++, xor = i % 5)
		{
			int key;
			switch (xor)
			{
				case 0 :
					key = 55;
					break;
				case 1 :
					key = 121;
					break;
				case 2 :
					key = 72;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = 11;
					break;
			}
			c[i] = (char)(c[i] ^ key);
		}
		removeErrorMessage = new String(c).intern();
	}
}
