package com.pritalia.j2db.util.rmi.compressing;

import com.pritalia.j2db.util.Debug;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extends an OutputStream.  It compresses data as it is written.  It also buffers the input and for certain small buffers it decides not to
 * compress the data before it is sent.  The framing for the output is as follows:
 * <p>
 * Each chunk starts with an 8 byte header:
 * <ol>
 * <li><b>[4 byte] compressed len</b> - number of compressed bytes in this chunk, 0 if the chunk is not compressed
 * <li><b>[4 byte] len</b> - number of uncompressed bytes in this chunk
 * </ol>
 * followed by the compressed or uncompressed data of the chunk.
 */
public class CompressedChunkOutputStream extends java.io.OutputStream
{
	/**
	 * the output stream that the compressed data is written to
	 */
	private final OutputStream sink;

	/**
	 * the time that this stream was last flushed
	 */
	private long lastFlushTime = System.currentTimeMillis();

	/**
	 * the buffer to store bytes that have been written to this stream since the creation or since the last flush
	 */
	private byte[] buffer = new byte[8192];

	/**
	 * the number of bytes stored in the buffer
	 */
	private int pending = 0;

	/**
	 * the buffer that receives the compressed data, preceded by room for the chunk header
	 */
	private final ChunkBuffer chunkBuffer;

	/**
	 * the GzipOutputStream that compresses the data as it is being written to this stream
	 */
	private final GzipOutputStream gzipStream;

	/**
	 * the listener that is notified when a flush request is skipped
	 */
	private final CompressionListener listener;

	/**
	 * placeholder bytes for the chunk header
	 */
	private static final byte[] LENGTH_BYTES = new byte[8];


	/**
	 * Construct a new CompressedChunkOutputStream that writes to the <code>sink</code> OutputStream.
	 *
	 * @param sink - the stream to write the compressed data to
	 * @param listener - the listener to notify when a flush request is skipped
	 * @throws IOException
	 */
	public CompressedChunkOutputStream(OutputStream sink, CompressionListener listener) throws IOException
	{
		this.sink = sink;
		this.listener = listener;

		chunkBuffer = new ChunkBuffer();
		chunkBuffer.write(LENGTH_BYTES);
		gzipStream = new GzipOutputStream(chunkBuffer);
	}

	/**
	 * Write the byte b to the output stream periodically compressing
	 *
	 * @param b the byte to be written
	 */
	public synchronized void write(int b) throws IOException
	{
		ensureCapacity(8 + pending + 1);
		buffer[8 + pending++] = (byte)b;
	}

	/**
	 * Write the bytes to the output stream periodically compressing
	 * @param b - the bytes to write
	 */
	public synchronized void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/**
	 * Write the bytes b starting at b[off] for len bytes periodically compressing
	 * @param b - the bytes to write
	 * @param off - the offset into b
	 * @param len - the number of bytes to write
	 * @throws IOException
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		// writes that do not fit in one chunk are split up
		while (pending + len + 8 > 60000)
		{
			// first put as much as possible bytes in the set
			// buffer and flush
			ensureCapacity(60000);
			int wlen = buffer.length - pending - 8;
			if (wlen > len)
			{
				wlen = len;
			}
			System.arraycopy(b, off, buffer, 8 + pending, wlen);
			pending += wlen;

			flush();

			if (len - wlen <= 0)
			{
				return; // no bytes left
				// else call write again
			}

			write(b, off + wlen, len - wlen);
			return;
		}

		// put all of the bytes in the current buffer
		ensureCapacity(pending + len + 8);
		System.arraycopy(b, off, buffer, 8 + pending, len);
		pending += len;
	}

	/**
	 * make sure that the buffer has enough room to hold <code>len</code> bytes, chunk header included.  If there are
	 * pending bytes and <code>len</code> is bigger than the maximum chunk size, flush the pending data first.  If the
	 * buffer is too small, make the buffer bigger.
	 * @param len - the length to normally write
	 * @throws IOException
	 */
	private void ensureCapacity(int len) throws IOException
	{
		if (pending != 0 && len > 60000)
		{
			int depth = pending;
			flush();
			ensureCapacity(len - depth);
			return;
		}

		// if we have not already flushed, make a new bigger buffer for pending and store
		// the next len bytes in it
		if (buffer.length > len)
		{
			return;
		}
		int size = buffer.length * 2;
		if (size <= len)
		{
			size = len + 16;
		}
		byte[] newbuf = new byte[size];

		// write the bytes that are pending into a the new buffer
		System.arraycopy(buffer, 0, newbuf, 0, pending + 8);
		buffer = newbuf;
	}

	/**
	 * Flush any bytes from the buffer that still need to be written to the sink.  Small chunks
	 * are written without compression
	 *
	 * @throws IOException
	 */
	public synchronized void flush() throws IOException
	{

		// write out any left over bytes
		if (pending > 0)
		{
			// a lone flush request shortly after the previous flush is not sent
			if (pending == 1 && buffer[8] == 82 && System.currentTimeMillis() < lastFlushTime + 25000L)
			{
				pending = 0;
				listener.flushSkipped();
				Debug.trace(messages[0]);
				return;
			}

			lastFlushTime = System.currentTimeMillis();
			int compressedLen = 0;

			// choose to write compressed or uncompressed data
			int bytesToWrite = pending;
			byte[] bytesToWriteBuf = buffer;
			if (pending > 128)
			{
				// compress the data into chunkBuffer
				gzipStream.write(buffer, 8, pending);
				gzipStream.flush();

				// get the bytes and length of data to write out
				bytesToWriteBuf = chunkBuffer.getBuffer();
				compressedLen = chunkBuffer.size() - 8;
				chunkBuffer.reset();
				chunkBuffer.write(LENGTH_BYTES);

				bytesToWrite = compressedLen;
			}

			// fill in the header, the compressed length is 0 for uncompressed data
			bytesToWriteBuf[0] = (byte)((compressedLen >>> 24) & 0xFF);
			bytesToWriteBuf[1] = (byte)((compressedLen >>> 16) & 0xFF);
			bytesToWriteBuf[2] = (byte)((compressedLen >>> 8) & 0xFF);
			bytesToWriteBuf[3] = (byte)((compressedLen >>> 0) & 0xFF);

			bytesToWriteBuf[4] = (byte)((pending >>> 24) & 0xFF);
			bytesToWriteBuf[5] = (byte)((pending >>> 16) & 0xFF);
			bytesToWriteBuf[6] = (byte)((pending >>> 8) & 0xFF);
			bytesToWriteBuf[7] = (byte)((pending >>> 0) & 0xFF);

			sink.write(bytesToWriteBuf, 0, bytesToWrite + 8);

			if (Debug.tracing())
			{
				int compressionRatio = 0;
				if (compressedLen != 0)
				{
					compressionRatio = (int)(100.0 - (compressedLen / (double)pending * 100));
				}
				Debug.trace(Thread.currentThread().getName() + messages[1] + bytesToWrite +
					messages[2] + compressionRatio + ""); //$NON-NLS-1$
			}
			pending = 0;
		}
		sink.flush();
	}

	/**
	 * Flush the data and close this stream
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		flush();
		sink.close();
		gzipStream.close();
	}

	//@formatter:off
	private static final String[] messages = 
	{
		"",
		"",
		"",
	};
	//@formatter:on
}
