package com.pritalia.j2db.util;

class ByteSampler implements KeyIndexer
{
	// Byte number radix of the lower-cased string, two bytes per char, high byte first.
	public final int indexOf(final Object obj, final int radix)
	{
		if (obj == null) return 0;
		String s = obj.toString().toLowerCase();
		if (radix / 2 >= s.length()) return 0;
		return radix % 2 == 0 ? (s.charAt(radix / 2) >>> 8) & 0xff : s.charAt(radix / 2) & 0xff;
	}
}
