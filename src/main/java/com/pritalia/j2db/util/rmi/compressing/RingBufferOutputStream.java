package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that stores the written bytes in a fixed size ring buffer.
 * The bytes can be read back with {@link #readInto(byte[], int, int)} or {@link #drainTo(OutputStream)}.
 * Writing more bytes than fit in the buffer throws an Error.
 */

final class RingBufferOutputStream
	extends java.io.OutputStream
{

	/**
	 * the buffer be used as a ring buffer
	 */
	private final byte ring[] = new byte[65600];

	/**
	 * the position to write a byte to the ring buffer
	 */
	private int writePos;

	/**
	 * the position to read a byte from the ring buffer
	 */
	private int readPos;

	private static final String message = "";

	private RingBufferOutputStream()
	{
	}

	/**
	 * Write the byte b to the buffer
	 */
	public void write(int b)
	{
		ring[writePos++] = (byte)b;
		if (writePos == ring.length)
		{
			writePos = 0;
		}

		if (writePos == readPos)
		{
			throw new Error(message);
		}
	}

	/**
	 * Write the bytes to the buffer.
	 */
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	/**
	 * Write the bytes from b starting at  b[off] for len bytes to the internal ring buffer
	 *
	 * @param b - the byte to write
	 * @param off - the offset into b
	 * @param len - the number of bytes to write
	 * @exception Error if there is not enough room to write the bytes
	 */
	public void write(byte[] b, int off, int len)
	{
		int size = writePos - readPos;
		if (size < 0)
		{
			size += ring.length;
		}
		if (size + len >= ring.length)
		{
			throw new Error(message);
		}
		int wlen = ring.length - writePos;
		if (len <= wlen)
		{
			System.arraycopy(b, off, ring, writePos, len);
			writePos += len;
			if (writePos == ring.length)
			{
				writePos = 0;
			}
		}
		else
		{
			// wrapped around array
			// write to the end
			System.arraycopy(b, off, ring, writePos, wlen);
			// write the remaining from the begining
			System.arraycopy(b, off + wlen, ring, 0, len - wlen);

			writePos = len - wlen;
		}
	}

	/**
	 * Read up to <code>len</code> bytes from the internal ring buffer into <code>buf</code> starting at <code>buf[idx]</code>

	 * @param buf - the bytes to copy from the ring buffer to
	 * @param idx - the offset into buf
	 * @param len - the number of bytes to read
	 * @return - the number of bytes read
	 */
	int readInto(byte[] buf, int idx, int len)
	{
		if (writePos == readPos)
		{
			return 0;
		}

		if (writePos > readPos)
		{
			int diff = writePos - readPos;
			if (diff > len)
			{
				diff = len;
			}
			System.arraycopy(ring, readPos, buf, idx, diff);
			readPos += diff;
			return diff;
		}

		int wlen = ring.length - readPos;
		if (wlen >= len)
		{
			// can service with only one arraycopy
			System.arraycopy(ring, readPos, buf, idx, len);
			readPos += len;
			if (readPos == ring.length)
			{
				readPos = 0;
			}
			return len;
		}
		else
		{
			// must service by wrapping around end
			System.arraycopy(ring, readPos, buf, idx, wlen);
			readPos = 0;
			return wlen + readInto(buf, idx + wlen, len - wlen);
		}
	}

	/**
	 * Write all the bytes in the internal ring buffer to <code>stream</code>
	 *
	 * @param stream - the stream to write to.
	 * @return the number of bytes written
	 */
	int drainTo(OutputStream stream) throws IOException
	{
		if (readPos == writePos)
		{
			return 0;
		}

		int diff;
		if (writePos > readPos)
		{
			diff = writePos - readPos;
			stream.write(ring, readPos, diff);
		}
		else
		{
			// wrapped, must write twice for each chunk
			diff = (ring.length + writePos - readPos);
			stream.write(ring, readPos, ring.length - readPos);
			stream.write(ring, 0, writePos);
		}
		readPos = writePos;
		return diff;
	}

	/**
	 * Check to see if there are any unread bytes in the buffer
	 * @return true if there are no unread bytes in the buffer
	 */
	boolean isEmpty()
	{
		return (readPos == writePos);
	}

	/**
	 * Reset the read and write positions to 0
	 */
	void reset()
	{
		readPos = 0;
		writePos = 0;
	}
}
