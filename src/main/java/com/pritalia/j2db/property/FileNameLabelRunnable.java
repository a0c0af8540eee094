/*
 * Runnable that sets the media import dialog's file label to a fixed prefix followed by the file's
 * name, without any directory part.
 */
package com.pritalia.j2db.property;

import java.io.File;

class FileNameLabelRunnable implements Runnable
{
	private static final String LABEL_PREFIX = decode("");

	final MediaImportDialog owner;
	final File file;

	FileNameLabelRunnable(MediaImportDialog mediaImportDialog, File file)
	{
		owner = mediaImportDialog;
		this.file = file;
	}

	/**
	 * Decodes a string constant stored in encoded form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 97;
					break;
				case 1 :
					key = 33;
					break;
				case 2 :
					key = 12;
					break;
				case 3 :
					key = 78;
					break;
				default :
					key = 74;
					break;
			}
			// Each character is XORed with one of five keys picked by its position modulo 5, so
			// position 7 uses the case 2 key.
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void run()
	{
		MediaImportDialog.getFileLabel(owner).setText(LABEL_PREFIX+file.getName());
	}
}
