package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates a new ZLIB compressed stream that writes the compressed data to the
 * output stream passed into the constructor, with the zlib header
 * and footer.
 * Note that you need to call {@link #finish ZlibOutputStream.finish} or
 * {@link #close ZlibOutputStream.close} to write the ZLIB-specific trailer.
 */
public class ZlibOutputStream extends OutputStream
{
	private final OutputStream out;
	private final DeflaterEncoder deflater;
	private final byte[] singleByte;
	private final Adler32Checksum adler;
	private final int level;
	private boolean dictionarySet;
	private int dictionaryChecksum;
	private boolean headerWritten;
	private boolean finished;

	public ZlibOutputStream(OutputStream out) throws IOException
	{
		this(out, 3);
	}

	public ZlibOutputStream(OutputStream out, int level) throws IOException
	{
		this.out = out;
		this.level = level;
		deflater = new DeflaterEncoder(level);
		deflater.setOutput(out);
		singleByte = new byte[1];
		adler = new Adler32Checksum();
	}

	public void setDictionary(InputStream din) throws IOException
	{
		int len = 0;
		byte[] buf = new byte[4096];
		Adler32Checksum adler = new Adler32Checksum();
		do
		{
			len = din.read(buf);
			if (len < 0)
			{
				break;
			}
			deflater.deflateRange(buf, 0, len);
			adler.update(buf, 0, len);
		}
		while (CompressingSocket.sentinel == 0);

		dictionarySet = true;
		dictionaryChecksum = adler.getValue();
	}

	public void setDictionary(byte[] d)
	{
		setDictionary(d, 0, d.length);
	}

	public void setDictionary(byte[] d, int off, int len)
	{
		deflater.deflateRange(d, off, len);
		dictionarySet = true;
		Adler32Checksum a = new Adler32Checksum();
		a.update(d, off, len);
		dictionaryChecksum = a.getValue();
	}

	private void writeBigEndianInt(int i) throws IOException
	{
		out.write(i >>> 24);
		out.write(i >>> 16);
		out.write(i >>> 8);
		out.write(i);
	}

	private void writeHeader() throws IOException
	{
		if (headerWritten)
		{
			return;
		}

		int level;
		switch (this.level)
		{
			case 4 :
				level = 3;
				break;
			case 3 :
				level = 2;
				break;
			case 2 :
				level = 1;
				break;
			case 1 :
				level = 0;
				break;
			default :
				level = 2;
		}

		int cm = 8;
		int cinfo = 7;

		int header = (cinfo << 12) | (cm << 8) | (level << 6);
		if (dictionarySet)
		{
			header |= 32;
		}
		// the header must be a multiple of 31
		int check = header % 31;
		if (check > 0)
		{
			header += 31 - check;
		}
		out.write(header >> 8);
		out.write(header);

		if (dictionarySet)
		{
			writeBigEndianInt(dictionaryChecksum);
		}

		headerWritten = true;
	}

	/**
	 * Writes any remaining compressed data to the underlying stream and
	 * closes the underlying stream.
	 */
	public void close() throws IOException
	{
		finish();
		out.close();
	}

	/**
	 * Writes any remaining compressed data to the underlying stream,
	 * but does not release all other resources.
	 */
	public void finish() throws IOException
	{
		if (finished)
		{
			return;
		}
		finished = true;
		writeHeader();
		deflater.finish();
		writeBigEndianInt(adler.getValue());
	}

	/**
	 * Write pendig data to the underlying stream.
	 */
	public void flush() throws IOException
	{
		flushData(true);
	}

	public void flushData(boolean flush) throws IOException
	{
		writeHeader();
		deflater.flushStored(flush);
		deflater.getOutput().flush();
	}

	/**
	 * Writes all pending data to the underlying stream.
	 */
	public void syncFlush(boolean flush) throws IOException
	{
		writeHeader();
		deflater.finishAndReset(flush);
		deflater.getOutput().flush();
	}

	/**
	 * Writes all pending data to the underlying stream.
	 */
	public void fullFlush() throws IOException
	{
		writeHeader();
		deflater.syncFlush();
		deflater.getOutput().flush();
	}

	/**
	 * Writes a byte to the filter stream.
	 */
	public void write(int b) throws IOException
	{
		singleByte[0] = (byte)b;
		write(singleByte, 0, 1);
	}

	public void write(byte b[]) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte b[], int off, int len) throws IOException
	{
		writeHeader();
		deflater.compressBytes(b, off, len);
		adler.update(b, off, len);
	}
}
