package com.pritalia.j2db.util.rmi.compressing;

/**
 * Encapuslates the Adler32 checksum algorithm
 */
public final class Adler32Checksum
{
	/**
	 * The initial value of this checksum is 1
	 */
	private int low, high;

	public Adler32Checksum()
	{
		reset();
	}

	/**
	 * Initalizes the checksum value to 1
	 */
	public void reset()
	{
		low = 1;
		high = 0;
	}

	/**
	 * Sets the current checksum value
	 */
	public void setValue(int value)
	{
		low = value & 0xffff;
		high = value >>> 16;
	}

	/**
	 * Update the checksum with the given byte
	 * @param b the value of the byte that is being added to the checksum
	 */
	public void updateByte(int b)
	{
		low += b;
		if (low >= 65521)
		{
			low -= 65521;
		}
		high += low;
		if (high >= 65521)
		{
			high -= 65521;
		}
	}

	/**
	 * Updates the checksum value for all the bytes in the given byte array
	 * @param buf the byte array to compute the checksum for
	 */
	public void update(byte[] buf)
	{
		update(buf, 0, buf.length);
	}

	/**
	 * Updates the checksum value for a range of bytes in the given byte array
	 * @param buf the byte array to compute the checksum for
	 * @param off the offset in the byte array to start the checksum from
	 * @param len the number of bytes to include in the checksum
	 */
	public void update(byte[] buf, int off, int len)
	{
		int len1;
		do
		{
			len1 = len;
			len = len1 - 1;
			if (len1 <= 0)
			{
				return;
			}
			updateByte(buf[off++] & 0xff);
		}
		while (CompressingSocket.sentinel == 0);
	}

	/**
	 * Returns the current checksum value
	 */
	public int getValue()
	{
		return low + (high << 16);
	}
}
