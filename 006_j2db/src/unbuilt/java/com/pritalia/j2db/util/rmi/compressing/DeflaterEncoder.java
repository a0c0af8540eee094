/*
 * Compresses bytes into the DEFLATE format and writes the bit stream to an OutputStream set
 * through setOutput. compressBytes hashes each three-byte sequence into hashValues, hashHeads and
 * chainDistances, follows the chains to find earlier copies, and packs literals and
 * length/distance pairs into symbolBuffer, while appendToWindow keeps the raw bytes in
 * slidingWindow. When the buffer fills, or on flush, syncFlush, flushStored or finish, writeBlock
 * prices stored, fixed and dynamic coding and writes the cheapest through writeBits, which packs
 * bits low-order first into outBuffer. Bytes still unemitted when a call ends are held in
 * pendingState, bitBuffer, matchPos and matchLength, and each flushing method first turns them
 * into symbols through flushPending. deflateRange runs data through the matcher with bulkMode set,
 * which makes writeBlock discard full buffers instead of writing them.
 */
package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeflaterEncoder
{
	/**
	 * One slot per ring position, holding the three input bytes that end at that position packed
	 * into 24 bits; the length is a power of two, so values.length - 1 serves as the wrap mask.
	 */
	private final int[] hashValues;

	/**
	 * Ring slot that the next input byte's three-byte value is stored into.
	 */
	private int windowCursor;

	/**
	 * Input bytes taken so far to fill the first three-byte value, capped at 2; it is cleared only
	 * by reset.
	 */
	private int primedCount;

	/**
	 * The last two input bytes, the older one in bits 8 to 15; flushPending emits them as literals
	 * when they are still pending.
	 */
	private int bitBuffer;

	/**
	 * Per ring slot, the distance back to the previous slot with the same hash, where 0 ends the
	 * chain; char storage limits it to 16 bits.
	 */
	private final char[] chainDistances;

	/**
	 * Per hash bucket, the newest slot with that hash plus one, so that 0 can mean an empty
	 * bucket.
	 */
	private final char[] hashHeads;

	/**
	 * Raw input kept for stored blocks: 65794 bytes, that is 65536 plus 258 for a pending match
	 * tail.
	 */
	private final byte[] slidingWindow;

	private int windowPos;

	/**
	 * 0 when nothing is pending, 1 or 2 when that many trailing bytes are not yet emitted, and 3
	 * or more for the length of a match still growing.
	 */
	private int pendingState;

	private int matchPos;

	/**
	 * Distance, not length, of the match being grown; makeCopySymbol receives it as its dist
	 * argument.
	 */
	private int matchLength;

	/**
	 * Chain steps allowed when a new match is first sought; maxDistance caps how far back that
	 * search may reach.
	 */
	private int chainLimit;

	private final int maxDistance;

	/**
	 * Chain steps for findPreviousSequence when extending a match, quartered once the match is
	 * longer than goodLength.
	 */
	private int chainLimitShort;

	private final int maxDistLimit;

	private int goodLength;

	/**
	 * Matches no longer than maxLazyLength get a second search starting one byte later, with
	 * niceLength steps and distance capped by minDistLimit.
	 */
	private int maxLazyLength;

	private int niceLength;

	private final int minDistLimit;

	private boolean huffmanOnly;

	/**
	 * Packed block symbols: a literal is its byte value, and a copy uses the bit layout built by
	 * makeCopySymbol.
	 */
	private final int[] symbolBuffer;

	private int symbolCount;

	private OutputStream output;

	/**
	 * Bits not yet forming a whole byte, lowest bit first; bitCount stays in 0..7 between
	 * writeBits calls.
	 */
	private int bitAccum;

	private int bitCount;

	/**
	 * Bit length of the last end-of-block code, or 0 after a stored block; syncFlush reads it.
	 */
	private int eobLength;

	private final byte[] outBuffer;

	private int outPos;

	/**
	 * Set only for the duration of deflateRange.
	 */
	private boolean bulkMode;

	public static final int HUFF = 1;

	public static final int SPEED = 2;

	public static final int MEDIUM = 3;

	public static final int COMPACT = 4;

	private static final int[] LENGTH = HuffmanTables.LENGTH_BASE;

	private static final int[] LENGTH_ENUM = HuffmanTables.LENGTH_EXTRA_BITS;

	private static final int[] DIST = HuffmanTables.DIST_BASE;

	private static final int[] DIST_ENUM = HuffmanTables.DIST_EXTRA_BITS;

	private static final int[] FIXED_LIT_CODE;

	private static final int[] FIXED_DIST_CODE;

	private static final int[] PERM_CT = HuffmanTables.EMPTY_INTS;

	private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };
	/**
	 * Code lengths for DEFLATE's fixed Huffman block: literals 0-143 use 8 bits, 144-255 use 9,
	 * symbols 256-279 use 7, 280-287 use 8, and every distance code uses 5.
	 */
	static
	{
		int[] lens = new int[288];
		for (int i = 0; i < 144; i++)
		{
			lens[i] = 8;
		}
		for (int i = 144; i < 256; i++)
		{
			lens[i] = 9;
		}
		for (int i = 256; i < 280; i++)
		{
			lens[i] = 7;
		}
		for (int i = 280; i < 288; i++)
		{
			lens[i] = 8;
		}
		FIXED_LIT_CODE = HuffmanTables.makeCanonicalHuff(lens, 15);

		int[] dlens = new int[32];
		for (int i = 0; i < 32; i++)
		{
			dlens[i] = 5;
		}
		FIXED_DIST_CODE = HuffmanTables.makeCanonicalHuff(dlens, 15);
	}

	public DeflaterEncoder()
	{
		this(0, 15);
	}

	public DeflaterEncoder(int lvl)
	{
		this(lvl, 15);
	}

	/**
	 * wbits sets the ring size to 2^wbits slots; with 15 that gives 32768 slots and a maximum
	 * match distance of 32768 - 261 = 32507.
	 */
	public DeflaterEncoder(int lvl, int wbits)
	{
		if ((wbits < 9) || (wbits > 15))
		{
			throw new IllegalArgumentException(messages[2] + wbits);
		}
		int s = 1 << wbits;
		hashValues = (new int[s]);
		chainDistances = (new char[s]);
		hashHeads = (new char[s]);
		this.maxDistance = (s - 261);
		this.maxDistLimit = (s - 261);
		this.minDistLimit = (s - 261);
		// Level 0 selects level 3; level 1 sets only huffmanOnly, leaving every chain and length
		// limit at 0.
		if (lvl == 0)
		{
			lvl = 3;
		}
		switch (lvl)
		{
			case 1 :
				this.huffmanOnly = true;
				break;
			case 2 :
				this.chainLimit = 16;
				this.chainLimitShort = 8;
				this.goodLength = 8;
				this.maxLazyLength = 4;
				this.niceLength = 4;
				break;
			case 3 :
				this.chainLimit = 128;
				this.chainLimitShort = 128;
				this.goodLength = 64;
				this.maxLazyLength = 64;
				this.niceLength = 32;
				break;
			case 4 :
				this.chainLimit = 1024;
				this.chainLimitShort = 1024;
				this.goodLength = 258;
				this.maxLazyLength = 258;
				this.niceLength = 1024;
				break;
			default :
				throw new IllegalArgumentException(messages[1] + lvl);
		}
		// A block holds at most 16384 symbols, and the output goes out in 4096-byte writes.
		this.symbolBuffer = (new int[16384]);
		this.slidingWindow = (new byte[65794]);
		this.outBuffer = (new byte[4096]);
	}

	/**
	 * Returns to the state of a fresh encoder but keeps the output stream; hashValues is not
	 * cleared because zeroed heads and chains already hide every stale value.
	 */
	public void reset()
	{
		int b = CompressingSocket.flowControl;
		this.windowCursor = 0;
		this.primedCount = 0;
		this.bitBuffer = 0;
		int i = 0;
		int len = this.hashValues.length;
		while (i < len)
		{
			this.chainDistances[i] = 0;
			i++;
			if (b != 0)
				break;
		}
		int j = 0;
		len = this.hashHeads.length;
		while (j < len)
		{
			this.hashHeads[j] = 0;
			j++;
			if (b != 0)
				break;
		}
		this.windowPos = 0;
		this.pendingState = 0;
		this.symbolCount = 0;
		this.bitAccum = 0;
		this.bitCount = 0;

		this.eobLength = 0;
		this.outPos = 0;
		this.bulkMode = false;
	}

	public OutputStream getOutput()
	{
		return output;
	}

	public void setOutput(OutputStream output)
	{
		this.output = output;
	}

	/**
	 * Reads 4096 bytes at a time until end of stream; the reads only prime the matcher through
	 * deflateRange and write nothing.
	 */
	public void deflateStream(InputStream source) throws IOException
	{
		byte[] buf = new byte[4096];
		int pos;
		while ((pos = source.read(buf)) >= 0)
		{
			deflateRange(buf, 0, pos);
		}
	}

	public void deflateBytes(byte[] data)
	{
		deflateRange(data, 0, data.length);
	}

	/**
	 * Runs the data through compressBytes to fill the hash tables, then drops the pending bytes,
	 * buffered symbols and window contents; an IOException is rethrown as an Error.
	 */
	public void deflateRange(byte[] data, int off, int len)
	{
		try
		{ this.bulkMode = true;
			compressBytes(data, off, len);
			this.bulkMode = false;
			this.windowPos = 0;
			this.pendingState = 0;
			this.symbolCount = 0;
			this.eobLength = 0;
		}
		catch (IOException e)
		{ throw new Error(e.getMessage());
		}
	}

	/**
	 * Packs a copy into one int: bits 0-8 length symbol, 9-13 extra length bits, 14-18 distance
	 * code, 19 and up extra distance bits. For example, length 3 at distance 2 gives 257 + (1 <<
	 * 14) = 16641.
	 */
	private static int makeCopySymbol(int len, int dist)
	{
		int b = CompressingSocket.flowControl;
		int litsym, extra, distsym, distextra;
		// Lengths 3 to 10 map straight to symbols 257 to 264 and length 258 to symbol 285; other
		// lengths search LENGTH for the last base that is not above them.
		if (len <= 10)
		{
			litsym = len + 254;
			extra = 0;
		}
		else if (len == 258)
		{
			litsym = 285;
			extra = 0;
		}
		else
		{
			int lenNum = 9;
			while ((lenNum < 29) && (LENGTH[lenNum] <= len))
			{
				lenNum++;
				if (b != 0)
					break;
			}
			litsym = lenNum + 256;
			extra = len - LENGTH[lenNum - 1];
		}
		// Distances 1 to 4 map straight to codes 0 to 3 with no extra bits.
		if (dist <= 4)
		{
			distsym = dist - 1;
			distextra = 0;
		}
		else
		{
			int distNum = 5;
			while ((distNum < 30) && (DIST[distNum] <= dist))
			{
				distNum++;
				if (b != 0)
					break;
			}
			distsym = distNum - 1;
			distextra = dist - DIST[distNum - 1];
		}
		return litsym + (extra << 9) + (distsym << 14) + (distextra << 19);
	}

	// walks the hash chain from start and returns the accumulated distance of the first earlier
	// occurrence whose seqLen preceding values and final value match, or 0 if none is found
	private static int findPreviousSequence(int[] values, int mask, char[] chain, int start, int dist, int seqLen, int value, int tries, int limit)
	{
		int b = CompressingSocket.flowControl;
		int cand = start;
		search : while (tries-- > 0)
		{
			char dif = chain[cand];
			if (dif == 0)
			{
				return 0;
			}
			dist += dif;
			if (dist > limit)
				return 0;
			cand = (cand - dif) & mask;
			int i, k, j;
			k = seqLen;
			i = start;
			j = cand;
			if (k >= 3)
			{
				while (k >= 3)
				{
					if (values[i] != values[j])
						continue search;
					k -= 3;
					i = (i + 3) & mask;
					j = (j + 3) & mask;
					if (b != 0)
						break;
				}

				switch (k)
				{
					case 1 :
						i = (i - 2) & mask;
						j = (j - 2) & mask;
						if (values[i] != values[j])
							continue search;
						j = (j + 3) & mask;
						break;
					case 2 :
						i = (i - 1) & mask;
						j = (j - 1) & mask;
						if (values[i] != values[j])
							continue search;
						j = (j + 3) & mask;
						break;
					default :
						break;
				}
			} else
			{
				if (values[i] != values[j])
					continue search;
				j = (j + k) & mask;
			}

			if (values[j] == value)
				return dist;
			if (b != 0)
				break;
		}
		return 0;

	}

	/**
	 * Copies data[off..end) into the slidingWindow ring at windowPos, splitting a copy that
	 * crosses the array end into a tail part and a part at index 0.
	 */
	private void appendToWindow(byte[] data, int off, int end)
	{
		int b = CompressingSocket.flowControl;
		int len = this.slidingWindow.length;
		// Each step copies at most half the window.
		int copyEnd = len >>> 1;
		while (off < end)
		{
			int bytesFree = len - this.windowPos;
			int copyLen = end - off;
			if (copyLen > copyEnd)
				copyLen = copyEnd;
			if (copyLen > bytesFree)
			{
				System.arraycopy(data, off, this.slidingWindow, this.windowPos, bytesFree);
				System.arraycopy(data, off + bytesFree, this.slidingWindow, 0, copyLen - bytesFree);
				this.windowPos = (copyLen - bytesFree);
				if (b != 0)
				{
					System.arraycopy(data, off, this.slidingWindow, this.windowPos, copyLen);
					this.windowPos += copyLen;
				}
			} else
			{
				System.arraycopy(data, off, this.slidingWindow, this.windowPos, copyLen);
				this.windowPos += copyLen;
			}
			off += copyLen;
			if (b != 0)
				break;
		}
	}

	/**
	 * Feeds len bytes through the matcher and adds the finished symbols to symbolBuffer, writing a
	 * block whenever the buffer fills. Unfinished work is saved in the fields so the next call
	 * continues it.
	 */
	public void compressBytes(byte[] input, int off, int len) throws IOException
	{
		int b = CompressingSocket.flowControl;
		if (len == 0)
			return;
		int origOff = off;
		int temp;
		// Huffman-only level: each byte becomes a literal and no hashing is done.
		if (this.huffmanOnly)
		{
			int[] syms = this.symbolBuffer;
			int cnt = this.symbolCount;
			int limit = syms.length;
			do
			{
				if (!(len-- > 0))
				{
					break;
				}
				temp = input[off++] & 0xFF;
				syms[cnt++] = temp;
				if (cnt == limit)
				{
					// The consumed bytes must be in the window before writeBlock runs, because a
					// stored block copies them from slidingWindow.
					appendToWindow(input, origOff, off);
					origOff = off;
					writeBlock(false, cnt);
					cnt = 0;
				}
			}
			while (b == 0);
			this.symbolCount = cnt;
			appendToWindow(input, origOff, off);
			return;
		}
		// The first one or two bytes of the stream only fill bitBuffer; pendingState records them
		// so flushPending can emit them if input ends here.
		if (this.primedCount < 2)
		{
			temp = input[off++] & 0xFF;
			len--;
			if (this.primedCount == 0)
			{
				this.bitBuffer = temp;
				this.pendingState = 1;
				if (len == 0)
				{
					appendToWindow(input, origOff, off);
					return;
				}
				temp = input[off++] & 0xFF;
				len--;
			}
			this.bitBuffer = (this.bitBuffer << 8 | temp);
			this.primedCount = 2;
			this.pendingState = 2;
			if (len == 0)
			{
				appendToWindow(input, origOff, off);
				return;
			}
		}
		int[] values = this.hashValues;
		int mask = values.length - 1;
		int pos = this.windowCursor;
		int seq = this.bitBuffer;
		char[] chain = this.chainDistances;
		char[] hashes = this.hashHeads;
		int hmask = hashes.length - 1;
		// state follows pendingState: below 2 the three-byte value is still filling, 2 means two
		// bytes are pending with no match, 3 and up is the length of the open match.
		int state = this.pendingState;
		int mpos = this.matchPos;
		int mlen = this.matchLength;
		int[] syms = this.symbolBuffer;
		int symlen = this.symbolCount;
		int maxPos = syms.length;
		int chainlimit = this.chainLimit;
		int maxdist = this.maxDistance;
		int chainlimit2 = this.chainLimitShort;
		int maxshortdist = this.maxDistLimit;
		int goodlen = this.goodLength;
		int lazylen = this.maxLazyLength;
		int nicelen = this.niceLength;
		int mindist = this.minDistLimit;

		while (len-- > 0)
		{
			// the last three bytes, hashed to find earlier occurrences
			int cur = seq << 8 | input[off++] & 0xFF;
			seq = cur & 0xFFFF;
			values[pos] = cur;
			// Mixes the 24-bit value into a bucket index of the same width as the ring.
			int hash = cur + (cur >>> 4) + (cur >>> 8) + (cur >>> 9) - (cur >>> 16) & hmask;
			int prev = hashes[hash] - 1;
			int dist;
			if (prev < 0)
			{
				dist = 0;
			}
			else
			{
				int prevValue = values[prev];
				// The head slot may have been refilled since it was recorded, so its current value
				// is re-hashed and kept only when the bucket still matches.
				if ((prevValue + (prevValue >>> 4) + (prevValue >>> 8) + (prevValue >>> 9) - (prevValue >>> 16) & hmask) == hash)
				{
					dist = pos - prev & mask;
				}
				else
				{
					dist = 0;
				}
			}
			// Stores the slot plus one, keeping 0 free for an empty bucket.
			hashes[hash] = ((char) (pos + 1));
			chain[pos] = ((char) dist);
			int curPos = pos;
			pos = (pos + 1) & mask;
			if (state < 2)
			{
				state++;
				continue;
			}
			if (state == 2)
			{
				// No earlier sequence shares this hash, so the oldest of the three bytes is
				// emitted as a literal and the other two stay pending.
				if (dist == 0)
				{
					syms[symlen++] = (cur >>> 16);
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}
					continue;
				}

				// Walks the chain, adding up distances, until a slot holds exactly the same three
				// bytes, chainlimit steps run out, or the total exceeds maxdist; mlen ends as the
				// match distance or 0.
				mlen = dist;
				int p = prev;
				int tries = chainlimit;
				while (true)
				{
					if (tries-- > 0)
					{
						if (values[p] != cur)
						{
							char c = chain[p];
							if (c != 0)
							{
								mlen += c;
								if (mlen <= maxdist)
								{
									p = p - c & mask;
									if (b == 0)
										continue;
								}
							}
							mlen = 0;
						}
					}
					else
					{
						mlen = 0;
					}
					break;
				}

				if (mlen == 0)
				{
					syms[symlen++] = (cur >>> 16);
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}
					continue;
				}

				// mpos is the slot where the earlier copy of the three bytes ends.
				mpos = curPos - mlen & mask;
				state = 3;
				// When the copy's slot is the one the cursor fills next, the match is emitted at
				// once with length 3 and nothing stays pending.
				if (mpos == pos)
				{
					syms[symlen++] = makeCopySymbol(state, mlen);
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}

					state = 0;
				}
				continue;
			}
			// The open match grows when the value at the same distance back equals the new three
			// bytes; it is emitted once it reaches mpos or 258 bytes, the largest DEFLATE length.
			if (values[curPos - mlen & mask] == cur)
			{
				state++;
				if (mpos != pos && state != 258)
					continue;
				syms[symlen++] = makeCopySymbol(state, mlen);
				if (symlen == maxPos)
				{
					appendToWindow(input, origOff, off);
					origOff = off;
					writeBlock(false, symlen);
					symlen = 0;
				}

				state = 0;
				continue;
			}
			// The match breaks at this distance, so the chain from its source is searched for a
			// farther copy matching all state - 2 earlier values and the new one.
			int found = findPreviousSequence(values, mask, chain, mpos, mlen, state - 2, cur, state > goodlen ? chainlimit2 >>> 2 : chainlimit2, maxshortdist);
			if (found > 0)
			{
				mlen = found;
				// The new source starts state - 2 slots before the current value, the found
				// distance further back.
				mpos = curPos - (state - 2) - found & mask;
				state++;
				if (mpos != pos && state != 258)
					continue;
				syms[symlen++] = makeCopySymbol(state, mlen);
				if (symlen == maxPos)
				{
					appendToWindow(input, origOff, off);
					origOff = off;
					writeBlock(false, symlen);
					symlen = 0;
				}

				state = 0;
				continue;
			}
			// Lazy step: look for a match that starts one byte later and is no farther away than
			// the current one.
			if (state <= lazylen)
			{
				int adjustedPos = curPos - (state - 2) + 1 & mask;
				int distLimit = mindist;
				if (distLimit > mlen)
				{
					distLimit = mlen;
				}
				int lazyFound = findPreviousSequence(values, mask, chain, adjustedPos, 0, state - 3, cur, nicelen, distLimit);
				if (lazyFound > 0)
				{
					// The first byte of the current match (the top byte of values[mpos]) becomes a
					// literal, and the match restarts one byte later with the same length.
					syms[symlen++] = values[mpos] >>> 16;
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}

					mlen = lazyFound;
					mpos = adjustedPos - lazyFound & mask;
					if (mpos != pos)
						continue;
					syms[symlen++] = makeCopySymbol(state, mlen);
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}

					state = 0;
					continue;
				}
			}
			// The 6144 limit applies only to three-byte matches; longer ones are always emitted as
			// copies.
			if (state == 3 && mlen > 6144)
			{
				// a short match this far back costs more than its three literals
				int threeBytes = values[mpos];
				for (int shift = 16; shift >= 0; shift -= 8)
				{
					syms[symlen++] = threeBytes >>> shift & 0xFF;
					if (symlen == maxPos)
					{
						appendToWindow(input, origOff, off);
						origOff = off;
						writeBlock(false, symlen);
						symlen = 0;
					}
					if (b != 0)
						break;
				}
			}
			else
			{
				syms[symlen++] = makeCopySymbol(state, mlen);
				if (symlen == maxPos)
				{
					appendToWindow(input, origOff, off);
					origOff = off;
					writeBlock(false, symlen);
					symlen = 0;
				}
			}

			// The current byte broke the match and is left as the single pending byte.
			state = 1;
			if (b != 0)
				break;
		}
		// Saves the matcher state so that the next call or flushPending can finish the pending
		// bytes.
		this.windowCursor = pos;
		this.bitBuffer = seq;
		this.pendingState = state;
		this.matchPos = mpos;
		this.matchLength = mlen;
		this.symbolCount = symlen;
		appendToWindow(input, origOff, off);
	}

	/**
	 * Turns pending bytes into symbols: state 1 emits the last byte, state 2 the last two, and 3
	 * or more a copy of pendingState bytes at distance matchLength.
	 */
	private void flushPending() throws IOException
	{
		int b = CompressingSocket.flowControl;
		switch (this.pendingState)
		{
			case 0 :
				if (b == 0)
					break;
			case 1 :
				this.symbolBuffer[this.symbolCount++] = (this.bitBuffer & 0xFF);
				if (this.symbolCount != this.symbolBuffer.length)
					break;
				writeBlock(false, symbolCount);
				if (b == 0)
					break;
			case 2 :
				this.symbolBuffer[this.symbolCount++] = (this.bitBuffer >>> 8 & 0xFF);
				if (this.symbolCount == this.symbolBuffer.length)
					writeBlock(false, symbolCount);
				this.symbolBuffer[this.symbolCount++] = (this.bitBuffer & 0xFF);
				if (this.symbolCount != this.symbolBuffer.length)
					break;
				writeBlock(false, symbolCount);
				if (b == 0)
					break;
			default :
				this.symbolBuffer[this.symbolCount++] = makeCopySymbol(this.pendingState, this.matchLength);
				if (this.symbolCount == this.symbolBuffer.length)
					writeBlock(false, symbolCount);
		}
		this.pendingState = 0;
	}

	/**
	 * Sorts values[off..off+count) into ascending order with a 1-based max heap (base = off - 1):
	 * sift-up insertion builds the heap, then the maximum is swapped to the end and the new root
	 * sifted down.
	 */
	private static void heapSort(int[] values, int off, int count)
	{
		int b = CompressingSocket.flowControl;
		if (count <= 1)
		{
			return;
		}
		int base = off - 1;
		for (int vp = 2; vp <= count; vp++)
		{
			int v = values[base + vp];
			for (int i = vp; i > 1;)
			{
				int j = i >>> 1;
				int w = values[base + j];
				if (w > v)
					break;
				values[base + i] = w;
				values[base + j] = v;
				i = j;
				if (b != 0)
					break;
			}
			if (b != 0)
				break;
		}
		for (int vp = count; vp > 1; vp--)
		{
			int v = values[base + vp];
			values[base + vp] = values[base + 1];
			values[base + 1] = v;
			int i = 1;
			do
			{
				int j0 = i << 1;
				int j = j0 + 1;
				if (j0 >= vp)
				{
					break;
				}
				int x, y;
				if (j >= vp)
				{
					x = j0;
					y = values[base + j0];
				}
				else
				{
					int left = values[base + j0];
					int right = values[base + j];
					if (left > right)
					{
						x = j0;
						y = left;
					}
					else
					{
						x = j;
						y = right;
					}
				}
				if (v > y)
					break;
				values[base + i] = y;
				values[base + x] = v;
				i = x;
			}
			while (b == 0);
			if (b != 0)
				return;
		}
	}

	/**
	 * Returns a code length per symbol, at most maxLen. Each symbol is packed as frequency << 10
	 * plus 0x200 plus symbol, so 9-bit symbols only; symbol 65 with frequency 3 gives 3072 + 512 +
	 * 65 = 3649. Sorting thus orders by frequency, then symbol.
	 */
	private static int[] makeHuffmanCodes(int[] freqs, int maxLen)
	{
		int b = CompressingSocket.flowControl;
		int len = freqs.length;
		int[] map = new int[len];
		for (int i = 0; i < len; i++)
		{
			map[i] = i + 512 + (freqs[i] << 10);
			if (b != 0)
				break;
		}
		heapSort(map, 0, len);
		int i0 = 0;
		// Zero-frequency symbols sort first and are skipped; they keep length 0.
		while (i0 < len && map[i0] >>> 10 == 0)
		{
			i0++;
			if (b != 0)
				break;
		}
		if (i0 == len)
		{
			return new int[len];
		}
		// A single used symbol still gets a 1-bit code.
		if (i0 == len - 1)
		{
			int[] lengths = new int[len];
			lengths[map[i0] & 0x1ff] = 1;
			return lengths;
		}
		// merge the sorted leaves and the queue of built nodes; leaves carry 0x200 plus their symbol,
		// built nodes their index into tree, which holds the two child references of each node
		int[] nodes = new int[len - 1];
		int head = 0;
		int tail = 0;
		int[] tree = new int[len - 1];
		int treeCount = 0;
		// Runs until every leaf is used and the node queue holds only the root.
		while (i0 != len || tail != head + 1)
		{
			int left, right;
			if (tail == head)
			{
				left = map[i0++];
				right = map[i0++];
			}
			else if (i0 == len)
			{
				left = nodes[head++];
				right = nodes[head++];
			}
			else
			{
				int node = nodes[head];
				int leaf = map[i0];
				// On equal frequency a built node is taken before a leaf, because its low bits are
				// a tree index below 0x200.
				if (node < leaf)
				{
					left = node;
					head++;
				}
				else
				{
					left = leaf;
					i0++;
				}
				if (head == tail)
				{
					right = map[i0++];
				}
				else if (i0 == len)
				{
					right = nodes[head++];
				}
				else
				{
					node = nodes[head];
					leaf = map[i0];
					if (node < leaf)
					{
						right = node;
						head++;
					}
					else
					{
						right = leaf;
						i0++;
					}
				}
			}
			// A new node's upper bits sum its children's frequencies, and its low bits give its
			// index in tree.
			nodes[tail++] = (left & ~0x3ff) + (right & ~0x3ff) + treeCount;
			tree[treeCount++] = (left & 0x3ff) + ((right & 0x3ff) << 10);
		}
		int root = nodes[head] & 0x1ff;
		int[] counts = new int[maxLen + 1];
		int overflow = getCodeLengths(tree, root, 0, counts, maxLen);
		int i = maxLen;
		// Each overflow unit moves one leaf from the deepest filled level above maxLen down one
		// level, splitting it into two leaves, so counts again describe a complete code.
		while (overflow-- > 0)
		{
			if (i == maxLen)
			{
				do
				{
					i--;
				}
				while (counts[i] == 0);
			}
			counts[i]--;
			i++;
			counts[i] += 2;
			if (b != 0)
				break;
		}
		// Lengths are handed out from maxLen down, starting at the rarest used symbol, so rarer
		// symbols get the longer codes.
		int[] codes = new int[len];
		int k = 0;
		while (map[k] >>> 10 == 0)
		{
			k++;
			if (b != 0)
				break;
		}
		for (int bits = maxLen; bits > 0; bits--)
		{
			for (int n = counts[bits]; n > 0; n--)
			{
				codes[map[k++] & 0x1ff] = bits;
				if (b != 0)
					break;
			}
			if (b != 0)
				return codes;
		}
		return codes;
	}

	// counts leaves per depth; returns how many leaves lie deeper than maxLen, less the nodes cut at maxLen
	private static int getCodeLengths(int[] tree, int node, int depth, int[] counts, int maxLen)
	{
		if ((node & 0x200) != 0)
		{
			if (depth > maxLen)
			{
				return 1;
			}
			counts[depth]++;
			return 0;
		}

		int result;
		// An inner node at maxLen counts as one leaf there; with three leaves below it the call
		// returns -1 + 3 = 2 units of overflow.
		if (depth == maxLen)
		{
			counts[maxLen]++;
			result = -1;
			if (CompressingSocket.flowControl != 0)
				result = 0;
		}
		else
		{
			result = 0;
		}

		int tmp = tree[node];
		int tmp1 = depth + 1;
		return result + getCodeLengths(tree, tmp & 0x3FF, tmp1, counts, maxLen) + getCodeLengths(tree, tmp >>> 10 & 0x3FF, tmp1, counts, maxLen);

	}

	// run-length codes the code lengths; tokens 16, 17 and 18 carry their repeat count above bit 5
	private static int[] compressTrees(int[] litLens, int litCount, int[] distLens, int distCount, int[] freqs)
	{
		int b = CompressingSocket.flowControl;
		int total = litCount + distCount;
		int[] all = new int[total];
		System.arraycopy(litLens, 0, all, 0, litCount);
		System.arraycopy(distLens, 0, all, litCount, distCount);
		int p = 0;
		int[] curr = new int[total];
		int j1 = 0;
		while (p < total)
		{
			int v = all[p++];
			// Eight zeros in a row become the single token 17 + (5 << 5) = 177; runs of 11 to 138
			// zeros use token 18.
			if (v == 0)
			{
				int k = 1;
				while (k < 138 && p < total && all[p] == 0)
				{
					k++;
					p++;
					if (b != 0)
						break;
				}
				switch (k)
				{
					case 1 :
						curr[j1++] = 0;
						freqs[0]++;
						break;
					case 2 :
						curr[j1++] = 0;
						curr[j1++] = 0;
						freqs[0] += 2;
						break;
					default :
						if (k <= 10)
						{
							curr[j1++] = (17 + (k - 3 << 5));
							freqs[17]++;
						} else
						{
							curr[j1++] = (18 + (k - 11 << 5));
							freqs[18]++;
						}
				}
			}
			else
			{
				// A nonzero length is written once and up to six repeats follow; a 5 followed by
				// four more 5s gives 5 and then 16 + (1 << 5) = 48.
				int k = 0;
				while (k < 6 && p < total && all[p] == v)
				{
					k++;
					p++;
					if (b != 0)
						break;
				}
				curr[j1++] = v;
				freqs[v]++;
				switch (k)
				{
					case 0 :
						break;
					case 1 :
						curr[j1++] = v;
						freqs[v]++;
						break;
					case 2 :
						curr[j1++] = v;
						curr[j1++] = v;
						freqs[v] += 2;
						break;
					default :
						curr[j1++] = 16 + (k - 3 << 5);
						freqs[16]++;
				}
			}
			if (b != 0)
				break;
		}
		int[] result = new int[j1];
		System.arraycopy(curr, 0, result, 0, j1);
		return result;
	}

	/**
	 * Appends the low len bits of data, lowest first, and writes outBuffer out whenever it fills.
	 * data must have no set bits above len, since the partial byte keeps them. For example, 5 bits
	 * with bitCount 6 complete one byte with 2 bits and leave 3 bits, bitCount 3.
	 */
	private void writeBits(int data, int len) throws IOException
	{
		if (len == 0)
			return;
		do
		{
			int cnt = 8 - this.bitCount;
			int avail = data << this.bitCount | this.bitAccum;
			if (cnt > len)
			{
				this.bitAccum = avail;
				this.bitCount += len;
				return;
			}
			if (cnt == len)
			{
				this.outBuffer[this.outPos++] = ((byte) avail);
				if (this.outPos == this.outBuffer.length)
				{
					this.output.write(this.outBuffer);
					this.outPos = 0;
				}

				this.bitAccum = 0;
				this.bitCount = 0;
				return;
			}
			this.outBuffer[this.outPos++] = ((byte) avail);
			if (this.outPos == this.outBuffer.length)
			{
				this.output.write(this.outBuffer);
				this.outPos = 0;
			}

			data >>>= cnt;
			len -= cnt;
			this.bitAccum = 0;
			this.bitCount = 0;
		}
		while (true);
	}

	/**
	 * Writes out whole buffered bytes; a partial byte stays in bitAccum.
	 */
	private void flushOutput() throws IOException
	{
		if (this.outPos > 0)
		{
			this.output.write(this.outBuffer, 0, this.outPos);
			this.outPos = 0;
		}
	}

	/**
	 * Writes the first count buffered symbols as one block, then moves the bytes left after it to
	 * the front of slidingWindow. litLens and distLens hold symbol frequencies, not lengths.
	 */
	private void writeBlock(boolean lastBlock, int count) throws IOException
	{
		int b = CompressingSocket.flowControl;
		// In bulk mode the symbols are dropped and nothing is written.
		if (this.bulkMode)
		{
			this.symbolCount = 0;
			return;
		}
		int[] syms = this.symbolBuffer;
		int[] litLens = new int[286];
		int[] distLens = new int[30];
		// The end-of-block symbol occurs once in every block.
		litLens[256] = 1;
		int bits = 0;
		int p = 0;
		do
		{
			if (!(p < count))
			{
				break;
			}
			int sym = syms[p];
			int symbol = sym & 0x1FF;
			litLens[symbol]++;
			if (symbol < 256)
			{
				bits += 8;
			}
			else
			{
				// For a copy, the LENGTH base plus its extra bits gives the bytes it covers; bits
				// counts raw bits, so bits >>> 3 is the block's byte count.
				bits += 8 * (LENGTH[symbol - 257] + (sym >>> 9 & 0x1F));
				distLens[sym >>> 14 & 0x1F]++;
			}

			p++;
			if (b != 0)
				break;
		}
		while (b == 0);

		// header bits a stored block would add, one header per 65535 bytes
		int tmp = 0;
		for (int done = 0; done < bits; done += 65535)
		{
			if (done == 0)
			{
				// With bitCount 0 a stored header costs 40 bits: 3 header bits, 5 padding bits and
				// 32 for LEN and NLEN. With bitCount 6 the header spills into the next byte,
				// leaving 7 padding bits, so it costs 42.
				tmp = this.bitCount > 5 ? 48 - this.bitCount : 40 - this.bitCount;
			}
			else
			{
				tmp += 40;
			}
			if (b != 0)
				break;
		}
		int bytes = bits >>> 3;
		bits += tmp;
		DeflateBlockCost ml = new DeflateBlockCost(litLens, distLens);
		int mbits = ml.STORED_BITS;
		int mlibits = ml.FIXED_BITS;
		// Stored coding wins when its count is no more than both DeflateBlockCost figures;
		// otherwise fixed codes are used when mlibits is no more than mbits, and dynamic codes
		// when it is not.
		if (bits <= mlibits && bits <= mbits)
		{
			this.eobLength = 0;
			writeBits(lastBlock ? 1 : 0, 3);
			if (this.bitCount > 0)
			{
				writeBits(0, 8 - this.bitCount);
			}
			// LEN in the low 16 bits and its complement NLEN in the high 16 bits.
			writeBits(bytes | (bytes ^ 0xFFFFFFFF) << 16, 32);
			flushOutput();
			// The raw bytes start at index 0 because every earlier block moved its leftover bytes
			// there.
			this.output.write(this.slidingWindow, 0, bytes);
		}
		else if (mlibits <= mbits)
		{
			writeBits(lastBlock ? 3 : 2, 3);
			p = 0;
			do
			{
				if (!(p < count))
				{
					break;
				}
				int sym = this.symbolBuffer[p];
				int symbol = sym & 0x1FF;
				if (symbol < 256)
				{
					writeBits(FIXED_LIT_CODE[symbol], symbol < 144 ? 8 : 9);
				}
				else
				{
					writeBits(FIXED_LIT_CODE[symbol], symbol < 280 ? 7 : 8);
					int le = LENGTH_ENUM[symbol - 257];
					if (le > 0)
					{
						writeBits(sym >>> 9 & 0x1F, le);
					}
					int dc = sym >>> 14 & 0x1F;
					writeBits(FIXED_DIST_CODE[dc], 5);
					le = DIST_ENUM[dc];
					if (le > 0)
					{
						writeBits(sym >>> 19, le);
					}
				}
				p++;
				if (b != 0)
					break;
			}
			while (b == 0);
			writeBits(FIXED_LIT_CODE[256], 7);
			this.eobLength = 7;
		}
		else
		{
			int[] lca = ml.MONO;
			int[] lcl = ml.ML;
			int[] dca = ml.MW;
			int[] dcl = ml.MAX;
			int[] pca = ml.MIN;
			int pc = pca.length;
			int[] cca = ml.VALUE;
			int[] ccl = ml.COUNT;
			int[] mref = ml.NUM;
			int mc = mref.length;
			// Dynamic header: type bits, then the literal/length code count minus 257, the
			// distance code count minus 1, and the code-length code count minus 4.
			writeBits(lastBlock ? 5 : 4, 3);
			writeBits(lca.length - 257, 5);
			writeBits(dca.length - 1, 5);
			writeBits(mc - 4, 4);

			p = 0;
			while (p < mc)
			{
				writeBits(mref[p], 3);
				p++;
				if (b != 0)
					break;
			}

			// Code lengths as run-length tokens, in the layout compressTrees produces: tokens 16,
			// 17 and 18 carry 2, 3 and 7 repeat bits above bit 5.
			p = 0;
			do
			{
				if (!(p < pc))
				{
					break;
				}
				int tok = pca[p];
				int v = tok & 0x1F;
				writeBits(cca[v], ccl[v]);
				switch (v)
				{
					case 16 :
						writeBits(tok >>> 5, 2);
						break;
					case 17 :
						writeBits(tok >>> 5, 3);
						break;
					case 18 :
						writeBits(tok >>> 5, 7);
						break;
					default :
						break;
				}

				p++;
				if (b != 0)
					break;
			}
			while (b == 0);

			p = 0;
			do
			{
				if (!(p < count))
				{
					break;
				}
				int sym = syms[p];
				int symbol = sym & 0x1FF;
				writeBits(lca[symbol], lcl[symbol]);
				if (symbol >= 256)
				{
					int le = LENGTH_ENUM[symbol - 257];
					if (le > 0)
					{
						writeBits(sym >>> 9 & 0x1F, le);
					}
					int dc = sym >>> 14 & 0x1F;
					writeBits(dca[dc], dcl[dc]);
					le = DIST_ENUM[dc];
					if (le > 0)
					{
						writeBits(sym >>> 19, le);
					}
				}
				p++;
				if (b != 0)
					break;
			}
			while (b == 0);

			writeBits(lca[256], lcl[256]);
			this.eobLength = lcl[256];
		}
		flushOutput();
		this.symbolCount = 0;
		// nt is windowPos raised by whole window lengths until it reaches bytes, so nt - bytes
		// counts the bytes added after this block's data. These bytes are copied to index 0; with
		// windowPos 300 and bytes 297, the three bytes at 297 to 299 move to 0 to 2.
		int tmp7 = this.slidingWindow.length;
		int nt = this.windowPos;
		do
		{
			if (nt >= bytes)
			{
				break;
			}
			nt += tmp7;
			if (b != 0)
				break;
		}
		while (b == 0);
		if (bytes < nt)
		{
			int back = nt - bytes;
			if (back > 258)
			{
				throw new Error(messages[0] + back);
			}

			if (back <= this.windowPos)
			{ System.arraycopy(this.slidingWindow, this.windowPos - back, this.slidingWindow, 0, back); }
			else
			{
				int shift = back - this.windowPos;
				System.arraycopy(this.slidingWindow, 0, this.slidingWindow, shift, this.windowPos);
				System.arraycopy(this.slidingWindow, tmp7 - shift, this.slidingWindow, 0, shift);
			}
		}
		this.windowPos = (nt - bytes);
	}

	/**
	 * Ten bits: the 3-bit header for a fixed block, then the 7 zero bits of the fixed end-of-block
	 * code.
	 */
	private void writeEmptyBlock(boolean lastBlock) throws IOException
	{
		writeBits(lastBlock ? 3 : 2, 10);
		this.eobLength = 7;
	}

	/**
	 * Starts a stored block and pads to a byte boundary; with writeLens, LEN 0 and NLEN 0xFFFF
	 * follow, giving an empty stored block.
	 */
	private void writeStoredBlock(boolean lastBlock, boolean writeLens) throws IOException
	{
		writeBits(lastBlock ? 1 : 0, 3);
		if (this.bitCount > 0)
		{
			writeBits(0, 8 - this.bitCount);
		}
		if (writeLens)
		{
			writeBits(-65536, 32);
		}
		this.eobLength = 0;
	}

	/**
	 * Sends pending bytes and buffered symbols as a non-final block; bits of an unfinished byte
	 * stay in bitAccum.
	 */
	public void flush() throws IOException
	{
		flushPending();
		if (this.symbolCount != 0)
		{
			writeBlock(false, this.symbolCount);
		}
	}

	/**
	 * Ends the stream with a final block, an empty fixed one when no symbols remain, then pads and
	 * writes the last byte.
	 */
	public void finish() throws IOException
	{
		flushPending();
		if (this.symbolCount == 0)
		{
			writeEmptyBlock(true);
			if (CompressingSocket.flowControl != 0)
			{
				writeBlock(true, this.symbolCount);
			}
		}
		else
		{
			writeBlock(true, this.symbolCount);
		}
		if (this.bitCount > 0)
		{
			writeBits(0, 8 - this.bitCount);
		}
		flushOutput();
	}

	/**
	 * Ends the current block, then adds an empty fixed block, and a second one when the previous
	 * end-of-block code is short. A stored block counts as 8 bits.
	 */
	public void syncFlush() throws IOException
	{
		flushPending();
		if (this.symbolCount != 0)
		{
			writeBlock(false, this.symbolCount);
		}
		int blockLen = this.eobLength;
		if (blockLen == 0)
		{
			blockLen = 8;
		}
		writeEmptyBlock(false);
		// For example, blockLen 1 with bitCount 6 gives 1 + 4 = 5, which is under 8, so a second
		// empty block is written.
		if (blockLen + (10 - this.bitCount) < 8)
		{
			writeEmptyBlock(false);
		}
		flushOutput();
	}

	/**
	 * Ends the current block, then starts a stored block so the output reaches a byte boundary,
	 * and flushes it.
	 */
	public void flushStored(boolean writeLens) throws IOException
	{
		flushPending();
		if (this.symbolCount != 0)
		{
			writeBlock(false, this.symbolCount);
		}
		writeStoredBlock(false, writeLens);
		flushOutput();
	}

	/**
	 * After the stored block the encoder is reset, so later input is matched with no history.
	 */
	public void finishAndReset(boolean writeLens) throws IOException
	{
		flushStored(writeLens);
		reset();
	}

}
