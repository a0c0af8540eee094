package com.pritalia.j2db.util.rmi.compressing;

/**
 * Encapuslates the CRC32 checksum algorithm
 *
 */
public final class Crc32
{
	private static final int[] crcTable = new int[256];

	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				c = (c >>> 1) ^ (((c & 1) != 0) ? 0xedb88320 : 0);
			}
			crcTable[n] = c;
		}
	}

	/**
	 * The initial value, 0xffffffff
	 */
	public static final int START = 0xffffffff;

	private Crc32()
	{
	}

	/**
	 * Updates the checksum with a single byte
	 */
	public static int updateCRC(int crc, int b)
	{
		return crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}

	/**
	 * Updates the checksum for a entire byte array
	 * @param buf the byte array to checksum
	 */
	public static int updateCRC(int crc, byte[] buf)
	{
		return updateCRC(crc, buf, 0, buf.length);
	}

	/**
	 * Updates the checksum for a byte array
	 * @param buf the byte array that contains the data to add to the checksum
	 * @param off the start position in the buffer to add to the checksum
	 * @param len the number of bytes to include in the checksum starting at <code>off</code>
	 */
	public static int updateCRC(int crc, byte[] buf, int off, int len)
	{
		int len1;
		do
		{
			len1 = len;
			len = len1 - 1;
			if (len1 <= 0)
			{
				return crc;
			}
			crc = updateCRC(crc, buf[off++] & 0xff);
		}
		while (CompressingSocket.sentinel == 0);

		return crc;
	}
}
