/*
 * Holds the deflate length and distance base tables and builds canonical Huffman codes from code
 * lengths, with each code's bits reversed for least-significant-bit-first output.
 */
package com.pritalia.j2db.util.rmi.compressing;

/**
 * Deflate length and distance tables and canonical Huffman code construction.
 */
final class HuffmanTables
{
	
	static final int[ ] LENGTH_EXTRA_BITS = new int[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
	    3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
	};

	static final int[ ] LENGTH_BASE;
	static {
		LENGTH_BASE = new int[29];
		LENGTH_BASE[0] = 3;
		// Each base is the previous one plus the span of its extra bits: index 8 is 10 + 1 = 11,
		// index 9 is 11 + 2 = 13.
		for (int i = 1, previous = 3; i < 28; i++)
			LENGTH_BASE[i] = previous += 1 << LENGTH_EXTRA_BITS[i - 1];
		// Set directly because the formula would give 227 + 32 = 259.
		LENGTH_BASE[28] = 258;
	}

	static final int[ ] DIST_EXTRA_BITS = new int[] {
	    0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
	    7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
	};

	static final int[ ] DIST_BASE;
	static {
		DIST_BASE = new int[30];
		DIST_BASE[0] = 1;
		// Same rule: index 4 is 5, index 5 is 5 + 2 = 7, ending at 24577.
		for (int i = 1, previous = 1; i < 30; i++)
			DIST_BASE[i] = previous += 1 << DIST_EXTRA_BITS[i - 1];
	}

	static final int[ ] EMPTY_INTS = new int[] {};
	
	/**
	 * Returns null for a length outside 0..maxLength or over-subscribed lengths; trailing
	 * zero-length symbols are dropped. Lengths {2,1,3,3} give next codes 0, 2, 6 for lengths 1 to
	 * 3 and results 1, 0, 3, 7 after reversal.
	 */
	static int[ ] makeCanonicalHuff(int[ ] lengths, int maxLength)
	{
		int numCodes = lengths.length;
		int maxCode = 0;
		int[ ] bl_count = new int[maxLength + 1];
		for (int i = 0; i < numCodes; i++)
		{
			int l = lengths[i];
			if (l < 0 || l > maxLength)
				return null;
			else if (l > 0)
			{
				maxCode = i + 1;
				bl_count[l]++;
			}
		}
		int code = 0;
		int[ ] next_code = new int[maxLength + 1];
		for (int bits = 1; bits <= maxLength; bits++) {
			code += bl_count[bits-1];
			code <<= 1;
			next_code[bits] = code;
		}
		int[ ] codes = new int[maxCode];
		for (int n = 0; n < maxCode; n++) {
			int len = lengths[n];
			if (len != 0) {
				code = next_code[len];
				if (code < (1 << len))
					codes[n] = (int) reverse(code, len);
				else
					return null;
				next_code[len]++;
			}
		}
		return codes;
	}
	
	private static int reverse(int code, int n) {
		int res = 0;
		while (n-- > 0) {
			res <<= 1;
			if ((code & 1) != 0)
				res++;
			code >>>= 1;
		}
		return res;
	}

}
