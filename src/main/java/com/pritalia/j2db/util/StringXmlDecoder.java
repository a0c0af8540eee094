package com.pritalia.j2db.util;

import java.beans.XMLDecoder;
import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * An XMLDecoder reading from a String.
 */
public class StringXmlDecoder extends XMLDecoder
{
	public StringXmlDecoder(String xml)
	{
		super(new InputSource(new StringReader(xml)));
	}
}
