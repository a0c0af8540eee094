/*
 * Decodes an XML string element and checks that the non-ASCII characters é and € come back
 * unchanged.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringXmlDecoderTest
{
	@Test
	public void readsNonAscii()
	{
		assertEquals("caf\u00e9 \u20ac", new StringXmlDecoder("<java><string>caf\u00e9 \u20ac</string></java>").readObject());
	}
}
