package com.pritalia.j2db.util;

import java.beans.XMLDecoder;
import java.io.StringBufferInputStream;

/**
 * An XMLDecoder reading from a String.
 */
public class StringXmlDecoder extends XMLDecoder
{
	public StringXmlDecoder(String xml)
	{
		super(new StringBufferInputStream(xml));
	}
}
