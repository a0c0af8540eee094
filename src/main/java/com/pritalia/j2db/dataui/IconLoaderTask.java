/*
 * Runnable that loads an icon for a CommandTarget's label from a URL string or from raw bytes,
 * then passes it to the label at the stored index. If decoding yields no icon, non-empty data
 * falls back to CommandTarget.localizedImageIcon. Empty data instead clears the label text when
 * that text equals a given i18n message. A failed URL fetch is logged with the data provider id
 * and the name of the current form, or null when there is no current form.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ImageLoader;
import com.pritalia.j2db.util.Utils;

import javax.swing.Icon;

class IconLoaderTask implements Runnable
{
	final Object source;
	final int index;
	final CommandTarget editor;

	IconLoaderTask(CommandTarget CommandTarget, Object source, int index)
	{
		this.editor = CommandTarget;
		this.source = source;
		this.index = index;
	}

	/** 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		//check if imported by url
		byte[] array = null;
		// A String source is treated as a URL; if getURLContent returns null, array stays null.
		if (source instanceof String)
		{
			array = Utils.getURLContent((String)source);
			if (array == null)
			{
				Debug.error(strings[0] + editor.getDataProviderID() + strings[1] + (editor.application.getFormManager().getCurrentForm() == null ? null : ((FormController)editor.application.getFormManager().getCurrentForm()).getName())); //$NON-NLS-1$
				if (DebugFlags.debug)
				{
					array = (byte[])source;
				}
			}
		}
		else
		{
			// Any other source is taken to be the image bytes themselves.
			array = (byte[])source;
		}

		Icon ic = ImageLoader.getIcon(array, -1, -1, true);

		if (ic == null)
		{
			// Separates data that could not be decoded (bytes present, for example 10 of them)
			// from no data at all (null or length 0).
			if (array != null && array.length > 0)
			{
				ic = CommandTarget.localizedImageIcon;
			}
			else
			{
				String text = editor.application.getI18NMessage(strings[2]);
				if (text.equals(editor.label.getText()))
				{
					editor.label.setText(null);
				}
			}
		}
		// Runs on every path, so the label receives null when there is neither an image nor a
		// fallback.
		editor.label.updateIcon(ic, index);
	}

	private static final String[] strings;

	/**
	 * Entries 0 and 1 surround the data provider id in the error log, and entry 2 is the i18n key
	 * compared with the label text.
	 */
	static
	{
		String[] decoded = new String[3];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		strings = decoded;
	}

	/**
	 * XORs every character with a five-value key and interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0) do
		{
			int key;
			// The key depends only on i % 5; for example, position 6 gives 1 and key 113.
			switch (i % 5)
			{
				case 0 :
					key = 88;
					break;
				case 1 :
					key = 113;
					break;
				case 2 :
					key = 57;
					break;
				case 3 :
					key = 49;
					break;
				default :
					key = 85;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}
