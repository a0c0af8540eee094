/*
 * Computes, from literal/length and distance symbol frequencies, the bit cost of a deflate block
 * under dynamic Huffman codes and under the fixed codes, and keeps the code lengths, canonical
 * codes and code-length-code data the dynamic header needs. The private constructor does all the
 * work through DeflaterEncoder and HuffmanTables helpers; the accessors only return what it
 * stored.
 */
package com.pritalia.j2db.util.rmi.compressing;

/**
 * Holds necessary information to compute exactly the length of the compressed
 * block, including all Huffman codes and code length codes.
 */
class DeflateBlockCost
{
	private final int[] literalCodes;
	private final int[] literalLengths;
	private int[] distanceCodes;
	final int[] distanceLengths;
	private final int[] runLengthSymbols;
	private final int[] codeLengthCodes;
	private final int[] codeLengthLengths;
	private final int[] orderedCodeLengths;
	private int dynamicBits;
	private int fixedBits;

	private DeflateBlockCost(int[] literalFreqs, int[] distanceFreqs)
	{
		// The dynamic total starts with 14 bits for the three header counts plus 3 block-header
		// bits; the fixed total needs only the 3 block-header bits.
		dynamicBits = 14 + 3;
		fixedBits = 3;
		literalLengths = DeflaterEncoder.computeCodeLengths(literalFreqs, 15);
		distanceLengths = DeflaterEncoder.computeCodeLengths(distanceFreqs, 15);
		for (int i = 0; i < literalLengths.length; i++)
		{
			int freq = literalFreqs[i];
			// Symbols from 257 up are length codes whose extra bits come from LITERAL_EXTRA_BIT,
			// so symbol 265 uses entry 8.
			int extraBits = ((i >= 257) ? DeflaterEncoder.LITERAL_EXTRA_BIT[i - 257] : 0);
			int fixedLength;
			// Fixed lengths follow deflate: 0-143 take 8 bits, 144-255 take 9, 256-279 take 7, and
			// 280 and above take 8.
			if (i < 256)
			{
				fixedLength = (i < 144) ? 8 : 9;
			}
			else
			{
				fixedLength = (i < 280) ? 7 : 8;
			}

			dynamicBits += freq * (literalLengths[i] + extraBits);
			fixedBits += freq * (fixedLength + extraBits);
		}
		for (int i = 0; i < distanceLengths.length; i++)
		{
			int freq = distanceFreqs[i];
			int extraBits = DeflaterEncoder.DISTANCE_EXTRA_BIT[i];

			dynamicBits += freq * (distanceLengths[i] + extraBits);
			// Fixed distance codes are 5 bits plus their extra bits.
			fixedBits += freq * (5 + extraBits);
		}
		literalCodes = HuffmanTables.makeCanonicalHuff(literalLengths, 15);
		distanceCodes = HuffmanTables.makeCanonicalHuff(distanceLengths, 15);
		// With no distance codes, a one-entry table keeps the count passed to
		// computeRunLengthSymbols at least 1.
		if (distanceCodes.length == 0)
		{
			distanceCodes = new int[1];
		}

		int[] bl_counts = new int[19];
		runLengthSymbols = DeflaterEncoder.computeRunLengthSymbols(literalLengths, literalCodes.length, distanceLengths, distanceCodes.length, bl_counts);
		codeLengthLengths = DeflaterEncoder.computeCodeLengths(bl_counts, 7);
		codeLengthCodes = HuffmanTables.makeCanonicalHuff(codeLengthLengths, 7);
		for (int i = 0; i < bl_counts.length; i++)
		{
			int len = codeLengthLengths[i];
			// the repeat codes carry extra bits
			switch (i)
			{
				case 16 :
					len += 2;
					break;
				case 17 :
					len += 3;
					break;
				// Symbol 18 with a 4-bit code costs 4 + 7 = 11 bits per use.
				case 18 :
					len += 7;
					break;
			}
			dynamicBits += bl_counts[i] * len;
		}
		int[] ordered = new int[19];
		int len = 0;
		// Trailing zeros in BL_ORDER order are dropped, so if only position 4 is nonzero, len ends
		// at 5.
		for (int i = 0; i < ordered.length; i++)
		{
			ordered[i] = codeLengthLengths[DeflaterEncoder.BL_ORDER[i]];
			if (ordered[i] > 0)
			{
				len = i + 1;
			}
		}
		orderedCodeLengths = new int[len];
		System.arraycopy(ordered, 0, orderedCodeLengths, 0, len);
		// Each kept code-length length is sent as 3 bits.
		dynamicBits += 3 * len;
	}

	private int[] getLiteralCodes()
	{
		return literalCodes;
	}

	private int[] getLiteralLengths()
	{
		return literalLengths;
	}

	private int[] getDistanceCodes()
	{
		return distanceCodes;
	}

	private int[] getDistanceLengths()
	{
		return distanceLengths;
	}

	private int[] getRunLengthSymbols()
	{
		return runLengthSymbols;
	}

	private int[] getCodeLengthCodes()
	{
		return codeLengthCodes;
	}

	private int[] getCodeLengthLengths()
	{
		return codeLengthLengths;
	}

	private int[] getOrderedCodeLengths()
	{
		return orderedCodeLengths;
	}

	private int getDynamicBits()
	{
		return dynamicBits;
	}

	private int getFixedBits()
	{
		return fixedBits;
	}
}
