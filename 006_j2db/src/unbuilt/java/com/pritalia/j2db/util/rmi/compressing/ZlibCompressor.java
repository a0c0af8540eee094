/*
 * Produces a zlib stream in pieces: callers give input with setInput, request finish or a flush
 * mode, and pull bytes with deflate. A DeflaterEncoder writes into an internal ring buffer;
 * deflate drains that buffer first, then feeds the encoder at most 16384 input bytes at a time
 * while updating a running Adler-32, and carries out the pending mode once input is used up. The
 * header is written at the start of deflate and the Adler-32 trailer when finish runs; noHeader
 * suppresses both.
 */
package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compressor class that produces zlib streams.
 * 
 * This API is able to take and produce streams in pieces. This is done by
 * setting input and output ranges, with which it can be determined how much
 * has been processed or produced. A pending flush or finish mode is set
 * explicitly and carried out once all input has been consumed.
 */
public final class ZlibCompressor
{

	private final DeflaterEncoder encoder;
	private final int memLevel;
	private final int windowBits;
	private final boolean noHeader;
	private byte[] inputBuffer;
	private int inputOffset;
	private int inputRemaining;
	private final RingBufferOutputStream output;
	private boolean finished;
	/**
	 * 0 when none; 1 finish, 2 sync flush, 3 and 4 stored flush, 5 and 6 finish-and-reset, carried
	 * out by deflateStep.
	 */
	private int pendingMode;
	private boolean usingChecksum;
	private int checksumValue;
	private boolean headerPending;
	private boolean trailerPending;
	private final Adler32Checksum checksum;
	public ZlibCompressor(boolean noHeader)
	{
		this(3, 15, noHeader);
	}

	public ZlibCompressor(int memLevel, int windowBits, boolean noHeader)
	{
		encoder = new DeflaterEncoder(memLevel, windowBits);
		this.memLevel = memLevel;
		this.windowBits = windowBits;
		this.noHeader = noHeader;
		output = new RingBufferOutputStream(null);
		encoder.setOutput(output);
		headerPending = !noHeader;
		trailerPending = !noHeader;
		checksum = new Adler32Checksum();
	}

	public void reset()
	{
		encoder.reset();
		inputBuffer = null;
		inputOffset = 0;
		inputRemaining = 0;
		output.reset();
		finished = false;
		pendingMode = 0;
		usingChecksum = false;
		headerPending = !noHeader;
		trailerPending = !noHeader;
		checksum.reset();
	}

	/** Whether the compressor is not finished, has no buffered output, no
	 * remaining input and no pending mode.
	 */
	public boolean isComplete()
	{
		return !finished && output.isEmpty() && inputRemaining == 0 && pendingMode == 0;
	}

	public void feedInput(byte[] input) {
		feedInput(input, 0, input.length);
	}

	public void feedInput(byte[] input, int offset, int length)
	{
		// The range is compressed immediately and its own Adler-32 kept for the header, which then
		// sets bit 0x20 and carries that value, but only if this runs before deflate writes the
		// header. These bytes are not added to the trailer checksum.
		Adler32Checksum local = new Adler32Checksum();
		local.update(input, offset, length);
		encoder.deflateRange(input, offset, length);
		checksumValue = local.getValue();
		usingChecksum = true;
	}

	public void setInput(byte[] input)
	{
		setInput(input, 0, input.length);
	}

	public void setInput(byte[] input, int offset, int length)
	{
		// The array is kept by reference, not copied, so it must stay unchanged until
		// inputRemaining reaches zero.
		inputBuffer = input;
		inputOffset = offset;
		inputRemaining = length;
	}

	private static final String errorMessage;
	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 46;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 14;
					break;
			}
			chars[i] ^= key;
		}
		errorMessage = new String(chars).intern();
	}

	private void beginMode(int mode)
	{
		// Only one mode may wait at a time; a second request before deflate carries out the first
		// throws.
		if (pendingMode != 0)
			throw new IllegalArgumentException(errorMessage);
		pendingMode = mode;
	}
	
	private void endMode()
	{
		pendingMode = 0;
	}
	
	public void finish()
	{
		beginMode(1);
	}
	
	public void flush()
	{
		beginMode(2);
	}

	public void setSyncFlush(boolean syncFlush)
	{
		beginMode(syncFlush ? 3 : 4);
	}

	public void setPartialFlush(boolean partial)
	{
		beginMode(partial ? 5 : 6);
	}

	public boolean isFinished()
	{
		return finished && output.isEmpty();
	}

	private void writeHeader()
	{
		if (!headerPending)
			return;
		// The subtraction binds tighter than the shift, so windowBits 15 gives 8 + (7 << 4) =
		// 0x78.
		int cmf = 8 + (windowBits - 8 << 4);
		int level;
		switch (memLevel)
		{
			case 1:
				level = 0;
				break;
			case 2:
				level = 1;
				break;
			case 3:
			default:
				level = 2;
				break;
			case 4:
				level = 3;
				break;
		}
		int flg = level << 6;
		if (usingChecksum)
			flg |= 0x20;
		// Pads FLG so CMF*256+FLG is a multiple of 31: for 0x78 and 0x80, 30848 % 31 = 3, so FLG
		// becomes 0x80 + 28 = 0x9C.
		int rem = (cmf << 8 | flg) % 31;
		if (rem > 0)
			flg += 31 - rem;
		output.write(cmf);
		output.write(flg);
		if (usingChecksum)
		{
			output.write(checksumValue >>> 24);
			output.write(checksumValue >>> 16);
			output.write(checksumValue >>> 8);
			output.write(checksumValue);
		}
		headerPending = false;
	}

	private void writeTrailer()
	{
		if (!trailerPending)
			return;
		// The Adler-32 of all bytes compressed through deflate, written most significant byte
		// first like the header value.
		int value = checksum.getValue();
		output.write(value >>> 24);
		output.write(value >>> 16);
		output.write(value >>> 8);
		output.write(value);
		trailerPending = false;
	}

	private boolean deflateStep() throws IOException
	{
		switch (pendingMode)
		{
			case 1:
				// The trailer must follow the encoder's final output in the buffer, so finish runs
				// before writeTrailer.
				encoder.finish();
				writeTrailer();
				finished = true;
				break;
			case 2:
				encoder.syncFlush();
				break;
			case 3:
				encoder.flushStored(true);
				break;
			case 4:
				encoder.flushStored(false);
				break;
			case 5:
				encoder.finishAndReset(true);
				break;
			case 6:
				encoder.finishAndReset(false);
				break;
			default:
				return false;
		}
		endMode();
		return true;
	}

	public int deflate(byte[] output)
	{
		return deflate(output, 0, output.length);
	}

	public int deflate(byte[] output, int offset, int length)
	{
		if (length == 0)
			return 0;
		if (headerPending)
			writeHeader();
		if (finished)
			return this.output.readInto(output, offset, length);
		try
		{
			while (true)
			{
				// Buffered output is handed out before any more input is compressed.
				int n = this.output.readInto(output, offset, length);
				if (n > 0)
					return n;
				int chunk = inputRemaining;
				if (chunk == 0)
				{
					// With no input and no pending mode there is nothing to produce, so 0 is
					// returned; otherwise the mode runs once and its output is returned.
					if (!deflateStep())
						return 0;
					return this.output.readInto(output, offset, length);
				}
				if (chunk > 16384)
					chunk = 16384;
				encoder.compressBytes(inputBuffer, inputOffset, chunk);
				checksum.update(inputBuffer, inputOffset, chunk);
				inputOffset += chunk;
				inputRemaining -= chunk;
			}
		}
		catch (IOException e)
		{
			// The IOException is rethrown as an unchecked Error carrying only its message.
			throw new Error(e.getMessage());
		}
	}

	public int deflate(OutputStream destination) throws IOException
	{
		if (headerPending)
			writeHeader();
		if (finished)
			return output.drainTo(destination);
		int total = 0;
		while (true)
		{
			// Unlike the array form, this loops until input is used up, draining everything into
			// destination and returning the byte total.
			total += output.drainTo(destination);
			int chunk = inputRemaining;
			if (chunk == 0)
			{
				if (!deflateStep())
					return total;
				return total + output.drainTo(destination);
			}
			if (chunk > 16384)
				chunk = 16384;
			encoder.compressBytes(inputBuffer, inputOffset, chunk);
			checksum.update(inputBuffer, inputOffset, chunk);
			inputOffset += chunk;
			inputRemaining -= chunk;
		}
	}

}
