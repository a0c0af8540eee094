package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates a new GZIP compressed stream that writes the compressed data to the
 * output stream passed into the constructor, with the gzip header
 * and footer.
 * Note that you need to call {@link #finish GzipOutputStream.finish} or
 * {@link #close GzipOutputStream.close} to write the GZIP-specific trailer.
 */
public class GzipOutputStream extends OutputStream
{
	private final OutputStream out;
	private final DeflaterEncoder deflater;
	private final byte[] singleByte;
	private int uncompressedSize;
	private int crc;
	private boolean finished;

	public GzipOutputStream(OutputStream out) throws IOException
	{
		this(out, 3);
	}

	public GzipOutputStream(OutputStream out, int level) throws IOException
	{
		this.out = out;
		deflater = new DeflaterEncoder(level);
		deflater.setOutput(out);
		singleByte = new byte[1];
		uncompressedSize = 0;
		crc = Crc32.START;
		byte[] header = new byte[10];
		header[0] = (byte)31;
		header[1] = (byte)-117;
		header[2] = (byte)8;
		header[9] = (byte)255;
		out.write(header);
	}

	private void writeLittleEndianInt(int i) throws IOException
	{
		out.write(i);
		out.write(i >>> 8);
		out.write(i >>> 16);
		out.write(i >>> 24);
	}

	/**
	 * Writes any remaining compressed data to the underlying stream and
	 * closes the underlying stream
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
		deflater.finish();
		writeLittleEndianInt(~crc);
		writeLittleEndianInt(uncompressedSize);
	}

	/**
	 * Write pendig data to the underlying stream.
	 */
	public void flush() throws IOException
	{
		deflater.flushStored(true);
		deflater.getOutput().flush();
	}

	/**
	 * Writes a byte to the filter output stream.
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
		deflater.compressBytes(b, off, len);
		crc = Crc32.updateCRC(crc, b, off, len);
		uncompressedSize += len;
	}
}
