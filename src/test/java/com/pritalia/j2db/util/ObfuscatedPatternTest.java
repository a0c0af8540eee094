/*
 * A pattern built with no arguments turns into an empty pattern string.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObfuscatedPatternTest
{
	@Test
	public void toPatternWithoutPrefix()
	{
		assertEquals("", new ObfuscatedPattern().toPattern());
	}
}
