/*
 * Holds a 128 bit value as two longs and converts it to and from 16 bytes, text and
 * java.util.UUID, to which text parsing and formatting are handed off.
 */
package com.pritalia.j2db.util;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Immutable 128 bit universally unique identifier, in the standard 8-4-4-4-12 hex text form.
 */
public final class UUID implements Serializable, Comparable<UUID>
{
	private final long mostSigBits;
	private final long leastSigBits;

	public UUID(long mostSigBits, long leastSigBits)
	{
		this.mostSigBits = mostSigBits;
		this.leastSigBits = leastSigBits;
	}

	/**
	 * Reads the first 16 bytes big endian, the ByteBuffer default, so the output of toBytes gives
	 * the same value back; fewer than 16 bytes throws BufferUnderflowException.
	 */
	public UUID(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		this.mostSigBits = bb.getLong();
		this.leastSigBits = bb.getLong();
	}

	public static UUID randomUUID()
	{
		java.util.UUID u = java.util.UUID.randomUUID();
		return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	public static UUID fromString(String name)
	{
		// Surrounding whitespace is trimmed; malformed text throws IllegalArgumentException from
		// java.util.UUID.
		java.util.UUID u = java.util.UUID.fromString(name.trim());
		return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	public long getMostSignificantBits()
	{
		return mostSigBits;
	}

	public long getLeastSignificantBits()
	{
		return leastSigBits;
	}

	public byte[] toBytes()
	{
		return ByteBuffer.allocate(16).putLong(mostSigBits).putLong(leastSigBits).array();
	}

	@Override
	public String toString()
	{
		return new java.util.UUID(mostSigBits, leastSigBits).toString();
	}

	@Override
	public int hashCode()
	{
		long hilo = mostSigBits ^ leastSigBits;
		return ((int)(hilo >> 32)) ^ (int)hilo;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UUID)) return false;
		UUID other = (UUID)obj;
		return mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits;
	}

	public int compareTo(UUID other)
	{
		// Long.compare is signed, so most bits 0x8000000000000000 are negative and sort before 0.
		int c = Long.compare(mostSigBits, other.mostSigBits);
		return c != 0 ? c : Long.compare(leastSigBits, other.leastSigBits);
	}
}
