package com.pritalia.j2db.util;

import java.io.File;

/*
 * Reads the content of a file through FileChooserUtils.
 */
class FileContentTask extends ContentTask
{
	final File file;
	final long maxLength;

	FileContentTask(File file, long maxLength) throws Exception
	{
		this.file = file;
		this.maxLength = maxLength;
	}

	@Override
	public Object readContent() throws Exception
	{
		return FileChooserUtils.readFile(file, maxLength);
	}
}
