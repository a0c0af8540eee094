/*
 * Turns a source iterator into a stream that puts a separator between converted values. Each value
 * goes through owner.fieldToString, using the converterNeeded flag and column list given at
 * construction. hasNext only checks the source, so no separator follows the last value.
 */
package com.pritalia.j2db.dblayer;

import java.util.Iterator;

class ConvertingIterator implements Iterator<String>
{
	/**
	 * Does the conversion for each element taken from the source.
	 */
	final DBDependentHandler owner;

	ConvertingIterator(DBDependentHandler owner, Iterator source, boolean converterNeeded, ColumnValueList columnValueList)
	{
		super();
		this.owner = owner;
		this.source = source;
		this.converterNeeded = converterNeeded;
		this.columnValueList = columnValueList;
		this.separatorEmitted = false;
	}

	private final Iterator source;
	private final boolean converterNeeded;
	private final ColumnValueList columnValueList;	
	
	/**
	 * True right after a value was returned, so the next call returns a separator and does not
	 * advance the source.
	 */
	boolean separatorEmitted;
	private final static String emptyValue = "".intern();
	
	public boolean hasNext()
	{
		// Only the source decides, so with values a and b the calls give conv(a), separator,
		// conv(b), and then hasNext is false.
		return source.hasNext();
	}

	public String next()
	{
		// alternates between a converted value and a separator
		if (separatorEmitted)
		{
			// Reset so the following call takes the next value from the source.
			separatorEmitted = false;
			
			return emptyValue;
		}
		separatorEmitted = true;
		
		return owner.fieldToString(source.next(), converterNeeded, null, null, columnValueList, null);
	}

	public void remove()
	{
	}
}
