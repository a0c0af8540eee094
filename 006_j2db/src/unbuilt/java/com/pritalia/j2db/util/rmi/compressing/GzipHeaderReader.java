/*
 * Parses a gzip member header and its CRC-32 and size trailer from a stream, keeping every parsed
 * value in fields behind getters. All reads go through a PushbackBuffer around the stream, which
 * also accumulates a CRC that the optional header checksum is checked against. Callers call
 * readHeader, consume the compressed data themselves, then call readTrailer.
 */
package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple reader for gzip headers and trailers.
 */
public class GzipHeaderReader
{
	
	private final InputStream input;
	private final PushbackBuffer pushback;
	private int compressionMethod;
	private int flags;
	private int modificationTime;
	private int extraFlags;
	private int operatingSystem;
	private String name;
	private String comment;
	private int crc32;
	private int uncompressedSize;
	
	public GzipHeaderReader(InputStream input)
	{
		this.input = input;
		this.pushback = new PushbackBuffer(input);
	}
	
	private int readByte()
			throws IOException
	{
		int value = pushback.read();
		// A negative value means end of stream; inside a header or trailer that is a truncation,
		// so it becomes a format error.
		if (value < 0)
			throw new GzipFormatException(errorMessages[0]);
		return (int)value;
	}
	
	private int readUnsignedShort()
			throws IOException
	{
		// Little-endian, and Java evaluates the left operand first, so bytes 0x34 then 0x12 give
		// 0x1234.
		return readByte() + (readByte() << 8);
	}
	
	private int readUnsignedInt()
			throws IOException
	{
		// The two halves fill an int, so values of 2^31 and above come out negative.
		return readUnsignedShort() + (readUnsignedShort() << 16);
	}
	
	private String readString()
			throws IOException
	{
		StringBuilder b = new StringBuilder();
		while (true)
		{
			int next = readByte();
			if (next == 0x0)
				break;
			// Each byte maps to the char with the same code; the terminating zero byte is dropped.
			b.append((char)next);
		}
		return b.toString();
	}
	
	public InputStream readHeader()
			throws IOException
	{
		pushback.resetCrc();
		// Read directly so that end of stream before any byte returns null, meaning no further
		// member, instead of throwing.
		int marker1 = pushback.read();
		if (marker1 < 0)
			return null;
		// the second marker byte is only read when the first one matches
		if (marker1 != 0x1f || readByte() != 0x8b)
			throw new GzipFormatException(errorMessages[1]);
		compressionMethod = readByte();
		flags = readByte();
		modificationTime = readUnsignedInt();
		extraFlags = readByte();
		operatingSystem = readByte();
		if ((flags & FEXTRA) != 0)
			for (int lengthX = readUnsignedShort(); lengthX > 0; lengthX--)
				readByte();
		if ((flags & FNAME) != 0)
			name = readString();
		if ((flags & FCOMMENT) != 0)
			comment = readString();
		if ((flags & FHCRC) != 0)
			if ((pushback.getCrc() & 0xffff) != readUnsignedShort())
				throw new GzipFormatException(errorMessages[2]);
		return input;
	}
	
	public void readTrailer()
			throws IOException
	{
		// Both values are stored unchecked; call only after the compressed data has been fully
		// read.
		crc32 = readUnsignedInt();
		uncompressedSize = readUnsignedInt();
	}
	
	public int getCompressionMethod()
	{
		return compressionMethod;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public int getModificationTime()
	{
		return modificationTime;
	}
	
	public int getExtraFlags()
	{
		return extraFlags;
	}
	
	public int getOperatingSystem()
	{
		return operatingSystem;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	public int getCrc32()
	{
		return crc32;
	}
	
	public int getUncompressedSize()
	{
		return uncompressedSize;
	}
	
	public InputStream getInputStream()
	{
		return input;
	}
	
	/**
	 * Marks the content as probably text; readHeader does not act on it.
	 */
	public static final int FTEXT = 1;
	/** Header contains a 16-bit checksum at the end. */
	public static final int FHCRC = 2;
	/** Header contains an extra field (skipped). */
	public static final int FEXTRA = 4;
	/** Header contains a name. */
	public static final int FNAME = 8;
	/** Header contains a comment. */
	public static final int FCOMMENT = 16;
	/** Compression method constant. */
	public static final int DEFLATE = 8;
	
	/**
	 * Indexed by failure: 0 for a truncated stream, 1 for wrong magic bytes, 2 for a header
	 * checksum mismatch.
	 */
	private static final String[] errorMessages;
	
	static
	{
		String[] encoded = { "", "", "" };
		String[] decoded = new String[3];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0:
						key = 33;
						break;
					case 1:
						key = 88;
						break;
					case 2:
						key = 117;
						break;
					case 3:
						key = 75;
						break;
					default:
						key = 127;
						break;
				}
				chars[i] ^= key;
			}
			decoded[n] = new String(chars).intern();
		}
		errorMessages = decoded;
	}
	
}
