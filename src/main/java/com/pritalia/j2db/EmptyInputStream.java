/*
 * Input stream that is always at end of data: available reports 0 and read returns -1. The data
 * source it holds is never read.
 */
package com.pritalia.j2db;

import java.io.IOException;
import java.io.InputStream;

class EmptyInputStream extends InputStream
{
	final DataSource dataSource;

	EmptyInputStream(DataSource imageBytes)
	{
		this.dataSource = imageBytes;
	}

	@Override
	public int available() throws IOException
	{
		return 0;
	}

	@Override
	public int read() throws IOException
	{
		return -1;
	}
}
